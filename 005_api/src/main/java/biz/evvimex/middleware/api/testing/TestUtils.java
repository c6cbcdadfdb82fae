/*
 * Helpers shared by test code: creating and removing test accounts in the directory and pushing
 * them to the Zimbra instance, switching the thread's web-service session between users, and a CLI
 * command that runs a raw mail search and logs each hit. An instance remembers the sessions it
 * opened for each account and the accounts it created, so deleteCreatedAccounts removes only
 * accounts made through that same instance. The static log method chooses a format by the runtime
 * type of each search result item, and getLogString walks nested message parts recursively.
 */
package biz.evvimex.middleware.api.testing;

import biz.evvimex.middleware.api.controller.ApiController;
import biz.evvimex.middleware.commons.annotations.CLIDevCommand;
import biz.evvimex.middleware.commons.annotations.CLIDevName;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.common.WebServiceSession;
import biz.evvimex.middleware.core.common.WebServiceSessionManager;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.getters.UserAccountGetter;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.core.model.ZimbraSession;
import biz.evvimex.middleware.model.AccountState;
import biz.evvimex.middleware.model.MailServerAuthType;
import biz.evvimex.middleware.model.MailServerConfigView;
import biz.evvimex.middleware.model.MailServerDirection;
import biz.evvimex.middleware.model.MailServerProtocol;
import biz.evvimex.middleware.model.MailServerSocketType;
import biz.evvimex.middleware.model.MailServerUserNameType;
import biz.evvimex.zimbraconnector.zimbraMail.CommonCalendaringData;
import biz.evvimex.zimbraconnector.zimbraMail.ConversationHitInfo;
import biz.evvimex.zimbraconnector.zimbraMail.ConversationMsgHitInfo;
import biz.evvimex.zimbraconnector.zimbraMail.ConversationSummary;
import biz.evvimex.zimbraconnector.zimbraMail.LegacyCalendaringData;
import biz.evvimex.zimbraconnector.zimbraMail.LegacyInstanceDataInfo;
import biz.evvimex.zimbraconnector.zimbraMail.MessageHitInfo;
import biz.evvimex.zimbraconnector.zimbraMail.MessageInfo;
import biz.evvimex.zimbraconnector.zimbraMail.PartInfo;
import biz.evvimex.zimbraconnector.zimbraMail.SearchResponse;
import biz.evvimex.zimbraconnector.zimbraMail.TagInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Assert;

public class TestUtils {

    private static final String LOGTAG = TestUtils.class.getSimpleName();

    /**
     * A fixed incoming IMAP configuration (SSL on port 993, plain password login with the full
     * address as user name) for tests that need an external mail account.
     */
    public static final MailServerConfigView EXTERNAL_MAIL_ACCOUNT_INCOMING = new MailServerConfigView(
            -1,
            "mailtester@mail.example",
            MailServerDirection.INCOMING,
            "imap.gmx.net",
            993,
            MailServerSocketType.SSL,
            MailServerAuthType.PASSWORD_PLAIN,
            MailServerUserNameType.FULL_ADDRESS,
            "mailtester@mail.example",
            "PASSWORD_PLACEHOLDER",
            MailServerProtocol.IMAP
    );

    /**
     * Static, so these values are read once when the class loads; ApiController.data must already
     * be set up by then.
     */
    private static final DirectoryData data = ApiController.data;
    private static final ZimbraInstance zi = data.getZimbra();
    private static final UserAccountGetter uag = data.UserAccounts();

    /**
     * Cache for each instance, keyed by the account object. A repeated zimbraLogin for the same
     * key reuses the session instead of logging in again.
     */
    private Map<UserAccount, WebServiceSession> mapAccount2WebSession = new HashMap<UserAccount, WebServiceSession>();
    /**
     * Holds only accounts this instance created, not existing ones that were found, so cleanup
     * leaves accounts it found untouched.
     */
    private List<UserAccount> createdAccounts = new ArrayList<UserAccount>();

    /**
     * Takes the first length characters of a random UUID string. These are all hex digits only up
     * to 8, because the ninth character is a hyphen, and a length over 36 throws.
     */
    public static String createRandomHexNumber(int length) {
        return UUID.randomUUID().toString().substring(0, length);
    }

    /**
     * Logs in on the first call for each account and caches the session. Every call, cached or
     * not, then installs that session as the thread context, so later data calls on this thread
     * run as u.
     */
    public void zimbraLogin(UserAccount u) {
        WebServiceSession session = mapAccount2WebSession.get(u);
        if (session == null) {
            Log.debug(LOGTAG, "  logging in as " + u.getUserName());
            ZimbraSession zs = zi.createUserSession(u.getUserName(), u.getPassword());
            session = new WebServiceSessionManager().newSession(u, WebServiceSession.SessionType.Full);
            session.ZimbraSession = zs;
            mapAccount2WebSession.put(u, session);
            Log.debug(LOGTAG, "  auth token is: '" + zs.getAuthToken() + "'");
        } else Log.debug(LOGTAG, "  changed session to user " + u.getUserName());
        data.setThreadContext(session);
    }

    /**
     * @return the accounts for the given user names (given without domain names)
     */
    public List<UserAccount> createAccounts(boolean failIfExists, String... username_wo_domain) {

        // The result has one entry for each given name, in input order. If failIfExists triggers,
        // Assert.fail throws and nothing is returned.
        List<UserAccount> result = new ArrayList<UserAccount>();

        for (String un : username_wo_domain) {
            // For example "tester" becomes "tester@" followed by the configured Zimbra host.
            String username = un + "@" + SiteConfig.Zimbra.getZimbraHost();
            UserAccount account = null;
            UserAccount byUserName = uag.getByUserName(username, false);
            if (byUserName == null) {
                // Produces "pw-" followed by six random hex characters.
                String pw = "pw-" + TestUtils.createRandomHexNumber(6);
                Log.debug(LOGTAG, "creating user '" + username + "'");
                account = new UserAccount(username, pw, un, "Testaccount", AccountState.Active);
                account.setLastStateChange(new Date());
                // The account is saved and committed in the directory first, then pushed to the
                // mail server, then read back so the returned and recorded object reflects the
                // stored state.
                uag.save(account);
                data.commit();
                zi.admin_pushUserAccount(account);
                account = uag.getByUserName(account.getUserName(), false);
                createdAccounts.add(account);
            } else if (failIfExists) {
                Assert.fail("username " + username + " aready exists.");
            } else account = byUserName;
            result.add(account);
        }

        return result;
    }

    /**
     * Each account is read again by name, deleted and committed on its own. A failure is printed
     * and skipped so the remaining accounts are still tried, and the list is not cleared, so a
     * second call tries them all again.
     */
    public void deleteCreatedAccounts() {
        for (UserAccount ua : createdAccounts) {
            Log.debug(LOGTAG, "deleting user account " + ua.getUserName());
            try {
                UserAccount account = uag.getByUserName(ua.getUserName(), false);
                uag.delete(account);
                data.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @CLIDevCommand(description = "run zimbra search query", commandName = "z_search")
    public static void runZimbraSearch(@CLIDevName("authtoken") String authToken, @CLIDevName("query") String query) {

        Log.debug(LOGTAG, "called: runSearchQuery(" + authToken + ", '" + query + "')");
        Log.debug(LOGTAG, "  @see https://github.com/Autobase/Zimbra/blob/master/ZimbraServer/docs/query.txt");
        ZimbraSession zs = new ZimbraSession(authToken);
        // The session wraps the given auth token instead of logging in, and it is attached to the
        // first account that getAll returns only to give it an owner. The query then runs under
        // that thread context.
        WebServiceSession session = new WebServiceSessionManager().newSession((UserAccount) ApiController.data.UserAccounts().getAll().get(0), WebServiceSession.SessionType.Full);
        session.ZimbraSession = zs;
        ApiController.data.setThreadContext(session);

        SearchResponse sr = ApiController.data.getZimbra().user_search(query);

        // A missing response or hit list is logged as an error; otherwise each hit is logged with
        // a two-space prefix.
        if ((sr == null) || (sr.getHitOrCOrM() == null)) {
            Log.error(LOGTAG, "search returned a null object");
        } else {
            for (Object h : sr.getHitOrCOrM()) {
                log("  ", h);
            }
        }
    }

    public static void wait(int ms) {
        Log.debug(LOGTAG, "waiting for " + ms + "ms ...");
        try {
            // An interrupt ends the wait early without any message, and the interrupt flag is not
            // restored.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // intentionally left blank
        }
    }

    /**
     * The checks run in order, so a hit subtype such as ConversationHitInfo enters its base type's
     * branch and adds its extra hit fields. Any other type falls back to toString plus a hint to
     * extend this method.
     */
    public static void log(String prefix, Object item) {
        String clazz = item.getClass().getSimpleName();
        if (item instanceof CommonCalendaringData) {
            CommonCalendaringData e = (CommonCalendaringData) item;
            String instanceData = "?";
            if (item instanceof LegacyCalendaringData) {
                LegacyCalendaringData event = (LegacyCalendaringData) item;
                // Start value of the first instance entry only.
                instanceData = ((LegacyInstanceDataInfo) event.getInst().get(0)).getS() + "";
            }
            Log.debug(LOGTAG, prefix + clazz + "[id=" + e.getId() + ",name=" + e.getName() + ",start=" + instanceData + ",uid=" + e.getUid() + ",folder:" + e.getL() + "]");

        } else if (item instanceof ConversationSummary) {
            ConversationSummary cs = (ConversationSummary) item;
            String hitInfo = "";
            if (item instanceof ConversationHitInfo) {
                ConversationHitInfo chi = (ConversationHitInfo) item;
                // Folder and id come from the first message hit of the conversation only.
                hitInfo = ",folder=" + ((ConversationMsgHitInfo) chi.getM().get(0)).getL() +
                        ",hit-id:" + ((ConversationMsgHitInfo) chi.getM().get(0)).getId();
            }
            Log.debug(LOGTAG, prefix + clazz + "[id=" + cs.getId() + ",subject=" + cs.getSu() + ",flags=" + cs.getF() + hitInfo + "]");

        } else if (item instanceof MessageInfo) {
            MessageInfo mi = (MessageInfo) item;
            String hitInfo = "";
            if (item instanceof MessageHitInfo) {
                MessageHitInfo mhi = (MessageHitInfo) item;
                hitInfo = ",tn=" + mhi.getTn();
            }
            Log.debug(LOGTAG, prefix + clazz + "[" +
                    "id=" + mi.getId() +
                    ",subject=" + mi.getSu() +
                    ",mid=" + mi.getMid() +
                    ",l=" + mi.getL() +
                    ",flags=" + mi.getF() +
                    hitInfo +
                    "]");

        } else if (item instanceof PartInfo) {
            PartInfo pi = (PartInfo) item;
            Log.debug(LOGTAG, prefix + getLogString(pi));

        } else if (item instanceof TagInfo) {
            TagInfo ti = (TagInfo) item;
            Log.debug(LOGTAG, prefix + clazz + "[id=" + ti.getId() + ",name=" + ti.getName() + ",color=" + ti.getColor() + ",rgb=" + ti.getRgb() + "]");

        } else {
            Log.debug(LOGTAG, prefix + clazz + "[" + item.toString() + "]");
            Log.debug(LOGTAG, prefix + "(please add logging for this type in " + TestUtils.class.getSimpleName() + ")");
        }
    }

    /**
     * Content is reported only by its length, or "?" when absent. Sub-parts in mp are rendered by
     * recursive calls, each followed by a comma, so the output nests as deeply as the part tree.
     */
    private static String getLogString(PartInfo pi) {
        String cd = pi.getCd();
        String ci = pi.getCi();
        String cl = pi.getCl();
        String content = (pi.getContent() == null) ? "?" : (pi.getContent().length() + "");
        String ct = (pi.getCt());
        String filename = pi.getFilename();
        String part = pi.getPart();
        String expanded = (pi.getS() + "");
        boolean isTruncated = (pi.isTruncated());
        boolean isBody = (pi.isBody());
        String mpString;
        if (pi.getMp() == null) {
            mpString = "mp=null";
        } else {
            mpString = ",mp=[";
            for (PartInfo sub : pi.getMp()) {
                mpString += getLogString(sub) + ",";
            }
            mpString += "]";
        }
        String logObject = "[" +
                "cd=" + cd + "," +
                "ci=" + ci + "," +
                "cl=" + cl + "," +
                "length of content=" + content + "," +
                "ct=" + ct + "," +
                "filename=" + filename + "," +
                "part=" + part + "," +
                "s=" + expanded + "," +
                "istruncated=" + isTruncated + "," +
                "isbody=" + isBody + mpString +
                "]";
        return pi.getClass().getSimpleName() + logObject;
    }
}
