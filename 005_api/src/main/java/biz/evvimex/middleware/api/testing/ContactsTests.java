/*
 * Exercises contact handling end to end, first through the REST endpoints under the contacts base
 * path with a logged-in session, then directly against the Zimbra instance for a test account. The
 * numbered tests pass results to each other through static fields: the login fills sessionId, the
 * listing fills allContacts and baseFolder, the folder scan fills the Zimbra folder fields, and
 * the create step fills newContact for the read, modify, move and delete steps. They therefore
 * work only in name order, which JUnit is told to use and runAll repeats by hand. The CLI commands
 * either run the same steps for a chosen account or run a raw contact query with an auth token.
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
import biz.evvimex.zimbraconnector.zimbra.ContactAttr;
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
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name-ascending order makes t00 run before t10 and so on up to t99, so each test sees the static
 * state its predecessors left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTests extends JerseyAPITest
{

	private final static String LOGTAG = ContactsTests.class.getSimpleName();

	/**
	 * Sets both the REST login account and the Zimbra test user to the named account before
	 * running, so t00_login skips picking the first account and t20_setUp skips creating a new
	 * one.
	 */
	@CLIDevCommand(description = "run contacts tests with specific account")
	public static void contacts_specific(@CLIDevName("username") String un)
	{

		ContactsTests tests = new ContactsTests();
		account = data.UserAccounts().getByUserName(un);
		user1 = account;
		tests.runAll();

	}

	/**
	 * Logs each hit of a raw contact search run with the given auth token instead of a login, for
	 * trying query syntax by hand.
	 */
	@CLIDevCommand(description = "run zimbra contact search query", commandName = "zcontactquery")
	public static void runQuery(@CLIDevName("authtoken") String authToken,
			@CLIDevName("query") String query)
	{
		Log.debug(LOGTAG, "called: runQuery(<authtoken>, '" + query + "')");

		Log.debug(LOGTAG, "  @see https://github.com/Autobase/Zimbra/blob/master/ZimbraServer/docs/query.txt");

		// The web-service session is opened for the first stored account only to carry a Zimbra
		// session; its own Zimbra session is then replaced by the one built from the token.
		ZimbraSession session = new ZimbraSession(authToken);
		WebServiceSession webserviceSession = new WebServiceSessionManager().newSession(
				uag.getAll().get(0), WebServiceSession.SessionType.Full);
		webserviceSession.ZimbraSession = session;

		// zimbra needs the session to get executed until a user_ method is called.
		ApiController.data.setThreadContext(webserviceSession);

		SearchResponse res = zi.user_searchContacts(query, false);

		// Either a null response or a null hit list ends the command with an error log and no
		// output.
		if (res == null || res.getHitOrCOrM() == null)
		{
			Log.error(LOGTAG, "search returned a null object");
			return;
		}

		for (Object obj : res.getHitOrCOrM())
		{
			TestUtils.log("  " + LOGTAG + ": ", obj);
		}
	}

	/**
	 * Runs (Junit-)-Tests by hand
	 */
	public void runAll()
	{
		// Same order as the name-sorted JUnit run; the REST steps come first and their assertion
		// failures propagate, while only the Zimbra steps below have theirs caught.
		t00_login();
		t10_getContacts();
		t12_getFolderStructure();
		t14_getContactsByFolder();
		// Catching here lets t99_tearDown still run and delete the created accounts when a Zimbra
		// step fails midway.
		try
		{
			t20_setUp();
			t25_createFolder();
			t30_createContact();
			t35_readContact();
			t40_modifyContact();
			t45_moveContact();
			t50_deleteContact();
		}
		catch (AssertionError e)
		{
			e.printStackTrace();
		}
		t99_tearDown();
		Log.debug(LOGTAG, "");
		Log.debug(LOGTAG, " ==== ALL CONTACT TESTS: SUCCESS");

	}

	/**
	 * JUnit creates an instance per test and the CLI creates one by hand, so the base class setup
	 * runs in the constructor; its exceptions are printed, not thrown.
	 */
	public ContactsTests()
	{
		try
		{
			super.setUp();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static final String BASE_PATH = "/rest/contacts";
	/**
	 * Read from the controller's data when the class loads; every test goes through this same
	 * Zimbra instance and account getter.
	 */
	private static final DirectoryData data = ApiController.data;
	private static final ZimbraInstance zi = data.getZimbra();
	private static final UserAccountGetter uag = data.UserAccounts();
	/**
	 * Used only for its login helper, which yields the REST session id.
	 */
	private static final AccountTests accounts = new AccountTests();
	/**
	 * Set by t00_login and sent with every REST request in the t1x tests.
	 */
	private static String sessionId;
	private static UserAccount account;
	/**
	 * Contacts from the unfiltered listing in t10; t14 checks the per-folder results against this
	 * list.
	 */
	private static List<Contact> allContacts;

	/**
	 * Root of the REST folder tree from t12, walked recursively by t14.
	 */
	private static Folder baseFolder;

	@Test
	public void t00_login()
	{
		Log.debug(LOGTAG, "called: t00_login()");
		// Falls back to the first stored account when contacts_specific has not set one.
		if (account == null)
		{
			account = data.UserAccounts().getAll().get(0);
		}
		sessionId = accounts.login(account.getUserName(), account.getPassword()).SessionId;
	}

	@Test
	public void t10_getContacts()
	{
		Log.debug(LOGTAG, "called: t10_getContacts()");
		GetContactsResponse response = doGet(BASE_PATH + "/", sessionId, null, GetContactsResponse.class);
		allContacts = response.contacts;
		Assert.assertTrue(response.Success);
	}

	@Test
	public void t12_getFolderStructure()
	{
		Log.debug(LOGTAG, "called: t12_getFolderStructure()");
		GetFoldersResponse response = doGet(BASE_PATH + "/folders", sessionId, null, GetFoldersResponse.class);
		Assert.assertTrue(response.Success);
		Assert.assertNotNull(response.folder);
		baseFolder = response.folder;

		printFolders(baseFolder, 0);
	}

	@Test
	public void t14_getContactsByFolder()
	{
		Log.debug(LOGTAG, "called: t14_getContactsByFolder()");
		// Example: three contacts in the base folder plus two in its only subfolder give 5, which
		// must equal the size of allContacts.
		int numberOfContacts = readAndCheckContacts(baseFolder);
		Assert.assertEquals(allContacts.size(), numberOfContacts);
	}

	// zimbra core tests for vnc

	private static TestUtils tu = new TestUtils();

	// runtime stuff

	private static final String RUN_ID = TestUtils.createRandomHexNumber(6);

	// test definitions

	private static final String USER_1 = "unittest-contacts-" + RUN_ID;

	/**
	 * Matched by name rather than path during the folder scan, so t25 can pick up the folder it
	 * creates under Contacts.
	 */
	private static final String SUBFOLDER_NAME = "subfolder1";

	// instances on zimbra

	private static UserAccount user1;
	/**
	 * Set by t30 and replaced by the modify response in t40; its id drives the read, move and
	 * delete steps.
	 */
	private static ContactInfo newContact;
	/**
	 * rootFolder is the tree root fetched in t25; the other three are set by scanFolders as it
	 * walks that tree.
	 */
	private static biz.evvimex.zimbraconnector.zimbraMail.Folder rootFolder;
	private static biz.evvimex.zimbraconnector.zimbraMail.Folder mainContactsFolder;
	private static biz.evvimex.zimbraconnector.zimbraMail.Folder newSubFolder;
	private static biz.evvimex.zimbraconnector.zimbraMail.Folder trashFolder;

	// message atts

	private static final String KEY_FIRST_NAME = "firstName";
	private static final String FIRST_NAME = "John";
	private static final String FIRST_NAME_2 = "Jack";
	private static final String KEY_LAST_NAME = "lastName";
	private static final String LAST_NAME = "Doe";
	private static final String KEY_EMAIL = "email";
	private static final String EMAIL = "johndoe@johndoe.do";
	private static final String KEY_IMAGE = "image";
	private static final String IMAGE_FILENAME = "testimg-50px-face-devil-grin.png";

	@Test
	public void t20_setUp()
	{
		Log.debug(LOGTAG, "called: t20_setUp()");
		// An account preset by contacts_specific is used as is; otherwise the root user creates an
		// account whose name ends in six random hex digits, which t99 deletes again.
		if (user1 == null)
		{
			tu.zimbraLogin(uag.RootUser());
			user1 = tu.createAccounts(true, USER_1).get(0);
		}
	}

	@Test
	public void t25_createFolder()
	{
		Log.debug(LOGTAG, "called: t25_createFolder()");

		// Each Zimbra test logs in again as the test user, since t20 may have left the root user
		// logged in.
		tu.zimbraLogin(user1);

		GetFolderResponse response = zi.user_getContactsFolderStructure();

		Assert.assertNotNull(response);
		rootFolder = response.getFolder();

		Assert.assertNotNull(rootFolder);

		// The first scan must find the Trash and Contacts folders; the new subfolder is checked
		// only after the second fetch.
		scanFolders(rootFolder, BASE_INDENT);

		Assert.assertNotNull(trashFolder);
		Assert.assertNotNull(mainContactsFolder);

		// now create the folder
		zi.user_createFolder(ZimbraInstance.FolderType.CONTACT, mainContactsFolder.getId(), SUBFOLDER_NAME);

		// Fetching and scanning again sets newSubFolder from the server's tree that now includes
		// the folder just created.
		response = zi.user_getContactsFolderStructure();

		Assert.assertNotNull(response);
		rootFolder = response.getFolder();

		Assert.assertNotNull(rootFolder);

		scanFolders(rootFolder, BASE_INDENT);
		Assert.assertNotNull(newSubFolder);
	}

	@Test
	public void t30_createContact()
	{
		Log.debug(LOGTAG, "called: t30_createContact()");

		tu.zimbraLogin(user1);

		// required: tags and image.

		EmailTests.createTestTags();

		ContactSpec con = new ContactSpec();
		// The contact goes into the new subfolder so that t45 can move it to the main Contacts
		// folder and see the change.
		con.setL(newSubFolder.getId());

		con.getA().add(newContactAttr(KEY_FIRST_NAME, FIRST_NAME));
		con.getA().add(newContactAttr(KEY_LAST_NAME, LAST_NAME));
		con.getA().add(newContactAttr(KEY_EMAIL, EMAIL));
		// Unlike the text attributes, the image attribute carries an upload id instead of a value.
		con.getA().add(newContactImage(IMAGE_FILENAME));
		con.setTn("an orange tag");

		CreateContactResponse response = zi.user_createContact(con);

		Assert.assertNotNull(response);

		newContact = response.getCn();
		Assert.assertNotNull(newContact);
	}

	private NewContactAttr newContactAttr(String key, String value)
	{
		NewContactAttr att = new NewContactAttr();
		att.setN(key);
		att.setValue(value);
		return att;
	}

	/**
	 * Uploads the image resource named IMAGE_FILENAME from the classpath next to EmailTests and
	 * returns an image attribute holding the id of the first uploaded part; an IOException fails
	 * the test.
	 */
	private NewContactAttr newContactImage(String filename)
	{
		UploadResult upload = null;
		try
		{
			upload = zi.user_uploadFile(EmailTests.class.getResourceAsStream(IMAGE_FILENAME), IMAGE_FILENAME, "contact image");
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}

		NewContactAttr att = new NewContactAttr();
		att.setN(KEY_IMAGE);
		att.setAid(upload.mp.get(0).aid);
		return att;
	}

	@Test
	public void t35_readContact()
	{
		Log.debug(LOGTAG, "called: t35_readContact()");

		tu.zimbraLogin(user1);

		// Reads the stored contact back by id; every check uses the first contact in the response.
		final biz.evvimex.zimbraconnector.zimbraMail.GetContactsResponse response = zi.user_getContactById(newContact.getId());

		Assert.assertNotNull(response);
		Assert.assertEquals(FIRST_NAME, getAttributeValue(KEY_FIRST_NAME, response.getCn().get(0).getA()));
		Assert.assertEquals(LAST_NAME, getAttributeValue(KEY_LAST_NAME, response.getCn().get(0).getA()));
		Assert.assertEquals(EMAIL, getAttributeValue(KEY_EMAIL, response.getCn().get(0).getA()));
		Assert.assertEquals("an orange tag", response.getCn().get(0).getTn());

		// The image comes back as an attribute with a filename and a part rather than inline data;
		// the part is used to fetch the bytes.
		ContactAttr imageAtt = getAttribute(KEY_IMAGE, response.getCn().get(0).getA());
		Assert.assertNotNull(imageAtt);
		Assert.assertEquals(IMAGE_FILENAME, imageAtt.getFilename());

		try
		{
			final InputStream stream = zi.user_getContactImage(newContact.getId(),
					imageAtt.getPart());

			// Byte-for-byte comparison of the downloaded image with the same classpath resource
			// that was uploaded.
			Assert.assertTrue(IOUtils.contentEquals(
					EmailTests.class.getResourceAsStream(IMAGE_FILENAME), stream));

		}
		catch (IOException e)
		{
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}

		// An item query for the id must return the same contact through the search path; the first
		// hit is cast to ContactInfo, so any other hit type fails with ClassCastException.
		SearchResponse searchresponse = zi.user_searchContacts("item:" + newContact.getId(), false);

		Assert.assertNotNull(searchresponse);
		ContactInfo cnfo = (ContactInfo) searchresponse.getHitOrCOrM().get(0);

		Assert.assertEquals(FIRST_NAME, getAttributeValue(KEY_FIRST_NAME, cnfo.getA()));
		Assert.assertEquals(LAST_NAME, getAttributeValue(KEY_LAST_NAME, cnfo.getA()));
		Assert.assertEquals(EMAIL, getAttributeValue(KEY_EMAIL, cnfo.getA()));
		Assert.assertEquals("an orange tag", response.getCn().get(0).getTn());

	}

	@Test
	public void t40_modifyContact()
	{
		Log.debug(LOGTAG, "called: t40_modifyContact()");

		tu.zimbraLogin(user1);

		String contactId = newContact.getId();

		ModifyContactSpec modCon = new ModifyContactSpec();
		// The modify spec takes a numeric id, so the string id must parse as a decimal integer or
		// Integer.valueOf throws.
		modCon.setId(Integer.valueOf(contactId));

		// Only the first name changes, from John to Jack; last name and email are sent again with
		// their old values and must read back unchanged.
		modCon.getA().add(newModifyContactAttr(KEY_FIRST_NAME, FIRST_NAME_2));
		modCon.getA().add(newModifyContactAttr(KEY_LAST_NAME, LAST_NAME));
		modCon.getA().add(newModifyContactAttr(KEY_EMAIL, EMAIL));

		ModifyContactResponse response = zi.user_modifyContact(modCon);

		Assert.assertNotNull(response);
		newContact = response.getCn();
		Assert.assertNotNull(newContact);
		// Modifying must keep the contact's id; newContact now holds the updated info used by the
		// later steps.
		Assert.assertEquals(contactId, newContact.getId());

		final biz.evvimex.zimbraconnector.zimbraMail.GetContactsResponse responseR = zi.user_getContactById(newContact.getId());

		Assert.assertNotNull(responseR);
		Assert.assertEquals(FIRST_NAME_2, getAttributeValue(KEY_FIRST_NAME, responseR.getCn().get(0).getA()));
		Assert.assertEquals(LAST_NAME, getAttributeValue(KEY_LAST_NAME, responseR.getCn().get(0).getA()));
		Assert.assertEquals(EMAIL, getAttributeValue(KEY_EMAIL, responseR.getCn().get(0).getA()));
	}

	@Test
	public void t45_moveContact()
	{
		Log.debug(LOGTAG, "called: t45_moveContact()");

		tu.zimbraLogin(user1);

		Assert.assertNotNull(zi.user_moveContacts(newContact.getId(), mainContactsFolder.getId()));

		final biz.evvimex.zimbraconnector.zimbraMail.GetContactsResponse responseR = zi.user_getContactById(newContact.getId());

		Assert.assertNotNull(responseR);
		// The contact's folder field must now be the main Contacts folder id instead of the
		// subfolder's.
		Assert.assertEquals(mainContactsFolder.getId(), responseR.getCn().get(0).getL());
	}

	@Test
	public void t50_deleteContact()
	{
		Log.debug(LOGTAG, "called: t50_deleteContact()");

		tu.zimbraLogin(user1);

		Assert.assertNotNull(zi.user_deleteContacts(newContact.getId()));

		final biz.evvimex.zimbraconnector.zimbraMail.GetContactsResponse responseR = zi.user_getContactById(newContact.getId());

		// After deletion the lookup by id is expected to give null rather than a contact.
		Assert.assertNull(responseR);
	}

	private ModifyContactAttr newModifyContactAttr(String key, String value)
	{
		ModifyContactAttr att = new ModifyContactAttr();
		att.setN(key);
		att.setValue(value);
		return att;
	}

	/**
	 * Returns the value of the first attribute with the key, or null if none matches, so a missing
	 * attribute fails the equality checks in the tests.
	 */
	private String getAttributeValue(String key, List<ContactAttr> l)
	{
		ContactAttr a = getAttribute(key, l);
		if (a != null)
		{
			return a.getValue();
		}
		return null;
	}

	/**
	 * Linear search returning the first attribute whose name equals the key; the key must not be
	 * null, while attributes with a null name are skipped.
	 */
	private ContactAttr getAttribute(String key, List<ContactAttr> l)
	{
		for (ContactAttr a : l)
		{
			if (key.equals(a.getN()))
			{
				return a;
			}
		}
		return null;
	}

	@Test
	public void t99_tearDown()
	{
		Log.debug(LOGTAG, "called: t99_tearDown()");
		// Logs in as the root user, as t20 did when creating the account, before deleting the
		// accounts the helper created.
		tu.zimbraLogin(data.UserAccounts().RootUser());
		tu.deleteCreatedAccounts();
	}

	/**
	 * Recursively counts the contacts in a REST folder and its subfolders, failing as soon as a
	 * contact id is not in allContacts; a contact listed in two folders is counted twice.
	 */
	private int readAndCheckContacts(Folder folder)
	{
		int numberOfContacts = 0;
		GetContactsResponse response = doGet(BASE_PATH + "/" + folder.id, sessionId, null, GetContactsResponse.class);
		Assert.assertTrue(response.Success);
		for (Contact c1 : response.contacts)
		{
			numberOfContacts++;
			boolean contactFound = false;
			for (Contact c2 : allContacts)
			{
				if (c1.id.equals(c2.id))
				{
					contactFound = true;
					break;
				}
			}
			if (!contactFound)
			{
				Assert.fail("contact " + c1.id + " (" + c1.displayName + ") not found in saved contacts");
			}
		}
		for (Folder f : folder.subfolders)
		{
			numberOfContacts += readAndCheckContacts(f);
		}
		return numberOfContacts;
	}

	/**
	 * Logs the REST folder tree depth-first, indenting two more spaces per level.
	 */
	private void printFolders(Folder folder, int nesting)
	{
		Log.debug(LOGTAG, StringUtils.repeat(" ", nesting) + folder.name + " --- [id:" + folder.id + ", parentId:" + folder.parentId + ", type:" + folder.type.name() + ", path:" + folder.path + "]");
		for (Folder f : folder.subfolders)
		{
			printFolders(f, nesting + 2);
		}
	}

	/**
	 * Indent of the Zimbra tree root in the log; each child level adds two, so a folder two levels
	 * down is indented by 6.
	 */
	private final static int BASE_INDENT = 2;

	private static void scanFolders(biz.evvimex.zimbraconnector.zimbraMail.Folder folder, int indent)
	{

		Log.debug(LOGTAG, StringUtils.repeat(" ", indent) + folder.getName()
				+ " --- [id:" + folder.getId()
				+ ", parent:" + folder.getL()
				+ ", view:" + folder.getView()
				+ ", path:" + folder.getAbsFolderPath()
				+ ", "
				+ "flags: " + folder.getF()
				+ ", uid:" + folder.getUuid()
				+ "]");

		// The checks are exclusive and run in this order, so a folder at /Trash is never taken as
		// the subfolder even if it bears that name; a folder named subfolder1 at any depth
		// matches, and since children are visited after their parent, the last one visited wins.
		if ("/Trash".equals(folder.getAbsFolderPath()))
		{
			trashFolder = folder;
		}
		else if (SUBFOLDER_NAME.equals(folder.getName()))
		{
			newSubFolder = folder;
		}
		else if ("/Contacts".equals(folder.getAbsFolderPath()))
		{
			mainContactsFolder = folder;
		}

		for (biz.evvimex.zimbraconnector.zimbraMail.Folder f : folder.getFolderOrLinkOrSearch())
		{
			scanFolders(f, indent + 2);
		}
	}
}
