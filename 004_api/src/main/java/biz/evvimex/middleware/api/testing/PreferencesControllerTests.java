/*
 * Checks the application-preferences REST endpoints by writing, overwriting and deleting one
 * global and one user-specific value for a single app and preference name. After each step it
 * re-reads them through three filtered listings and the effective-value endpoint. The steps run in
 * name order under JUnit, or in the same order through run_all when started from either CLI
 * command. Expected values live in the static fields globalContent and userContent, which each
 * step updates, so assertContent compares the server against what the steps so far should have
 * left.
 */
package biz.evvimex.middleware.api.testing;

import biz.evvimex.middleware.api.controller.ApiController;
import biz.evvimex.middleware.commons.annotations.CLIDevCommand;
import biz.evvimex.middleware.commons.annotations.CLIDevName;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.model.GetPreferencesResponse;
import biz.evvimex.middleware.model.LoginResponse;
import biz.evvimex.middleware.model.PreferenceView;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PreferencesControllerTests extends JerseyAPITest
{
    private static final String LOGTAG = PreferencesControllerTests.class.getSimpleName();

    private static final String BASE_PATH = "/rest/appPrefs"; 

    // application and preference name to use in requests
    private static final String appName = "junit-test";
    private static final String prefName = "testpref";

    /**
     * Both paths end in app name and preference name, so GLOBAL becomes
     * /rest/appPrefs/global/junit-test/testpref and USER differs only in the user segment.
     */
    private static final String GLOBAL = BASE_PATH + "/global/" + appName + "/" + prefName;
    private static final String USER = BASE_PATH + "/user/" + appName + "/" + prefName; 

    private static final AccountTests accountTests = new AccountTests();
    private static final OnboardingTests onboardingTests = new OnboardingTests();

    private static String sessionId;

    private static UserAccount account;

    /**
     * Shared by both content generators, so each put sends a value not sent before in this run:
     * global-0, user-1, global-2 and user-3 across t02 to t05, each with the same suffix.
     */
    private static int contentCounter = 0;

    private static String globalContent;
    private static String userContent;

    /**
     * When null or empty, t00 creates a fresh account and stores its name here; being static, that
     * name is then reused by later runs in the same JVM.
     */
    private static String userName;


    public PreferencesControllerTests()
    {
        Log.debug(LOGTAG, "called: PreferencesControllerTests()");

        try
        {
            super.setUp();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @CLIDevCommand(description = "run all app preferences controller tests with newly created user (only works with API on localhost)")
    public static void appprefs_tests_new()
    {
        Log.debug(LOGTAG, "called: appprefs_tests_new()");

        PreferencesControllerTests t = new PreferencesControllerTests();
        t.run_all();
    }

    @CLIDevCommand(description = "run all app preferences controller tests with a specific user (only works with API on localhost)")
    public static void appprefs_tests_specific(
        @CLIDevName("username")
        String username)
    {
        Log.debug(LOGTAG, "called: appprefs_tests_specific(" + username + ")");

        PreferencesControllerTests t = new PreferencesControllerTests();
        // Must be set before run_all, because t00 only creates a new account when this field is
        // empty.
        userName = username;
        t.run_all();
    }

    /**
     * Calls the steps in the order the name sort gives under JUnit; a failed assertion throws and
     * ends the sequence there, so the success lines are reached only when every step passed.
     */
    private void run_all()
    {
        Log.debug(LOGTAG, "called: run_all()");

        t00_prepare();
        t01_noPrefs();
        t02_putGlobalContent();
        t03_putUserContent();
        t04_overwriteGlobalContent();
        t05_overwriteUserContent();
        t06_deleteUserContent();
        t07_deleteGlobalContent();

        Log.debug(LOGTAG, "");
        Log.debug(LOGTAG, "ALL TESTS SUCCESS");
        Log.debug(LOGTAG, "");
    }

    // 00
    @Test
    public void t00_prepare()
    {
        Log.debug(LOGTAG, "called: t00_prepareAccount()");

        // if specific user name is set we use that user,
        // otherwise we need to create a whole new account
        if (StringUtils.isEmpty(userName))
        {
            // createNewAccount returns the new user name, which is then looked up exactly like a
            // given name.
            userName = onboardingTests.createNewAccount();
        }
        account = ApiController.data.UserAccounts().getByUserName(userName);

        LoginResponse r = accountTests.login(account.getUserName(), account.getPassword());
        // Without a successful login there is no session for the later requests, so the whole
        // sequence stops here.
        Assert.assertTrue(r.Success);
        sessionId = r.SessionId;
    }

    // 01
    @Test
    public void t01_noPrefs()
    {
        Log.debug(LOGTAG, "called: t01_noPrefs()");

        // delete any prefs that might exist and make sure they are gone
        doDelete(GLOBAL, sessionId, null);
        doDelete(USER, sessionId, null);

        // The deletes above run whether or not the values exist, and clearing both expectations
        // makes assertContent require that both are absent.
        globalContent = null;
        userContent = null;

        assertContent();
    }

    // 02
    @Test
    public void t02_putGlobalContent()
    {
        Log.debug(LOGTAG, "called: t02_putGlobalContent()");

        // newGlobalContent sets globalContent before the put, so assertContent expects the value
        // just sent.
        doPutStringAsOctetStream(GLOBAL, sessionId, newGlobalContent());
        assertContent();
    }

    // 03
    @Test
    public void t03_putUserContent()
    {
        Log.debug(LOGTAG, "called: t03_putUserContent()");

        doPutStringAsOctetStream(USER, sessionId, newUserContent());
        assertContent();
    }

    // 04
    @Test
    public void t04_overwriteGlobalContent()
    {
        Log.debug(LOGTAG, "called: t04_overwriteGlobalContent()");

        doPutStringAsOctetStream(GLOBAL, sessionId, newGlobalContent());
        assertContent();
    }

    // 05
    @Test
    public void t05_overwriteUserContent()
    {
        Log.debug(LOGTAG, "called: t05_overwriteUserContent()");

        doPutStringAsOctetStream(USER, sessionId, newUserContent());
        assertContent();
    }

    // 06
    @Test
    public void t06_deleteUserContent()
    {
        Log.debug(LOGTAG, "called: t06_deleteUserContent()");

        // The expectation is cleared first; assertContent then requires the user value to be gone,
        // while the global value from t04 stays and becomes the effective one.
        userContent = null;

        doDelete(USER, sessionId, null);
        assertContent();
    }

    // 07
    @Test
    public void t07_deleteGlobalContent()
    {
        Log.debug(LOGTAG, "called: t07_deleteGlobalContent()");

        // After this both expectations are null, so every listing must be empty and getEffective
        // must return null.
        globalContent = null;

        doDelete(GLOBAL, sessionId, null);
        assertContent();
    }

    /**
     * Asserts that the current content of the user and global preferences
     * is as per instance members userContent and globalContent. Tests the
     * rest calls that return them:
     * 
     * - getPrefs() with global and userSpecific
     * - getPrefs() with global only
     * - getPrefs() with userSpecific only
     * 
     * - getEffective()
     */
    private void assertContent()
    {
        GetPreferencesResponse r;

        // test global and user specific preferences
        r = getPrefs(true, true);

        // One for each value expected to be set; after t06, for example, global is set and user is
        // deleted, which gives 1.
        int expectedPrefCount = (globalContent == null ? 0 : 1) + (userContent == null ? 0 : 1);
        Assert.assertEquals("number of preferences returned", expectedPrefCount, r.Preferences.size());
        boolean foundUserPrefs = false;
        boolean foundGlobalPrefs = false;
        // Each returned entry must match the expected field for its kind, and a returned kind
        // whose expected field is null fails.
        for (PreferenceView p : r.Preferences)
        {
            if (p.IsUserSpecific)
            {
                Assert.assertTrue("got user prefs but should've been null", userContent != null);
                Assert.assertEquals("p.Content", userContent, p.Content);
                foundUserPrefs = true;
            }
            else
            {
                Assert.assertTrue("got global prefs but should've been null", globalContent != null);
                Assert.assertEquals("p.Content", globalContent, p.Content);
                foundGlobalPrefs = true;
            }
            Assert.assertEquals("p.ApplicationName", "junit-test", p.ApplicationName);
            Assert.assertEquals("p.PreferenceName", "testpref", p.PreferenceName);
        }
        // Together with the count check, the found flags prove that each expected kind came back,
        // not one kind twice.
        Assert.assertEquals("global prefs not found", foundGlobalPrefs, (globalContent != null));
        Assert.assertEquals("user prefs not found", foundUserPrefs, (userContent != null));

        // test global only preferences
        r = getPrefs(true, false);

        expectedPrefCount = globalContent == null ? 0 : 1;
        Assert.assertEquals("number of preferences returned", expectedPrefCount, r.Preferences.size());
        if (expectedPrefCount == 1)
        {
            PreferenceView p = r.Preferences.get(0);
            Assert.assertEquals("p.ApplicationName", "junit-test", p.ApplicationName);
            Assert.assertEquals("p.PreferenceName", "testpref", p.PreferenceName);
            Assert.assertEquals("p.Content", globalContent, p.Content);
            Assert.assertEquals("p.IsUserSpecific", false, p.IsUserSpecific);
        }

        // test user specific preferences
        r = getPrefs(false, true);

        expectedPrefCount = userContent == null ? 0 : 1;
        Assert.assertEquals("number of preferences returned", expectedPrefCount, r.Preferences.size());
        if (expectedPrefCount == 1)
        {
            PreferenceView p = r.Preferences.get(0);
            Assert.assertEquals("p.ApplicationName", "junit-test", p.ApplicationName);
            Assert.assertEquals("p.PreferenceName", "testpref", p.PreferenceName);
            Assert.assertEquals("p.Content", userContent, p.Content);
            Assert.assertEquals("p.IsUserSpecific", true, p.IsUserSpecific);
        }

        // test getEffective()
        // if user prefs are set we expect them to be returned, otherwise we expect global prefs
        String expected = userContent == null ? globalContent : userContent;
        // A user value overrides the global one: after t03 the effective value is user-1 plus
        // suffix, and after t06 it falls back to global-2 plus suffix.
        String content = getEffective();
        Assert.assertEquals(expected, content);
    }

    /**
     * Calls getPrefs() with the given arguments global and userSpecific and
     * returns the REST call's result.
     * 
     * @param global set this to true if you want to include global prefs
     * @param userSpecific set this to true if you want to include user specific prefs
     * @return the REST call's response
     */
    private GetPreferencesResponse getPrefs(boolean global, boolean userSpecific)
    {
        Map<String, ? super Object> queryParams = new HashMap<>();
        queryParams.put("appName", "junit-test");
        queryParams.put("prefName", "testpref");
        // The two flags select which kinds the listing returns; assertContent calls this with
        // true/true, true/false and false/true.
        queryParams.put("global", global);
        queryParams.put("userSpecific", userSpecific);

        // Sent with the session from t00; a response without Success fails the calling step.
        GetPreferencesResponse r = doGet(BASE_PATH + "/", sessionId, queryParams, GetPreferencesResponse.class);
        Assert.assertTrue(r.Success);

        return r;
    }

    /**
     * Calls getEffectivePreferences for the test app/preference and returns
     * the result's content as a string.
     * 
     * @return content of preference or NULL if not found
     */
    private String getEffective()
    {
        // get them
        Map<String, ? super Object> queryParams = new HashMap<>();
        queryParams.put("appName", "junit-test");
        queryParams.put("prefName", "testpref");
        // Read as a raw Response so the body can be taken as text rather than mapped to a class.
        Response r = doGet(BASE_PATH + "/effective", sessionId, queryParams, Response.class);
        String s = r.readEntity(String.class);
        // An empty body counts as no preference, so it equals a null expectation once both values
        // are deleted.
        if (s.length() == 0)
            s = null;

        return s;
    }

    /* Content generators */
    private String newGlobalContent()
    {
        // The non-ASCII letters and the apostrophe make the round trip through the octet-stream
        // put and the listings check character handling, not only equality.
        globalContent = "global-" + contentCounter++ + "-äüöß'";
        return globalContent;
    }

    private String newUserContent()
    {
        userContent = "user-" + contentCounter++ + "-äüöß'";
        return userContent;
    }
}
