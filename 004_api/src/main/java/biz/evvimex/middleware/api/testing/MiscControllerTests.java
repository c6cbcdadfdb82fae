/*
 * Exercises the mail-sending REST endpoint end to end through the Jersey test base class. JUnit
 * runs the methods in name order: t00 logs in as the root user and creates two accounts, t10 logs
 * in as the first and posts two sendmail requests addressed to the second, and t99 deletes the
 * accounts again. The accounts and the session sit in static fields because JUnit builds a new
 * instance for each test method, so t10 relies on t00 having run first.
 */
package biz.evvimex.middleware.api.testing;

import biz.evvimex.middleware.api.controller.ApiController;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.model.LoginResponse;
import biz.evvimex.middleware.model.MiscSendmailRequest;

import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiscControllerTests extends JerseyAPITest
{
    private static final String LOGTAG = MiscControllerTests.class.getSimpleName();

    private static TestUtils tu = new TestUtils();

    /**
     * A random suffix taken once per class load gives both user names a fresh value on each run,
     * so accounts left behind by an earlier run do not clash with them.
     */
    private static final String RUN_ID = TestUtils.createRandomHexNumber(6);
    private static final String USER1 = "misc-test1-" + RUN_ID;
    private static final String USER2 = "misc-test2-" + RUN_ID;

    private static final String BASE_PATH = "/rest/misc";

    private static final DirectoryData data = ApiController.data;
    private static final AccountTests accounts = new AccountTests();

    private static String sessionId;

    private static UserAccount sender;
    private static UserAccount receiver;


    /**
     * Sets up the inherited Jersey harness for every instance JUnit creates, since each test
     * method gets its own instance.
     */
    public MiscControllerTests() 
    {
        try {
            super.setUp();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Test
    public void t00_setUp()
    {
        Log.debug(LOGTAG, "called: t00_setUp()");

        tu.zimbraLogin(data.UserAccounts().RootUser());
        List<UserAccount> uas = tu.createAccounts(true, USER1, USER2);
        sender = uas.get(0);
        receiver = uas.get(1);
    }

    @Test
    public void t99_tearDown()
    {
        Log.debug(LOGTAG, "called: t99_tearDown()");

        tu.zimbraLogin(data.UserAccounts().RootUser());
        tu.deleteCreatedAccounts();
    }

    @Test
    public void t10_sendEmail()
    {
        Log.debug(LOGTAG, "called: t10_sendEmail()");

        // login a sender
        LoginResponse lr = accounts.login(sender.getUserName(), sender.getPassword());
        // Both posts below reuse this session, so both mails go out as the logged-in sender.
        sessionId = lr.SessionId;

        // send mail #1 without sender name and sender email address
        MiscSendmailRequest msr = new MiscSendmailRequest(sessionId,
                                                          null,
                                                          null,
                                                          receiver.getUserName(), // to address
                                                          "sub1",
                                                          "plain1",
                                                          "<h1>html1</h1>"
        );
        // The null from name and address send the request without an explicit sender; the second
        // post sends the same kind of request with both filled in from the sender account.
        doPost(BASE_PATH + "/sendmail", msr);

        // send mail #2 with sender name and sender email address
        msr = new MiscSendmailRequest(sessionId,
                                      sender.getDisplayName(),  // from name
                                      sender.getUserName(),     // from email address
                                      receiver.getUserName(),   // to address
                                      "sub2",
                                      "plain2",
                                      "<h1>html2</h1>"
        );
        doPost(BASE_PATH + "/sendmail", msr);
    }
}
