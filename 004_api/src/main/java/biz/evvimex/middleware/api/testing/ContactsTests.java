/*
 * Runs an ordered sequence of checks against the contacts REST endpoints and the contact calls on
 * the `zi` connector, for JUnit and for CLI use. Each test stores its results in static fields
 * that later tests read. t00 sets `sessionId`, t10 sets `allContacts`, t12 sets `baseFolder`, t25
 * fills the folder fields through `scanFolders`, and t30 sets `newContact`, which t35 to t50 use
 * and t40 replaces. `runAll` calls the same sequence by hand, and `contacts_specific` presets
 * `account` and `user1` so an existing account is used instead of a fresh one.
 */
package biz.evvimex.middleware.api.testing;

import biz.evvimex.middleware.api.controller.ApiController;
import biz.evvimex.middleware.commons.annotations.CLIDevCommand;
import biz.evvimex.middleware.commons.annotations.CLIDevName;
import biz.evvimex.middleware.core.common.WebServiceSession;
import biz.evvimex.middleware.core.common.WebServiceSessionManager;
import biz.evvimex.middleware.core.dataaccess.UploadResult;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.getters.UserAccountGetter;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.core.model.ZimbraSession;
import biz.evvimex.middleware.model.Contact;
import biz.evvimex.middleware.model.Folder;
import biz.evvimex.middleware.model.GetContactsResponse;
import biz.evvimex.middleware.model.GetFoldersResponse;
import biz.evvimex.middleware.model.LoginResponse;
import biz.evvimex.zimbraconnector.zimbra.ContactAttr;
import biz.evvimex.zimbraconnector.zimbraMail.ContactActionResponse;
import biz.evvimex.zimbraconnector.zimbraMail.ContactInfo;
import biz.evvimex.zimbraconnector.zimbraMail.ContactSpec;
import biz.evvimex.zimbraconnector.zimbraMail.CreateContactResponse;
import biz.evvimex.zimbraconnector.zimbraMail.GetFolderResponse;
import biz.evvimex.zimbraconnector.zimbraMail.ModifyContactAttr;
import biz.evvimex.zimbraconnector.zimbraMail.ModifyContactResponse;
import biz.evvimex.zimbraconnector.zimbraMail.ModifyContactSpec;
import biz.evvimex.zimbraconnector.zimbraMail.NewContactAttr;
import biz.evvimex.zimbraconnector.zimbraMail.SearchResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * NAME_ASCENDING makes JUnit run the tNN_ methods in their numeric prefix order, which the shared
 * static fields below depend on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTests extends JerseyAPITest {

    private final static String LOGTAG = ContactsTests.class.getSimpleName();
    private final static String BASE_PATH = "/rest/contacts";

    /**
     * These are read once when the class is loaded, so `ApiController.data` must already be set by
     * then and later reassignments of it are not seen here.
     */
    private final static DirectoryData data = ApiController.data;
    private final static ZimbraInstance zi = data.getZimbra();
    private final static UserAccountGetter uag = data.UserAccounts();
    private final static AccountTests accounts = new AccountTests();

    /**
     * Static so the values survive between test methods, since JUnit 4 builds a new instance for
     * each test method.
     */
    private static String sessionId;
    private static UserAccount account;
    private static List<Contact> allContacts;
    private static Folder baseFolder;

    private static TestUtils tu = new TestUtils();
    /**
     * A random hex suffix gives each run its own account name, so USER_1 looks like
     * "unittest-contacts-" followed by that suffix.
     */
    private final static String RUN_ID = TestUtils.createRandomHexNumber(6);
    private final static String USER_1 = "unittest-contacts-" + RUN_ID;

    /**
     * Stays null until t20_setUp creates the account or contacts_specific presets it.
     */
    private static UserAccount user1;

    private final static String SUBFOLDER_NAME = "subfolder1";
    private static ContactInfo newContact;
    /**
     * Set only by scanFolders while it walks a folder tree; newSubFolder can be found only after
     * t25 has created that folder.
     */
    private static biz.evvimex.zimbraconnector.zimbraMail.Folder rootFolder, mainContactsFolder, newSubFolder, trashFolder;

    private final static String KEY_FIRST_NAME = "firstName";
    private final static String FIRST_NAME = "John";
    private final static String FIRST_NAME_2 = "Jack";
    private final static String KEY_LAST_NAME = "lastName";
    private final static String LAST_NAME = "Doe";
    private final static String KEY_EMAIL = "email";
    private final static String EMAIL = "johndoe@johndoe.do";
    private final static String KEY_IMAGE = "image";
    private final static String IMAGE_FILENAME = "testimg-50px-face-devil-grin.png";
    
    /**
     * The CLI commands build this class directly, so setup runs here; a failure is printed and
     * construction goes on.
     */
    public ContactsTests() {
        try {
            super.setUp();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @CLIDevCommand(description = "run contacts tests with specific account")
    public static void contacts_specific(@CLIDevName("username") String userName) {
        ContactsTests tests = new ContactsTests();
        // The same account serves both the REST login in t00 and the connector calls, and t20
        // skips account creation because user1 is already set.
        account = data.UserAccounts().getByUserName(userName);
        user1 = account;
        tests.runAll();
    }

    @CLIDevCommand(description = "run zimbra contact search query", commandName = "zcontactquery")
    public static void runQuery(@CLIDevName("authtoken") String authToken, @CLIDevName("query") String query) {
        Log.debug(LOGTAG, "called: runQuery(" + authToken + ", '" + query + "')");
        Log.debug(LOGTAG, "  @see https://git.zimbra.com/repos/zimbra-foss/ZimbraServer/docs/query.md");

        // Wraps the given token in a session attached to a web-service session for the first user
        // account, then sets that as the thread context before the search.
        ZimbraSession session = new ZimbraSession(authToken);
        WebServiceSession wss = new WebServiceSessionManager().newSession(uag.getAll().get(0), WebServiceSession.SessionType.Full);
        wss.ZimbraSession = session;
        data.setThreadContext(wss);

        SearchResponse sr = zi.user_searchContacts(query, /* full: */false);

        // A null response or a null hit list is logged and ends the command without printing
        // anything.
        if (sr == null || sr.getHitOrCOrM() == null) {
            Log.error(LOGTAG, "search returned a null object");
            return;
        }

        for (Object o : sr.getHitOrCOrM()) {
            TestUtils.log("  " + LOGTAG + ": ", o);
        }

    }

    public void runAll() {

        t00_login();
        t10_getContacts();
        t12_getFolderStructure();
        t14_getContactsByFolder();

        // Only AssertionError from t20 to t50 is caught here, so a failure in that block still
        // reaches t99_tearDown. A failure in t00 to t14 propagates and skips the teardown.
        try {

            t20_setUp();
            t25_createFolder();
            t30_createContact();
            t35_readContact();
            t40_modifyContact();
            t45_moveContact();
            t50_deleteContact();

        } catch (AssertionError e) {
            e.printStackTrace();
        }

        t99_tearDown();

        Log.debug(LOGTAG, "");
        Log.debug(LOGTAG, " ==== ALL CONTACT TESTS: SUCCESS");

    }

    @Test
    public void t00_login() {
        Log.debug(LOGTAG, "called: t00_login()");

        // With no preset account, the first account from the user-account getter is used.
        if (account == null)
            account = data.UserAccounts().getAll().get(0);

        LoginResponse r = accounts.login(account.getUserName(), account.getPassword());
        // The session id from the REST login is passed to every doGet call in t10, t12 and
        // readAndCheckContacts.
        sessionId = r.SessionId;
    }

    @Test
    public void t10_getContacts() {
        Log.debug(LOGTAG, "called: t10_getContacts()");

        GetContactsResponse response = doGet(BASE_PATH + "/", sessionId, null, GetContactsResponse.class);
        // Stored before the assertion and used by t14 as the reference list of all contacts.
        allContacts = response.contacts;

        Assert.assertTrue(response.Success);
    }

    @Test
    public void t12_getFolderStructure() {
        Log.debug(LOGTAG, "called: t12_getFolderStructure()");

        GetFoldersResponse response = doGet(BASE_PATH + "/folders", sessionId, null, GetFoldersResponse.class);

        Assert.assertTrue(response.Success);
        Assert.assertNotNull(response.folder);

        // The root of the REST folder tree, which t14 walks recursively.
        baseFolder = response.folder;
        printFolders(baseFolder, 0);
    }

    @Test
    public void t14_getContactsByFolder() {
        Log.debug(LOGTAG, "called: t14_getContactsByFolder()");

        // Counts the contacts in every folder of the tree and checks each one against the full
        // list. For example, 3 contacts in the root and 2 in a subfolder must equal a full list of
        // 5.
        int nrOfContacts = readAndCheckContacts(baseFolder);

        Assert.assertEquals(allContacts.size(), nrOfContacts);
    }

    @Test
    public void t20_setUp() {
        Log.debug(LOGTAG, "called: t20_setUp()");

        // An account is created only when none was preset. The root user logs in first to create
        // it, and t99 deletes the accounts created this way.
        if (user1 == null) {
            tu.zimbraLogin(uag.RootUser());
            List<UserAccount> uas = tu.createAccounts(true, USER_1);
            user1 = uas.get(0);
        }

    }

    @Test
    public void t25_createFolder() {
        Log.debug(LOGTAG, "called: t25_createFolder()");
        // Logs in as user1 before any user_ call, since t20 may have left the root user logged in.
        tu.zimbraLogin(user1);

        GetFolderResponse gfr = zi.user_getContactsFolderStructure();
        Assert.assertNotNull(gfr);
        rootFolder = gfr.getFolder();
        Assert.assertNotNull(rootFolder);
        // scanFolders finds trashFolder and mainContactsFolder by absolute path; both must exist
        // before the subfolder is created.
        scanFolders(rootFolder, 2);
        Assert.assertNotNull(trashFolder);
        Assert.assertNotNull(mainContactsFolder);

        // Creates a contact folder named SUBFOLDER_NAME directly under the /Contacts folder.
        zi.user_createFolder(ZimbraInstance.FolderType.CONTACT, mainContactsFolder.getId(), SUBFOLDER_NAME);

        // The tree is read again because newSubFolder is set only by scanning. The fields are
        // never cleared between scans, so a value from an earlier scan stays if no folder matches
        // again.
        gfr = zi.user_getContactsFolderStructure();
        Assert.assertNotNull(gfr);
        rootFolder = gfr.getFolder();
        Assert.assertNotNull(rootFolder);
        scanFolders(rootFolder, 2);
        Assert.assertNotNull(newSubFolder);
    }

    @Test
    public void t30_createContact() {
        Log.debug(LOGTAG, "called: t30_createContact()");

        tu.zimbraLogin(user1);

        // The test tags are created before the contact is given the tag name set below.
        EmailTests.createTestTags();

        ContactSpec spec = new ContactSpec();
        // Places the contact in the new subfolder, which t45 later moves it out of.
        spec.setL(newSubFolder.getId());

        spec.getA().add(newContactAttr(KEY_FIRST_NAME, FIRST_NAME));
        spec.getA().add(newContactAttr(KEY_LAST_NAME, LAST_NAME));
        spec.getA().add(newContactAttr(KEY_EMAIL, EMAIL));
        // The image attribute refers to an uploaded file by its upload id instead of carrying a
        // value.
        spec.getA().add(newContactImage(IMAGE_FILENAME));
        spec.setTn("an orange tag");

        CreateContactResponse ccr = zi.user_createContact(spec);
        Assert.assertNotNull(ccr);
        // Kept for t35 to t50; each of those uses its id.
        newContact = ccr.getCn();
        Assert.assertNotNull(newContact);
    }

    private NewContactAttr newContactAttr(String key, String value) {
        NewContactAttr a = new NewContactAttr();
        a.setN(key);
        a.setValue(value);
        return a;
    }

    /**
     * Loads the resource relative to EmailTests's package, uploads it, and returns an attribute
     * holding the first upload id. On IOException, Assert.fail throws, so the null `ur` is never
     * dereferenced.
     */
    private NewContactAttr newContactImage(String filename) {
        UploadResult ur = null;
        try {
            ur = zi.user_uploadFile(EmailTests.class.getResourceAsStream(IMAGE_FILENAME), IMAGE_FILENAME, "contact image");
        } catch (IOException e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }
        NewContactAttr a = new NewContactAttr();
        a.setN(KEY_IMAGE);
        a.setAid(ur.mp.get(0).aid);
        return a;
    }

    @Test
    public void t35_readContact() {
        Log.debug(LOGTAG, "called: t35_readContact()");
        tu.zimbraLogin(user1);

        biz.evvimex.zimbraconnector.zimbraMail.GetContactsResponse gcr = zi.user_getContactById(newContact.getId());
        Assert.assertNotNull(gcr);
        // getAttributeValue returns null for a missing key, so an absent attribute fails these
        // equality checks.
        Assert.assertEquals(FIRST_NAME, getAttributeValue(KEY_FIRST_NAME, gcr.getCn().get(0).getA()));
        Assert.assertEquals(LAST_NAME, getAttributeValue(KEY_LAST_NAME, gcr.getCn().get(0).getA()));
        Assert.assertEquals(EMAIL, getAttributeValue(KEY_EMAIL, gcr.getCn().get(0).getA()));
        Assert.assertEquals("an orange tag", gcr.getCn().get(0).getTn());
        
        ContactAttr imgAttr = getAttribute(KEY_IMAGE, gcr.getCn().get(0).getA());
        Assert.assertNotNull(imgAttr);
        Assert.assertEquals(IMAGE_FILENAME, imgAttr.getFilename());
        
        // Compares the downloaded image with the bundled resource byte by byte with
        // IOUtils.contentEquals.
        try {
            InputStream imgIs = zi.user_getContactImage(newContact.getId(), imgAttr.getPart());
            InputStream expectedImgIs = EmailTests.class.getResourceAsStream(IMAGE_FILENAME);
            Assert.assertTrue( IOUtils.contentEquals(expectedImgIs, imgIs) );
        } catch (IOException e) {
            e.printStackTrace();
            Assert.fail(e.getMessage());
        }

        // A second read path: the "item:<id>" search query should return the same contact as its
        // first hit.
        SearchResponse sr = zi.user_searchContacts("item:" + newContact.getId(), /* full: */false);
        Assert.assertNotNull(sr);
        ContactInfo ci = (ContactInfo) sr.getHitOrCOrM().get(0);
        Assert.assertEquals(FIRST_NAME, getAttributeValue(KEY_FIRST_NAME, ci.getA()));
        Assert.assertEquals(LAST_NAME, getAttributeValue(KEY_LAST_NAME, ci.getA()));
        Assert.assertEquals(EMAIL, getAttributeValue(KEY_EMAIL, ci.getA()));
        Assert.assertEquals("an orange tag", gcr.getCn().get(0).getTn());
    }

    @Test
    public void t40_modifyContact() {
        Log.debug(LOGTAG, "called: t40_modifyContact()");

        tu.zimbraLogin(user1);

        // Kept so the check below can confirm that the modify call preserved the contact id.
        String oldId = newContact.getId();
        
        ModifyContactSpec spec = new ModifyContactSpec();
        // The id string must be numeric, otherwise Integer.valueOf throws NumberFormatException.
        spec.setId(Integer.valueOf(oldId));
        // All three attributes are sent, but only the first name changes, from "John" to "Jack".
        spec.getA().add(newModifyContactAttr(KEY_FIRST_NAME, FIRST_NAME_2));
        spec.getA().add(newModifyContactAttr(KEY_LAST_NAME, LAST_NAME));
        spec.getA().add(newModifyContactAttr(KEY_EMAIL, EMAIL));

        ModifyContactResponse ccr = zi.user_modifyContact(spec);
        Assert.assertNotNull(ccr);
        // newContact is replaced by the modified contact so the later tests use the response's id.
        newContact = ccr.getCn();
        Assert.assertNotNull(newContact);
        Assert.assertEquals(oldId, newContact.getId());

        biz.evvimex.zimbraconnector.zimbraMail.GetContactsResponse gcr = zi.user_getContactById(newContact.getId());
        Assert.assertNotNull(gcr);
        Assert.assertEquals(FIRST_NAME_2, getAttributeValue(KEY_FIRST_NAME, gcr.getCn().get(0).getA()));
        Assert.assertEquals(LAST_NAME, getAttributeValue(KEY_LAST_NAME, gcr.getCn().get(0).getA()));
        Assert.assertEquals(EMAIL, getAttributeValue(KEY_EMAIL, gcr.getCn().get(0).getA()));
    }

    @Test
    public void t45_moveContact() {
        Log.debug(LOGTAG, "called: t45_moveContact()");
        tu.zimbraLogin(user1);
        
        // Moves the contact from the subfolder to /Contacts; the check reads its folder id back
        // through getL.
        ContactActionResponse car = zi.user_moveContacts(newContact.getId(), mainContactsFolder.getId());
        Assert.assertNotNull(car);
        
        biz.evvimex.zimbraconnector.zimbraMail.GetContactsResponse gcr = zi.user_getContactById(newContact.getId());
        Assert.assertNotNull(gcr);
        Assert.assertEquals(mainContactsFolder.getId(), gcr.getCn().get(0).getL());
    }

    @Test
    public void t50_deleteContact() {
        Log.debug(LOGTAG, "called: t50_deleteContact()");
        tu.zimbraLogin(user1);
        
        // After deletion, a lookup by the same id is expected to return null.
        ContactActionResponse car = zi.user_deleteContacts(newContact.getId());
        Assert.assertNotNull(car);
        
        biz.evvimex.zimbraconnector.zimbraMail.GetContactsResponse gcr = zi.user_getContactById(newContact.getId());
        Assert.assertNull(gcr);
    }

    private ModifyContactAttr newModifyContactAttr(String key, String value) {
        ModifyContactAttr a = new ModifyContactAttr();
        a.setN(key);
        a.setValue(value);
        return a;
    }

    /**
     * Returns the value of the first attribute named `key`, or null when there is none.
     */
    private String getAttributeValue(String key, List<ContactAttr> attributes) {
        ContactAttr a = getAttribute(key, attributes);
        if (a != null)
            return a.getValue();
        return null;
    }

    /**
     * Linear scan that returns the first match. Calling equals on `key` tolerates attributes with
     * a null name, but `key` itself must not be null.
     */
    private ContactAttr getAttribute(String key, List<ContactAttr> attributes) {
        for (ContactAttr a : attributes)
            if (key.equals(a.getN()))
                return a;
        return null;
    }

    @Test
    public void t99_tearDown() {
        Log.debug(LOGTAG, "called: t99_tearDown()");
        // Deleting the accounts created in t20 needs the root user's session.
        tu.zimbraLogin(data.UserAccounts().RootUser());
        tu.deleteCreatedAccounts();
    }

    /**
     * private helper methods
     */

    private int readAndCheckContacts(Folder f) {
        // Depth-first walk: each folder's REST listing is checked against allContacts, then the
        // subfolder counts are added.
        int nrOfContacts = 0;

        GetContactsResponse response = doGet(BASE_PATH + "/" + f.id, sessionId, null, GetContactsResponse.class);

        Assert.assertTrue(response.Success);

        for (Contact c : response.contacts) {
            nrOfContacts++;
            boolean found = false;
            for (Contact c2 : allContacts) {
                // Matches by id only, scanning allContacts once for each listed contact.
                if (c.id.equals(c2.id)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                Assert.fail("contact " + c.id + " (" + c.displayName + ") not found in saved contacts");
        }

        // The returned count covers the whole subtree, so the root call gives the total across all
        // folders.
        for (Folder f2 : f.subfolders) {
            nrOfContacts += readAndCheckContacts(f2);
        }

        return nrOfContacts;
    }

    /**
     * Indentation grows by two spaces per level, so the log shows the tree's nesting.
     */
    private void printFolders(Folder f, int indent) {
        Log.debug(LOGTAG, StringUtils.repeat(" ", indent) + f.name + " --- [id:" + f.id + ", parentId:" + f.parentId + ", type:" + f.type.name() + ", path:"
                + f.path + "]");
        for (Folder subf : f.subfolders) {
            printFolders(subf, indent + 2);
        }
    }

    private static void scanFolders(biz.evvimex.zimbraconnector.zimbraMail.Folder f, int indent) {
        Log.debug(LOGTAG, StringUtils.repeat(" ", indent) + f.getName() + " --- [id:" + f.getId() + ", parent:" + f.getL() + ", view:" + f.getView() + ", path:"
                + f.getAbsFolderPath() + ", " + "flags: " + f.getF() + ", uid:" + f.getUuid() + "]");
        // The checks run in this order: a folder at /Trash is not tested further, the subfolder is
        // matched by name anywhere in the tree, and /Contacts is matched by path. If several
        // folders match, the last one visited wins.
        if ("/Trash".equals(f.getAbsFolderPath()))
            trashFolder = f;
        else if (SUBFOLDER_NAME.equals(f.getName()))
            newSubFolder = f;
        else if ("/Contacts".equals(f.getAbsFolderPath()))
            mainContactsFolder = f;
        // Recurses into every child the folder reports, whatever its kind.
        for (biz.evvimex.zimbraconnector.zimbraMail.Folder subf : f.getFolderOrLinkOrSearch()) {
            scanFolders(subf, indent + 2);
        }
    }

}
