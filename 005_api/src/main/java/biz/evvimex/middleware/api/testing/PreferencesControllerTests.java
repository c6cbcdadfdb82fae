/*
 * Runs the app-preferences REST endpoints end to end against a running API, for one fixed
 * application and preference name in two scopes, global and user-specific. Each step changes the
 * server with a PUT or DELETE and sets globalContent or userContent to the value the server should
 * now hold, where null means absent. assertContent then checks the list endpoint under three
 * filter settings, and the effective endpoint, against those two fields. The steps share static
 * state (session, expected contents, counter), so they must run in name order, and t00_prepare
 * must run first to obtain the session.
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
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * NAME_ASCENDING makes JUnit run t00 through t07 in sequence; each later step depends on the
 * session and expected contents left by the earlier ones.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PreferencesControllerTests extends JerseyAPITest {

    private static final String LOGTAG = PreferencesControllerTests.class.getSimpleName();
    private static final String BASE_PATH = "/rest/appPrefs";
    private static final String appName = "junit-test";
    private static final String prefName = "testpref";
    /**
     * GLOBAL and USER name the same app and preference and differ only in the scope segment, so a
     * list filtered by appName and prefName holds at most one entry per scope.
     */
    private static final String GLOBAL = BASE_PATH + "/global/" + appName + "/" + prefName;
    private static final String USER = BASE_PATH + "/user/" + appName + "/" + prefName;

    /**
     * Used only by t00_prepare, to onboard a fresh account and to log in.
     */
    private static final AccountTests accountTests = new AccountTests();
    private static final OnboardingTests onboardingTests = new OnboardingTests();

    private static String sessionId;
    private static UserAccount account;
    /**
     * Shared by both content generators, so every PUT sends a value that differs from all earlier
     * ones and an overwrite can be told apart from the old value.
     */
    private static int contentCounter = 0;
    /**
     * The expected server state for each scope: null means no preference of that scope may exist,
     * otherwise the exact content the server must return.
     */
    private static String globalContent;
    private static String userContent;

    // to test with a specific account, set it here:
    private static String userName;

    /**
     * JUnit and both CLI commands construct the class through here. The base class setUp is called
     * explicitly, and a failure there is only printed, so the requests that follow fail instead.
     */
    public PreferencesControllerTests() {
        Log.debug(LOGTAG, "called: PreferencesControllerTests()");

        try {
            super.setUp();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @CLIDevCommand(description = "run all app preferences controller tests with newly created user (only works with API on localhost)")
    public static void appprefs_tests_new() {
        Log.debug(LOGTAG, "called: appprefs_tests_new()");
        new PreferencesControllerTests().run_all();
    }

    @CLIDevCommand(description = "run all app preferences controller tests with a specific user (only works with API on localhost)")
    public static void appprefs_tests_specific(@CLIDevName("username") String userName) {
        Log.debug(LOGTAG, "called: appprefs_tests_specific(" + userName + ")");
        PreferencesControllerTests tests = new PreferencesControllerTests();
        // Set after construction but before run_all, so t00_prepare logs in as this user instead
        // of creating one. The field is static, so the name also carries over to later runs in the
        // same JVM.
        PreferencesControllerTests.userName = userName;
        tests.run_all();
    }

    // ----------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------
    // the tests

    private void run_all() {
        Log.debug(LOGTAG, "called: run_all()");
        // Calls the steps in the same order that JUnit's name sorting uses, because each step
        // relies on the state left by the one before it.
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

    @Test
    public void t00_prepare() {
        Log.debug(LOGTAG, "called: t00_prepareAccount()");

        // A null or empty userName means onboarding a new account; its name stays in the static
        // field after that.
        if (StringUtils.isEmpty(userName))
            userName = onboardingTests.createNewAccount();

        // The stored account is loaded to get the password that the login needs.
        account = ApiController.data.UserAccounts().getByUserName(userName);

        LoginResponse response = accountTests.login(account.getUserName(), account.getPassword());
        assertTrue(response.Success);
        sessionId = response.SessionId;
    }

    @Test
    public void t01_noPrefs() {
        Log.debug(LOGTAG, "called: t01_noPrefs()");
        // Both scopes are deleted without checking the responses, so the run starts from an empty
        // state even if an earlier run left preferences behind.
        doDelete(GLOBAL, sessionId, null);
        doDelete(USER, sessionId, null);
        globalContent = null;
        userContent = null;
        assertContent();
    }

    @Test
    public void t02_putGlobalContent() {
        Log.debug(LOGTAG, "called: t02_putGlobalContent()");
        // newGlobalContent sets globalContent before the request, so assertContent expects exactly
        // the value just sent, "global-0-äüöß'" on a fresh counter.
        doPutStringAsOctetStream(GLOBAL, sessionId, newGlobalContent());
        assertContent();
    }

    @Test
    public void t03_putUserContent() {
        Log.debug(LOGTAG, "called: t03_putUserContent()");
        doPutStringAsOctetStream(USER, sessionId, newUserContent());
        assertContent();
    }

    @Test
    public void t04_overwriteGlobalContent() {
        Log.debug(LOGTAG, "called: t04_overwriteGlobalContent()");
        // A second PUT to the same path must replace the value. With the counter at 2, the single
        // global entry must now read "global-2-äüöß'".
        doPutStringAsOctetStream(GLOBAL, sessionId, newGlobalContent());
        assertContent();
    }

    @Test
    public void t05_overwriteUserContent() {
        Log.debug(LOGTAG, "called: t05_overwriteUserContent()");
        doPutStringAsOctetStream(USER, sessionId, newUserContent());
        assertContent();
    }

    @Test
    public void t06_deleteUserContent() {
        Log.debug(LOGTAG, "called: t06_deleteUserContent()");
        // The expectation is cleared before the request. Global content is still expected, so the
        // effective value must fall back to it, for example "global-2-äüöß'".
        userContent = null;
        doDelete(USER, sessionId, null);
        assertContent();
    }

    @Test
    public void t07_deleteGlobalContent() {
        Log.debug(LOGTAG, "called: t07_deleteGlobalContent()");
        globalContent = null;
        doDelete(GLOBAL, sessionId, null);
        assertContent();
    }

    private void assertContent() {
        // check all prefs
        GetPreferencesResponse allPrefs = getPrefs(true, true);
        // The expected count is the number of non-null expectations: 0, 1 or 2.
        assertEquals("number of preferences returned", (globalContent == null ? 0 : 1) +
                (userContent == null ? 0 : 1), allPrefs.Preferences.size());
        boolean hasUserPrefs = false;
        boolean hasGlobalPrefs = false;
        for (PreferenceView p : allPrefs.Preferences) {
            if (p.IsUserSpecific) {
                assertTrue("got user prefs but should've been null",
                        userContent != null);
                assertEquals("p.Content", userContent, p.Content);
                hasUserPrefs = true;
            } else {
                assertTrue("got global prefs but should've been null",
                        globalContent != null);
                assertEquals("p.Content", globalContent, p.Content);
                hasGlobalPrefs = true;
            }
            assertEquals("p.ApplicationName", appName, p.ApplicationName);
            assertEquals("p.PreferenceName", prefName, p.PreferenceName);
        }
        // Catches a list whose count is right but whose entries both have the same scope.
        assertEquals("global prefs not found", hasGlobalPrefs, (globalContent != null));
        assertEquals("user prefs not found", hasUserPrefs, (userContent != null));

        // check global prefs
        GetPreferencesResponse globalOnlyPrefs = getPrefs(true, false);
        // With only the global filter on, the list must contain exactly 0 or 1 entries.
        int hasGlobalOnlyPrefs = (globalContent == null ? 0 : 1);
        assertEquals("number of preferences returned", hasGlobalOnlyPrefs, globalOnlyPrefs.Preferences.size());
        if (hasGlobalOnlyPrefs == 1) {
            PreferenceView p0 = globalOnlyPrefs.Preferences.get(0);
            assertEquals("p.ApplicationName", appName, p0.ApplicationName);
            assertEquals("p.PreferenceName", prefName, p0.PreferenceName);
            assertEquals("p.Content", globalContent, p0.Content);
            assertEquals("p.IsUserSpecific", false, p0.IsUserSpecific);
        }

        // check user prefs
        GetPreferencesResponse userOnlyPrefs = getPrefs(false, true);
        int hasUserOnlyPrefs = (userContent == null ? 0 : 1);
        assertEquals("number of preferences returned", hasUserOnlyPrefs, userOnlyPrefs.Preferences.size());
        if (hasUserOnlyPrefs == 1) {
            PreferenceView p0 = userOnlyPrefs.Preferences.get(0);
            assertEquals("p.ApplicationName", appName, p0.ApplicationName);
            assertEquals("p.PreferenceName", prefName, p0.PreferenceName);
            assertEquals("p.Content", userContent, p0.Content);
            assertEquals("p.IsUserSpecific", true, p0.IsUserSpecific);
        }

        // check effective prefs
        String effectivePrefs = getEffective();
        // User content overrides global content. When both are null the expected value is null,
        // which matches what getEffective returns for an empty body.
        String effectiveExpected;
        if (userContent == null)
            effectiveExpected = globalContent;
        else
            effectiveExpected = userContent;
        assertEquals(effectiveExpected, effectivePrefs);
    }

    // ----------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------
    // helper methods

    private GetPreferencesResponse getPrefs(boolean global, boolean user) {
        // The two booleans become the scope filter flags of the list query.
        Map queryParams = new HashMap();
        queryParams.put("appName", appName);
        queryParams.put("prefName", prefName);
        queryParams.put("global", global);
        queryParams.put("userSpecific", user);
        GetPreferencesResponse response = doGet(BASE_PATH + "/", sessionId, queryParams, GetPreferencesResponse.class);
        // Every list call must report success, including when no preferences exist.
        assertTrue(response.Success);
        return response;
    }

    private String getEffective() {
        Map queryParams = new HashMap();
        queryParams.put("appName", appName);
        queryParams.put("prefName", prefName);
        // The effective endpoint's body is read as a raw string rather than as a response wrapper
        // object.
        Response response = doGet(BASE_PATH + "/effective", sessionId, queryParams, Response.class);
        String effectivePrefs = response.readEntity(String.class);
        // An empty body is turned into null so that it compares equal to a null expectation.
        if (effectivePrefs.length() == 0)
            effectivePrefs = null;
        return effectivePrefs;
    }

    private String newGlobalContent() {
        // Post-increment means the first call uses 0. The umlauts, ß and apostrophe check that the
        // content survives the octet-stream PUT and the reads unchanged.
        globalContent = "global-" + (contentCounter++) + "-äüöß'";
        return globalContent;
    }

    private String newUserContent() {
        userContent = "user-" + (contentCounter++) + "-äüöß'";
        return userContent;
    }

    // ----------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------

}
