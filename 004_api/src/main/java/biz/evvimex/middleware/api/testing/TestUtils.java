/*
 * Sets up and tears down test users: it creates directory accounts, pushes them to the Zimbra
 * server, logs in as them and binds the resulting session to the current thread of the shared
 * DirectoryData. Each instance keeps its own session cache and its own list of created accounts,
 * so deleteCreatedAccounts removes only what that instance created. Static helpers run a search
 * from the developer CLI, pause the thread, and write search hits to the debug log by checking
 * each hit's runtime type.
 */
package biz.evvimex.middleware.api.testing;

import biz.evvimex.middleware.api.controller.ApiController;
import biz.evvimex.middleware.commons.annotations.CLIDevCommand;
import biz.evvimex.middleware.commons.annotations.CLIDevName;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.common.WebServiceSession;
import biz.evvimex.middleware.core.common.WebServiceSession.SessionType;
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
	
	/**
	 * Incoming IMAP configuration on port 993 over SSL, with plain password authentication and the
	 * full address as login name.
	 */
	public static final MailServerConfigView EXTERNAL_MAIL_ACCOUNT_INCOMING = 
			new MailServerConfigView(-1, "mailtest@mail.example", MailServerDirection.INCOMING, "imap.gmx.net", 993, MailServerSocketType.SSL, MailServerAuthType.PASSWORD_PLAIN, MailServerUserNameType.FULL_ADDRESS, "mailtest@mail.example", "<PASSWORD>", MailServerProtocol.IMAP);
	
	private static final String LOGTAG = TestUtils.class.getSimpleName();
	/**
	 * These statics read ApiController.data when the class is first loaded, so that field must
	 * already be set; if it is null, data.getZimbra() throws during static initialisation and the
	 * class cannot be used.
	 */
	private static final DirectoryData data = ApiController.data;
	private static final ZimbraInstance zi = data.getZimbra();
	private static final UserAccountGetter uag = data.UserAccounts();
	
	/**
	 * Caches one session per account, so switching back to an account that is already logged in
	 * does not log in again.
	 */
	private Map<UserAccount,WebServiceSession> mapAccount2WebSession = new HashMap<>();
	/**
	 * Holds only accounts created here, not ones that already existed, so cleanup never deletes
	 * pre-existing users.
	 */
	private List<UserAccount> createdAccounts = new ArrayList<>();

	/** returns the first <code>length</code> characters of a random UUID string */
	public static String createRandomHexNumber(final int length) {
		// length must lie between 0 and 36, the length of a UUID string, or substring throws; for
		// example 6 yields six hex digits, because the first hyphen sits at index 8.
		return UUID.randomUUID().toString().substring(0, length);
	}
	
	/**
	 * On the first call for an account it logs in and caches the session; later calls reuse the
	 * cached session, and either way setThreadContext makes later data and mail calls on this
	 * thread run as that user.
	 */
	public void zimbraLogin(UserAccount account) {
		WebServiceSession wss = mapAccount2WebSession.get(account);
		if (wss == null) {
			Log.debug(LOGTAG, "  logging in as "+account.getUserName());
			ZimbraSession session = zi.createUserSession(account.getUserName(), account.getPassword());

			// A new Full session is created for the account and the login session is attached to
			// it before it is cached.
			wss = new WebServiceSessionManager().newSession(account, SessionType.Full);		
			wss.ZimbraSession = session;
			mapAccount2WebSession.put(account, wss);
			
			Log.debug(LOGTAG, "  auth token received");
		} else {
			Log.debug(LOGTAG, "  changed session to user "+account.getUserName());
		}
		data.setThreadContext(wss);
	}

	/**
	 * Nothing is cached here, and the session is tied to the first account that getAll returns, so
	 * at least one account must exist or get(0) throws.
	 */
	public void zimbraLoginWithToken(String authToken) {
		Log.debug(LOGTAG, "  logging in with token");
		
		ZimbraSession session = new ZimbraSession(authToken);
		WebServiceSession wss = new WebServiceSessionManager()
									.newSession(uag.getAll().get(0), SessionType.Full);
		wss.ZimbraSession = session;
		data.setThreadContext(wss);
	}

	/** will create a fake/test account for each of the <code>usernames</code> with a random password
	 * 
	 * @param assertNewUser calls Assert.fail() if a username already exists (if passed, asserts that all accounts must be new)
	 * @param usernames user names without the mail host
	 * @return the created or already existing accounts
	 */
	public List<UserAccount> createAccounts(boolean assertNewUser, String ... usernames) {
		List<UserAccount> accounts = new ArrayList<>();
		
		String mailhost = "@" + SiteConfig.Zimbra.getZimbraHost();
		for (String username: usernames) {
			String mail = username+mailhost;
			UserAccount ua = uag.getByUserName(mail, false);
			if (ua == null) {
				// Gives a password such as "pw-3f9a1c": the prefix plus six random hex digits.
				String pw = "pw-"+createRandomHexNumber(6);
				Log.debug(LOGTAG, "creating user '"+mail+"'");
				ua = new UserAccount(mail, pw, username, "Testaccount", AccountState.Active);
				ua.setLastStateChange(new Date());
	
				// The account is saved and committed before it is pushed to the mail server; it is
				// then read back by user name so that the list holds the stored object.
				uag.save(ua);
				data.commit();
				zi.admin_pushUserAccount(ua);
				ua = uag.getByUserName(ua.getUserName(), false);			//reload from DB
				createdAccounts.add(ua);
			} else {
				// An existing account is still returned but is not recorded for deletion; when
				// assertNewUser is set, Assert.fail throws an AssertionError and the loop stops.
				if (assertNewUser) Assert.fail("username "+mail+" aready exists.");
			}
			accounts.add(ua);
		}
		
		return accounts;
	}
	
	/**
	 * Works like createAccounts for a single name but uses the caller's password; it returns the
	 * new or existing account unless assertNewUser is set and the account exists, in which case
	 * Assert.fail throws.
	 */
	public UserAccount createAccount(boolean assertNewUser, String userName, String password) {
		List<UserAccount> accounts = new ArrayList<>();
		
		String mailhost = "@" + SiteConfig.Zimbra.getZimbraHost();
		String mail = userName+mailhost;
		UserAccount ua = uag.getByUserName(mail, false);
		
			if (ua == null) {
				Log.debug(LOGTAG, "creating user '"+mail+"'");
				ua = new UserAccount(mail, password, userName, "Testaccount", AccountState.Active);
				ua.setLastStateChange(new Date());
	
				uag.save(ua);
				data.commit();
				zi.admin_pushUserAccount(ua);
				ua = uag.getByUserName(ua.getUserName(), false);			//reload from DB
				createdAccounts.add(ua);
			} else {
				if (assertNewUser) Assert.fail("username "+mail+" aready exists.");
			}
			accounts.add(ua);
		
		return ua;
	}
	
	/**
	 * Deletes in creation order and commits after each account, reloading it by user name first;
	 * an exception on one account is printed and the loop goes on to the next.
	 */
	public void deleteCreatedAccounts() {
		for (UserAccount ua: createdAccounts) {
			Log.debug(LOGTAG, "deleting user account "+ua.getUserName());
			try {
				ua = uag.getByUserName(ua.getUserName(), false);			//reload from DB
				uag.delete(ua);				
				data.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * logs every hit of the search response
	 * 
	 * @param authToken zimbra auth token used for the search
	 * @param query	see https://git.zimbra.com/repos/zimbra-foss/ZimbraServer/docs/query.md
	 */
	@CLIDevCommand(description="run zimbra search query",
			commandName="z_search")
	public static void runZimbraSearch(
			@CLIDevName(value="authtoken") final String authToken,
			@CLIDevName(value="query") final String query
		) {
		
		// Binds a session built from the given token to the first stored account, as
		// zimbraLoginWithToken does, then runs the query as that session and logs each hit with a
		// two-space prefix.
		Log.debug(LOGTAG, "called: runSearchQuery('"+query+"')");
		Log.debug(LOGTAG, "  @see https://git.zimbra.com/repos/zimbra-foss/ZimbraServer/docs/query.md"
				);
		ZimbraSession session = new ZimbraSession(authToken);
		WebServiceSession wss = new WebServiceSessionManager()
									.newSession(ApiController.data.UserAccounts().getAll().get(0), SessionType.Full);
		wss.ZimbraSession = session;
		ApiController.data.setThreadContext(wss);
		
		SearchResponse sr = ApiController.data.getZimbra().user_search(query);
		// A null response or a null hit list only logs an error; an empty list logs nothing.
		if (sr != null && sr.getHitOrCOrM() != null) {
			for (Object o : sr.getHitOrCOrM()) {
				log("  ", o);
			}
		} else {
			Log.error(LOGTAG, "search returned a null object");
		}
	}
	
	
	/**
	 * 
	 * @param milliseconds to wait
	 */
	public static void wait(int milliseconds) {
		// An interrupt ends the sleep early and is not passed on to the caller.
		Log.debug(LOGTAG, "waiting for "+milliseconds+"ms ...");
		try {
			Thread.sleep(milliseconds);
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * SHOULD NEVER BE USED in productive code!!
	 * 
	 * @param prefix string that prefixes the logging
	 * @param o object to log. It may be anything (it will be casted to all zimbra model classes) 
	 */
	public static void log(String prefix, Object o) {
		// o must not be null, since getClass is called first; the instanceof checks run in this
		// order and the first match decides the format, and unknown types fall back to toString.
		String classname = o.getClass().getSimpleName(); 
		if (o instanceof CommonCalendaringData) {					
			CommonCalendaringData item = (CommonCalendaringData) o;
			String start="?";
			// Only legacy calendar items yield a start value, taken from their first instance;
			// every other calendar item shows "?".
			if (o instanceof LegacyCalendaringData) {
				start = ((LegacyCalendaringData)item).getInst().get(0).getS()+"";
			}
			Log.debug(LOGTAG, prefix+classname
					+"[id="+item.getId()
					+",name="+item.getName()
					+",start="+start
					+",uid="+item.getUid()
					+",folder:"+item.getL()
					+"]");
		} else if (o instanceof ConversationSummary) {
			ConversationSummary item = (ConversationSummary) o;
			String more = "";
			// For conversation hits, the folder and hit id come from the first message in getM(),
			// cast to the message hit type.
			if (item instanceof ConversationHitInfo) {
				ConversationHitInfo h = (ConversationHitInfo) item;
				more = ",folder="+((ConversationMsgHitInfo)h.getM().get(0)).getL()
						+",hit-id:"+((ConversationMsgHitInfo)h.getM().get(0)).getId();
			}
			Log.debug(LOGTAG, prefix+classname
					+"[id="+item.getId()+",subject="+item.getSu()+",flags="+item.getF()
					+more
					+"]");
		} else if (o instanceof MessageInfo) {
			MessageInfo item = (MessageInfo) o;
			String more = "";
			if (item instanceof MessageHitInfo) {
				MessageHitInfo h = (MessageHitInfo) item;
				more = ",tn="+h.getTn();
			}
			Log.debug(LOGTAG, prefix+classname
					+"[id="+item.getId()
					+",subject="+item.getSu()
					+",mid="+item.getMid()
					+",l="+item.getL()
					+",flags="+item.getF()
					+more
					+"]");
		} else if (o instanceof PartInfo) {
			// Part infos go through getLogString so that nested parts are printed too.
			Log.debug(LOGTAG, prefix+getLogString((PartInfo)o));
		} else if (o instanceof TagInfo) {
			TagInfo item = (TagInfo) o;
			Log.debug(LOGTAG, prefix+classname
					+"[id="+item.getId()
					+",name="+item.getName()
					+",color="+item.getColor()
					+",rgb="+item.getRgb()
					+"]");
		} else {
			Log.debug(LOGTAG, prefix+classname+"["+o.toString()+"]");
			Log.debug(LOGTAG, prefix+"(please add logging for this type in "+TestUtils.class.getSimpleName()+")");
		}
	}
	
	/**
	 * Builds the string recursively: each child part's string is appended inside "mp=[...]"
	 * followed by a comma, and content length shows "?" when there is no content.
	 */
	private static String getLogString(PartInfo pi) {
		String len = pi.getContent() == null ? "?" : pi.getContent().length()+"";
		String more = "";
		if (pi.getMp() != null) {
			more = ",mp=[";
			for (PartInfo pi2: pi.getMp()) {
				more += getLogString(pi2)+",";
			}
			more += "]";
		} else {
			more = "mp=null";
		}
		return pi.getClass().getSimpleName()
				+"[cd="+pi.getCd()
				+",ci="+pi.getCi()
				+",cl="+pi.getCl()
				+",length of content="+len
				+",ct="+pi.getCt()
				+",filename="+pi.getFilename()
				+",part="+pi.getPart()
				+",s="+pi.getS()
				+",istruncated="+pi.isTruncated()
				+",isbody="+pi.isBody()
				+more
				+"]";
	}
	
}
