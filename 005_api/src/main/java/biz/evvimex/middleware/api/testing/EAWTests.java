package biz.evvimex.middleware.api.testing;

import biz.evvimex.middleware.api.controller.ApiController;
import biz.evvimex.middleware.commons.annotations.CLIDevCommand;
import biz.evvimex.middleware.commons.annotations.CLIDevName;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.MailServerConfig;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.model.AutoConfigRequest;
import biz.evvimex.middleware.model.EAWSetConfigResponse;
import biz.evvimex.middleware.model.ExternalMailAccountAutoConfigResponse;
import biz.evvimex.middleware.model.LoginResponse;
import biz.evvimex.middleware.model.MailServerConfigView;
import biz.evvimex.middleware.model.MailServerDirection;

import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EAWTests extends JerseyAPITest {

    private static final String LOGTAG = EAWTests.class.getSimpleName();

    /**
     * Prefix below contextRoot for every endpoint here; the direction and the mail address are
     * appended, e.g. BASE_PATH + "/incoming/" + mailAddress.
     */
    private static final String BASE_PATH = "/rest/external-mail-accounts";

    /**
     * Helpers from the other test classes, used here just to create a user and to log in; they are
     * static so every test instance shares them.
     */
    private static final OnboardingTests onboardingTests = new OnboardingTests();
    private static final AccountTests accountTests = new AccountTests();
    /**
     * Repository access beside the REST API: the account is looked up and stored configs are
     * counted and deleted through it, so it has to see the same data the running API serves.
     */
    private final DirectoryData data = ApiController.data;

    /**
     * Static because JUnit builds a new instance for each test method; the session id from
     * t01_login and the account from t00_prepare must outlive that instance.
     */
    private static String sessionId;
    private static UserAccount account;

    /**
     * Set by the CLI commands before runAll; when still empty, t00_prepare fills them in.
     */
    private static String userName;
    private static String mailAddress;
    private static String mailPassword;


    /**
     * Fetched in t20/t21 and sent back unchanged by the PUTs in t30/t31 and t40/t41.
     */
    private static MailServerConfigView incomingConfig;
    private static MailServerConfigView outgoingConfig;


    /**
     * setUp prepares the JerseyTest client side here so the helpers work when the class is driven
     * from the CLI without the JUnit runner; an exception is only printed, so construction itself
     * does not fail.
     */
    public EAWTests() {
        super();
        try {
            setUp();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The statics are set after construction; because userName is then non-empty, t00_prepare uses
     * that user instead of creating one.
     */
    @CLIDevCommand(description = "run eaw tests with specific account (only works with API on localhost, ATTENTION: this will change the user's external mail address configurations (imap / pop3))")
    public static void eaw_specific(@CLIDevName("username") String userName, @CLIDevName("mailaddress") String mailAddress, @CLIDevName("mailpassword") String mailPassword) {
        EAWTests eawTests = new EAWTests();
        EAWTests.userName = userName;
        EAWTests.mailAddress = mailAddress;
        EAWTests.mailPassword = mailPassword;
        eawTests.runAll();
    }

    @CLIDevCommand(description = "run eaw tests with newly created account (only works with API on localhost)")
    public static void eaw_new(@CLIDevName("mailaddress") String mailAddress, @CLIDevName("mailpassword") String mailPassword) {
        EAWTests eawTests = new EAWTests();
        EAWTests.mailAddress = mailAddress;
        EAWTests.mailPassword = mailPassword;
        eawTests.runAll();
    }

    @CLIDevCommand(description = "run eaw tests with newly created account and gmx.de test mail account (only works with API on localhost)")
    public static void eaw() {
        // Sets nothing, so t00_prepare both creates a user and falls back to its built-in mail
        // account.
        EAWTests eawTests = new EAWTests();
        eawTests.runAll();
    }

    /**
     * Calls the steps in the same order as the JUnit name sort; a failed assertion throws and ends
     * the run, so the success lines are logged only when every step passed.
     */
    private void runAll() {
        // prepare environment
        t00_prepare();

        // system is available
        t01_login();

        // auto-config
        t10_autoConfig();
        t20_getIncomingConfig();
        t21_getOutgoingConfig();

        // update existing datesources
        t30_updateIncomingConfig();
        t31_updateOutgoingConfig();

        // delete + create new datesources
        t40_createNewIncomingConfig();
        t41_createNewOutgoingConfig();
        Log.debug(LOGTAG, "");
        Log.debug(LOGTAG, "ALL TESTS SUCCESS");
        Log.debug(LOGTAG, "");
    }


// API Tests

    @Test
    public void t00_prepare() {
        Log.debug(LOGTAG, "called: t00_prepareAccount()");
        if (StringUtils.isEmpty(userName)) {
            // if no test user definition was specified for the cli tests
            // create a new test user and use it as the user
            userName = onboardingTests.createNewAccount();
        }
        // Looked up after the name is settled; t01_login takes the user name and password from
        // this record.
        account = data.UserAccounts().getByUserName(userName);

        // The password is replaced only together with the address, so an address passed in keeps
        // the password passed with it.
        if (StringUtils.isEmpty(mailAddress)) {
            // in case no mailaddress is specified, take default mail account here
            mailAddress = "testuser@mail.example";
            mailPassword = "<password>";
        }
    }

    @Test
    public void t01_login() {
        Log.debug(LOGTAG, "called: t01_login()");
        // Logs in with the password stored on the account record, not with the mail password.
        LoginResponse loginResponse = accountTests.login(account.getUserName(), account.getPassword());
        // Every later step sends this session id, so a failed login stops the run here.
        Assert.assertTrue(loginResponse.Success);

        // store session id as class member, so it will be accessible in the following tests
        sessionId = loginResponse.SessionId;
    }

    // doing a auto config
    @Test
    public void t10_autoConfig() {
        Log.debug(LOGTAG, "called: t10_autoConfig()");

        // delete existing incoming mail account details
        Response deleteIncomingResponse = doDelete(BASE_PATH + "/incoming/" + mailAddress, sessionId, Response.class);
        // The delete endpoint must answer 200 for this address even when nothing was stored yet;
        // clearing first keeps leftovers out of the counts checked below.
        Assert.assertEquals("status for deleting incoming datasource of " + mailAddress, 200, deleteIncomingResponse.getStatus());

        // delete existing outgoing mail account details
        Response deleteOutgoingResponse = doDelete(BASE_PATH + "/outgoing/" + mailAddress, sessionId, Response.class);
        Assert.assertEquals("status for deleting outgoing datasource of " + mailAddress, 200, deleteOutgoingResponse.getStatus());

        // also delete external mail account itself in order to re-add it in the autoconfig process
        data.MailServerConfigs().delete(account, mailAddress);

        // just run autoconfig and make sure both incoming and outgoing config has been detected and stored by verifying the success output,
        // but ignore the actual result string as it will very much vary depending on the used mail test account which can be provided via
        // cli excutions for example... so this might not always match what is set in the directory data
        assertMailAddressSuccessfullyAutoConfigured(mailAddress, mailPassword, null, null);

        // verify exactly one incoming and outgoing config have been added for that mailaddress
        List<MailServerConfig> configs = data.MailServerConfigs().getForAccount(account);
        // Only entries for this mail address are counted, so other external accounts of the user
        // do not matter; e.g. one INCOMING and one OUTGOING for the address plus an INCOMING for
        // another address give 1 and 1.
        int incomingConfigs = 0;
        int outgoingConfigs = 0;
        for (MailServerConfig config : configs) {
            if (mailAddress.equals(config.getMailAddress())) {
                incomingConfigs += config.getDirection() == MailServerDirection.INCOMING ? 1 : 0;
                outgoingConfigs += config.getDirection() == MailServerDirection.OUTGOING ? 1 : 0;
            }
        }
        // Exactly one per direction is required, so storing two incoming variants for the same
        // address would fail here.
        Assert.assertEquals("expected number of mail server incoming configs after autoconfig", 1, incomingConfigs);
        Assert.assertEquals("expected number of mail server outgoing configs after autoconfig", 1, outgoingConfigs);
    }

    @Test
    public void t20_getIncomingConfig() {
        Log.debug(LOGTAG, "called: t20_getIncomingConfig()");
        // No query parameters; doGet sends the session id in the X-VNC-Auth header.
        MailServerConfigView config = doGet(BASE_PATH + "/incoming/" + mailAddress, sessionId, null, MailServerConfigView.class);
        Assert.assertNotNull(config);
        // Kept static so the later PUT steps can resend this exact view.
        incomingConfig = config;
    }

    @Test
    public void t21_getOutgoingConfig() {
        Log.debug(LOGTAG, "called: t21_getOutgoingConfig()");
        MailServerConfigView config = doGet(BASE_PATH + "/outgoing/" + mailAddress, sessionId, null, MailServerConfigView.class);
        Assert.assertNotNull(config);
        outgoingConfig = config;
    }

    @Test
    public void t30_updateIncomingConfig() {
        Log.debug(LOGTAG, "called: t30_putIncomingConfig()");
        // The config still exists, so the server is expected to report an update (isUpdated true);
        // t40 sends the same body after a delete and expects false.
        EAWSetConfigResponse config = doPut(BASE_PATH + "/incoming/" + mailAddress, sessionId, incomingConfig, EAWSetConfigResponse.class, false);
        Assert.assertTrue(config.Success);
        Assert.assertTrue(config.isUpdated);
    }

    @Test
    public void t31_updateOutgoingConfig() {
        Log.debug(LOGTAG, "called: t31_updateOutgoingConfig()");
        // Same pattern for the outgoing side, using the view from t21.
        EAWSetConfigResponse response = doPut(BASE_PATH + "/outgoing/" + mailAddress, sessionId, outgoingConfig, EAWSetConfigResponse.class, false);
        Assert.assertTrue(response.Success);
        Assert.assertTrue(response.isUpdated);
    }

    @Test
    public void t40_createNewIncomingConfig() {
        Log.debug(LOGTAG, "called: t40_createNewIncomingConfig()");
        // delete existing incoming mail account details
        Response deleteResponse = doDelete(BASE_PATH + "/incoming/" + mailAddress, sessionId, Response.class);
        // Removes the stored incoming config first so the PUT below has to create it.
        Assert.assertEquals("status for deleting incoming datasource of " + mailAddress, 200, deleteResponse.getStatus());
        EAWSetConfigResponse response = doPut(BASE_PATH + "/incoming/" + mailAddress, sessionId, incomingConfig, EAWSetConfigResponse.class, false);
        Assert.assertTrue(response.Success);
        // isUpdated false marks a create, as opposed to the update seen in t30.
        Assert.assertFalse(response.isUpdated);
    }

    @Test
    public void t41_createNewOutgoingConfig() {
        Log.debug(LOGTAG, "called: t41_createNewOutgoingConfig()");
        // delete existing outgoing mail account details
        Response deleteResponse = doDelete(BASE_PATH + "/outgoing/" + mailAddress, sessionId, Response.class);
        // Same as t40 for the outgoing direction, with the view from t21.
        Assert.assertEquals("status for deleting outgoing datasource of " + mailAddress, 200, deleteResponse.getStatus());
        EAWSetConfigResponse response = doPut(BASE_PATH + "/outgoing/" + mailAddress, sessionId, outgoingConfig, EAWSetConfigResponse.class, false);
        Assert.assertTrue(response.Success);
        Assert.assertFalse(response.isUpdated);
    }

    /**
     * Posts one request asking for both directions and asserts both success flags. An expected
     * string is compared with the result's toString only when it is non-empty, so t10_autoConfig,
     * which passes null twice, checks just the flags. The session id travels in the request body
     * field.
     */
    private ExternalMailAccountAutoConfigResponse assertMailAddressSuccessfullyAutoConfigured(String emailAddress, String password, String expectedIncomingConfig, String expectedOutgoingConfig) {
        AutoConfigRequest empStyleRequest = new AutoConfigRequest();
        empStyleRequest.detectOutgoing = true;
        empStyleRequest.detectIncoming = true;
        empStyleRequest.emailAddress = emailAddress;
        empStyleRequest.password = password;
        empStyleRequest.SessionId = sessionId;
        // doPost serializes the request with Gson and turns the response's "result" object into
        // the response type.
        ExternalMailAccountAutoConfigResponse result = doPost("/rest/external-mail-accounts/autoconfigure", empStyleRequest, ExternalMailAccountAutoConfigResponse.class);
        Assert.assertEquals("autoconfig success for incoming", true, result.IncomingConfigSuccess);
        if (StringUtils.isNotEmpty(expectedIncomingConfig)) {
            Assert.assertEquals("autoconfig result for incoming", expectedIncomingConfig
                    , result.IncomingConfig.toString());
        }

        Assert.assertEquals("autoconfig success for outgoing", true, result.OutgoingConfigSuccess);
        if (StringUtils.isNotEmpty(expectedOutgoingConfig)) {
            Assert.assertEquals("autoconfig result for outgoing", expectedOutgoingConfig
                    , result.OutgoingConfig.toString());
        }
        return result;
    }

}
