/*
 * Integration tests that drive an AXF item tree against a live Zimbra mailbox, creating, renaming,
 * moving, trashing, deleting and searching contact folders and contacts through JSON-bodied MODIFY
 * and READ requests. Setup logs in as the root user, creates a throwaway account whose name
 * carries a random run suffix, then logs in as that account. The static fields root, contacts,
 * trash and emailedContacts are filled by findSpecialFolders at the start of t01, and every later
 * test reads them, so the tests only work in name order. Each test creates its own folders or
 * contacts, checks them by path lookup, and removes them again; teardown deletes the created
 * accounts.
 */
package biz.evvimex.middleware.api.testing;

import static biz.evvimex.middleware.core.axf.AXFRequest.Operation.MODIFY;
import static biz.evvimex.middleware.core.axf.AXFRequest.Operation.READ;
import static biz.evvimex.middleware.core.axf.AXFTypeInfo.Contact;
import static biz.evvimex.middleware.core.axf.AXFTypeInfo.ContactFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.evvimex.middleware.api.controller.ApiController;
import biz.evvimex.middleware.commons.annotations.CLIDevCommand;
import biz.evvimex.middleware.core.axf.AXFPath;
import biz.evvimex.middleware.core.axf.AXFPathPointer;
import biz.evvimex.middleware.core.axf.AXFRequest;
import biz.evvimex.middleware.core.axf.AXFTree;
import biz.evvimex.middleware.core.axf.AXFTypeInfo;
import biz.evvimex.middleware.core.axf.SearchParameters;
import biz.evvimex.middleware.core.axf.SearchResult;
import biz.evvimex.middleware.core.axf.items.AXFTreeRoot;
import biz.evvimex.middleware.core.axf.items.Item;
import biz.evvimex.middleware.core.axf.items.contacts.zimbra.ZimbraContact;
import biz.evvimex.middleware.core.axf.items.contacts.zimbra.ZimbraContactFolder;
import biz.evvimex.middleware.core.axf.items.messages.zimbra.ZimbraMailFolder;
import biz.evvimex.middleware.core.axf.items.messages.zimbra.ZimbraRootFolder;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.getters.UserAccountGetter;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.zimbraconnector.zimbraMail.CreateTagResponse;
import biz.evvimex.zimbraconnector.zimbraMail.TagInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name-ascending order makes JUnit run t00 first, t01 (which fills the special-folder fields)
 * before the other tests, and t99 last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AXFTreeContactTests {
	private static final String LOGTAG = AXFTreeContactTests.class.getSimpleName();
	/**
	 * Shared helper that holds the Zimbra login and the accounts it created, which teardown later
	 * deletes.
	 */
	private static TestUtils tu = new TestUtils();

	/**
	 * Drawn once per class load and appended to every created name, so names from separate runs
	 * differ.
	 */
	private static final String RUN_ID = TestUtils.createRandomHexNumber(6);
	private static final String USER_TEMP = "temp-user-" + RUN_ID;
	/**
	 * These folder names are reused by t01, t02 and t04; this works because t01 and t02 remove
	 * their folders before the next test creates folders with the same names.
	 */
	private static final String SUBFOLDER_1_NAME = "subfolder1-" + RUN_ID;
	private static final String SUBFOLDER_2_NAME = "subfolder2-" + RUN_ID;
	private static final String SUBFOLDER_2_NEW_NAME = "subfolder2-renamed-" + RUN_ID;
	/**
	 * Fixed name; getZimbraContact creates a tag with this name on each call, and the tests delete
	 * it again through user_deleteTag.
	 */
	private static final String TAG_NAME = "ContactTag";
	/**
	 * Tag created by the latest getZimbraContact call; tests read its id to delete it, and
	 * getZimbraSecondContact reads its name, so that helper must be called after getZimbraContact.
	 */
	private static TagInfo tag;
	private static final DirectoryData data = ApiController.data;
	private static final UserAccountGetter uag = data.UserAccounts();
	/**
	 * Direct Zimbra access, used here only for tag creation and deletion outside the tree.
	 */
	private static final ZimbraInstance zi = data.getZimbra();

	private static UserAccount tempUser;
	/**
	 * The tree name matches the first segment of ZIMBRA_ROOT_FOLDER_PATH.
	 */
	private static AXFTree tree = new AXFTree("axf-test");
	/**
	 * Every path lookup in the tests starts from this root container.
	 */
	private static AXFTreeRoot treeroot = tree.RootContainer;

	/**
	 * Child paths append node names, not display names, e.g. ZIMBRA_ROOT_FOLDER_PATH + "/" +
	 * f1uuid for a folder directly under the root.
	 */
	private static String ZIMBRA_ROOT_FOLDER_PATH = "/axf-test/contacts";

	/**
	 * These four references are null until findSpecialFolders runs; trash and emailedContacts are
	 * mail-folder types, as the instanceof checks require.
	 */
	private static ZimbraRootFolder root;
	private static ZimbraContactFolder contacts;
	private static ZimbraMailFolder emailedContacts;
	private static ZimbraMailFolder trash;

	@CLIDevCommand(description = "run all AXF Contact test")
	public static void aXFContact_test() {

		Log.debug(LOGTAG, "called: aXFContact_test()");

		// runAll is an instance method, but all test state is static, so this instance shares
		// state with any other.
		AXFTreeContactTests t = new AXFTreeContactTests();
		t.runAll();

	}

	/**
	 * Calls the steps in the same order JUnit uses, since later steps depend on state set by
	 * earlier ones.
	 */
	public void runAll() {

		try {

			t00_setUp();
			t01_trash_contact_FolderTests();
			t02_emailedContacts_FolderTests();
			t03_createContact();
			t04_moveContact();
			t05_modifyContact();
			t06_getItemByPath();
			t07_getFieldValue();
			t08_searchChild();
		}

		catch (AssertionError e) {
			// The trace is printed and the error rethrown so the caller still sees the failure;
			// the finally block runs teardown whether or not an error occurred.
			e.printStackTrace();
			throw e;
		} finally {

			t99_tearDown();
		}
		t99_tearDown();
		Log.debug(LOGTAG, "");
		Log.debug(LOGTAG, " ==== ALL CONTACT AXF TESTS: SUCCESS");
	}

	/**
	 * Accounts are created while logged in as the root user; only afterwards does the login switch
	 * to the new account for the remaining steps.
	 */
	@Test
	public void t00_setUp() {
		Log.debug(LOGTAG, "called: t00_setUp()");

		// try to create one user:
		tu.zimbraLogin(uag.RootUser());
		// Only the first returned account is used.
		List<UserAccount> uas = tu.createAccounts(true, USER_TEMP);
		tempUser = uas.get(0);
		tu.zimbraLogin(tempUser);

	}

	@Test
	public void t01_trash_contact_FolderTests() {
		Log.debug(LOGTAG, "called: t01_trash_contact_FolderTests()");

		// Must run before anything below, because root, contacts and trash are read from the
		// static fields it sets.
		findSpecialFolders();
		// create sub folder
		Log.debug(LOGTAG, "  create subfolder in root");
		// The JSON body uses unquoted keys; _type selects the kind of child to create and name
		// sets its display name.
		AXFRequest rp = new AXFRequest("", MODIFY, IOUtils.toInputStream(
				"{_type:\"" + ContactFolder.TypeName + "\",name:\"" + SUBFOLDER_1_NAME + "\"}"));
		ZimbraContactFolder zimbraContactFolder1 = (ZimbraContactFolder) root.createDirectChild(rp);
		assertNotNull(zimbraContactFolder1);
		// The node name, not the display name, identifies the folder in every later path.
		String f1uuid = zimbraContactFolder1.getNodeName();

		// Confirms that the new folder can be found through the tree straight after creation.
		Item tmp = treeroot.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + f1uuid)));
		assertNotNull(tmp);

		// create sub folder under Contact
		Log.debug(LOGTAG, "  create subfolder in Contacts");
		rp = new AXFRequest("", MODIFY, IOUtils.toInputStream(
				"{_type:\"" + ContactFolder.TypeName + "\",name:\"" + SUBFOLDER_2_NAME + "\"}"));
		ZimbraContactFolder zimbraContactFolder2 = (ZimbraContactFolder) contacts.createDirectChild(rp);
		assertNotNull(zimbraContactFolder2);
		String f2uuid = zimbraContactFolder2.getNodeName();

		// find the items by path
		Log.debug(LOGTAG, "  find created subfolder under the root");
		zimbraContactFolder1 = (ZimbraContactFolder) treeroot
				.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + f1uuid)));
		assertNotNull(zimbraContactFolder1);
		zimbraContactFolder2 = (ZimbraContactFolder) treeroot.getItemByPath(
				new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + contacts.getNodeName() + "/" + f2uuid)));
		assertNotNull(zimbraContactFolder2);

		// rename sub folder
		Log.debug(LOGTAG, "  Renaming sub folder");
		// A body holding only name renames the folder in place.
		rp = new AXFRequest("", MODIFY, IOUtils.toInputStream("{name:\"" + SUBFOLDER_2_NEW_NAME + "\"}"));
		zimbraContactFolder2.modify(rp);

		// check rename
		Log.debug(LOGTAG, "  Checking whether folder has been renamed");
		// The lookup uses the same node name as before the rename, so the test expects the rename
		// to change the name field but not the node name.
		zimbraContactFolder2 = (ZimbraContactFolder) treeroot.getItemByPath(
				new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + contacts.getNodeName() + "/" + f2uuid)));
		assertNotNull(zimbraContactFolder2);
		assertEquals(SUBFOLDER_2_NEW_NAME, zimbraContactFolder2.getFieldValue("name"));

		// move sub folder
		Log.debug(LOGTAG, "  Moving sub folder 2 into sub folder 1");
		// parent_node_name moves the folder, so its expected path changes from contacts/f2uuid to
		// f1uuid/f2uuid.
		rp = new AXFRequest("", MODIFY, IOUtils.toInputStream("{parent_node_name:\"" + f1uuid + "\"}"));
		zimbraContactFolder2.modify(rp);

		// check move
		Log.debug(LOGTAG, "  Checking whether folder moved");
		zimbraContactFolder2 = (ZimbraContactFolder) treeroot
				.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + f1uuid + "/" + f2uuid)));
		assertNotNull(zimbraContactFolder2);
		assertEquals(SUBFOLDER_2_NEW_NAME, zimbraContactFolder2.getFieldValue("name"));

		// trash sub folders
		Log.debug(LOGTAG, "  Trash sub folders");
		// Folder 2 now sits inside folder 1, yet each is trashed separately and both calls are
		// expected to return true.
		assertTrue(zimbraContactFolder1.trash());
		assertTrue(zimbraContactFolder2.trash());

		Log.debug(LOGTAG, "  check deleted");
		zimbraContactFolder1 = (ZimbraContactFolder) treeroot
				.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + f1uuid)));
		// Lookups on paths that no longer exist are expected to return null rather than throw.
		assertNull(zimbraContactFolder1);
		zimbraContactFolder2 = (ZimbraContactFolder) treeroot.getItemByPath(
				new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + contacts.getNodeName() + "/" + f2uuid)));
		assertNull(zimbraContactFolder2);

		// try to remove root
		Log.debug(LOGTAG, "  Trying to delete root folder");
		try {
			// Deleting the root must throw UnsupportedOperationException; fail() throws an
			// AssertionError, which the catch below does not absorb, if delete returns normally.
			root.delete();
			fail();
		} catch (UnsupportedOperationException e) {
		}

		// find deleted sub folders
		Log.debug(LOGTAG, "  Find folders in trash which are deleted");
		// The test expects both trashed folders as direct children of trash by node name, even
		// though folder 2 was inside folder 1 when trashed.
		zimbraContactFolder1 = (ZimbraContactFolder) treeroot.getItemByPath(
				new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + trash.getNodeName() + "/" + f1uuid)));
		assertNotNull(zimbraContactFolder1);
		zimbraContactFolder2 = (ZimbraContactFolder) treeroot.getItemByPath(
				new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + trash.getNodeName() + "/" + f2uuid)));
		assertNotNull(zimbraContactFolder2);

		// delete sub folders from trash which are deleted
		Log.debug(LOGTAG, "  Delete folders from trash");
		// Deleting from trash is expected to remove the folders fully, which the null lookups
		// below confirm.
		assertTrue(zimbraContactFolder1.delete());
		assertTrue(zimbraContactFolder2.delete());

		// check if sub folders are deleted from trash
		Log.debug(LOGTAG, "  Check if sub folders are deleted from trash");
		zimbraContactFolder1 = (ZimbraContactFolder) treeroot.getItemByPath(
				new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + trash.getNodeName() + "/" + f1uuid)));
		assertNull(zimbraContactFolder1);
		zimbraContactFolder2 = (ZimbraContactFolder) treeroot.getItemByPath(
				new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + trash.getNodeName() + "/" + f2uuid)));
		assertNull(zimbraContactFolder2);

	}

	/**
	 * Same sequence as t01 but with the second folder created under Emailed Contacts; it relies on
	 * root, emailedContacts and trash set by t01 and reuses the folder names t01 removed.
	 */
	@Test
	public void t02_emailedContacts_FolderTests() {
		Log.debug(LOGTAG, "called: t02_emailedContacts_FolderTests()");

		// create sub folder
		Log.debug(LOGTAG, "  Creates subfolder in root");
		AXFRequest rp = new AXFRequest("", MODIFY, IOUtils.toInputStream(
				"{_type:\"" + ContactFolder.TypeName + "\",name:\"" + SUBFOLDER_1_NAME + "\"}"));
		ZimbraContactFolder zimbraContactFolder1 = (ZimbraContactFolder) root.createDirectChild(rp);
		assertNotNull(zimbraContactFolder1);
		String f1uuid = zimbraContactFolder1.getNodeName();

		Item tmp = treeroot.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + f1uuid)));
		assertNotNull(tmp);

		// create sub folder under emailedContacts
		Log.debug(LOGTAG, "  create subfolder in Contacts");
		rp = new AXFRequest("", MODIFY, IOUtils.toInputStream(
				"{_type:\"" + ContactFolder.TypeName + "\",name:\"" + SUBFOLDER_2_NAME + "\"}"));
		// emailedContacts is a mail folder, yet the result is cast to a contact folder because the
		// _type in the body decides the child type.
		ZimbraContactFolder zimbraContactFolder2 = (ZimbraContactFolder) emailedContacts.createDirectChild(rp);
		assertNotNull(zimbraContactFolder2);
		String f2uuid = zimbraContactFolder2.getNodeName();

		// find the items by path
		Log.debug(LOGTAG, "  find created subfolder under the root");
		zimbraContactFolder1 = (ZimbraContactFolder) treeroot
				.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + f1uuid)));
		assertNotNull(zimbraContactFolder1);
		zimbraContactFolder2 = (ZimbraContactFolder) treeroot.getItemByPath(new AXFPathPointer(
				new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + emailedContacts.getNodeName() + "/" + f2uuid)));
		assertNotNull(zimbraContactFolder2);

		// rename sub folder
		Log.debug(LOGTAG, "  Renaming sub folder");
		rp = new AXFRequest("", MODIFY, IOUtils.toInputStream("{name:\"" + SUBFOLDER_2_NEW_NAME + "\"}"));
		zimbraContactFolder2.modify(rp);

		// check rename
		Log.debug(LOGTAG, "  Checking whether folder has been renamed");
		zimbraContactFolder2 = (ZimbraContactFolder) treeroot.getItemByPath(new AXFPathPointer(
				new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + emailedContacts.getNodeName() + "/" + f2uuid)));
		assertNotNull(zimbraContactFolder2);
		assertEquals(SUBFOLDER_2_NEW_NAME, zimbraContactFolder2.getFieldValue("name"));

		// move sub folder
		Log.debug(LOGTAG, "  Moving sub folder 2 into sub folder 1");
		rp = new AXFRequest("", MODIFY, IOUtils.toInputStream("{parent_node_name:\"" + f1uuid + "\"}"));
		zimbraContactFolder2.modify(rp);

		// check move
		Log.debug(LOGTAG, "  Checking whether folder moved");
		zimbraContactFolder2 = (ZimbraContactFolder) treeroot
				.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + f1uuid + "/" + f2uuid)));
		assertNotNull(zimbraContactFolder2);
		assertEquals(SUBFOLDER_2_NEW_NAME, zimbraContactFolder2.getFieldValue("name"));

		// trash sub folders
		Log.debug(LOGTAG, "  Trash sub folders");
		assertTrue(zimbraContactFolder1.trash());
		assertTrue(zimbraContactFolder2.trash());

		Log.debug(LOGTAG, "  check deleted");
		zimbraContactFolder1 = (ZimbraContactFolder) treeroot
				.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + f1uuid)));
		assertNull(zimbraContactFolder1);
		zimbraContactFolder2 = (ZimbraContactFolder) treeroot.getItemByPath(new AXFPathPointer(
				new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + emailedContacts.getNodeName() + "/" + f2uuid)));
		assertNull(zimbraContactFolder2);

		// try to remove root
		Log.debug(LOGTAG, "  Trying to delete root folder");
		try {
			root.delete();
			fail();
		} catch (UnsupportedOperationException e) {
		}

		// find deleted sub folders
		Log.debug(LOGTAG, "  Find folders in trash which are deleted");
		zimbraContactFolder1 = (ZimbraContactFolder) treeroot.getItemByPath(
				new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + trash.getNodeName() + "/" + f1uuid)));
		assertNotNull(zimbraContactFolder1);
		zimbraContactFolder2 = (ZimbraContactFolder) treeroot.getItemByPath(
				new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + trash.getNodeName() + "/" + f2uuid)));
		assertNotNull(zimbraContactFolder2);

		// delete sub folders from trash which are deleted
		Log.debug(LOGTAG, "  Delete folders from trash");
		assertTrue(zimbraContactFolder1.delete());
		assertTrue(zimbraContactFolder2.delete());

		// check if sub folders are deleted from trash
		Log.debug(LOGTAG, "  Check if sub folders are deleted from trash");
		zimbraContactFolder1 = (ZimbraContactFolder) treeroot.getItemByPath(
				new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + trash.getNodeName() + "/" + f1uuid)));
		assertNull(zimbraContactFolder1);
		zimbraContactFolder2 = (ZimbraContactFolder) treeroot.getItemByPath(
				new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + trash.getNodeName() + "/" + f2uuid)));
		assertNull(zimbraContactFolder2);

	}

	@Test
	public void t03_createContact() {
		Log.debug(LOGTAG, "called: t03_createContact()");

		// Creates both a tag and a contact; the tag must be removed at the end of the test.
		ZimbraContact zimbraContact = getZimbraContact();
		assertNotNull(zimbraContact);

		// delete contact
		assertTrue(zimbraContact.trash());

		assertTrue(zimbraContact.delete());
		// Removes the tag getZimbraContact created, so each test starts without a tag of that
		// name.
		assertNotNull(zi.user_deleteTag(tag.getId()));
	}

	@Test
	public void t04_moveContact() {
		Log.debug(LOGTAG, "called: t04_moveContact()");
		// Creates folder 1 again; t01 and t02 removed the earlier folders with this name.
		AXFRequest rp = new AXFRequest("", MODIFY, IOUtils.toInputStream(
				"{_type:\"" + ContactFolder.TypeName + "\",name:\"" + SUBFOLDER_1_NAME + "\"}"));
		ZimbraContactFolder zimbraContactFolder1 = (ZimbraContactFolder) root.createDirectChild(rp);
		assertNotNull(zimbraContactFolder1);

		ZimbraContact zimbraContact = getZimbraContact();
		assertNotNull(zimbraContact);

		// move contact
		rp = new AXFRequest("", MODIFY, IOUtils.toInputStream("{parent_node_name:\""
				+ zimbraContactFolder1.getNodeName() + "\",_operationType:\"" + "move" + "\"}"));
		// parent_node_name together with _operationType "move" relocates the contact into folder
		// 1.
		zimbraContact.modify(rp);

		// The contact is then expected under folder 1, addressed by the folder's and the contact's
		// node names.
		ZimbraContact tmp = (ZimbraContact) treeroot.getItemByPath(
				new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + zimbraContactFolder1.getNodeName() + "/"
						+ zimbraContact.getNodeName())));
		assertNotNull(tmp);

		// Only the folder is deleted here, directly and without trashing; the contact that now
		// sits inside it is not deleted on its own.
		assertTrue(zimbraContactFolder1.delete());
		assertNotNull(zi.user_deleteTag(tag.getId()));
	}

	@Test
	public void t05_modifyContact() {
		Log.debug(LOGTAG, "called: t05_modifyContact()");

		ZimbraContact zimbraContact = getZimbraContact();
		assertNotNull(zimbraContact);

		// rename contact
		AXFRequest rp = new AXFRequest("", MODIFY, IOUtils.toInputStream(
				"{_type:\"" + Contact.TypeName + "\",_operationType:\"" + "modifyField" + "\"" + ",firstName:\""
						+ "Alex1-modifiedFName" + "\"" + ",lastName:\"" + "sample-modifiedLName" + "\"}"));
		boolean isModify = false;
		isModify = zimbraContact.modify(rp);
		assertTrue(isModify);
		// The value is read from the same object modify was called on, so the test expects that
		// object to reflect the change.
		assertEquals(zimbraContact.getFieldValue("firstName"), "Alex1-modifiedFName");
		assertTrue(zimbraContact.delete());
		assertNotNull(zi.user_deleteTag(tag.getId()));

	}

	@Test
	public void t06_getItemByPath() {
		Log.debug(LOGTAG, "called: t06_getItemByPath()");

		ZimbraContact zimbraContact = getZimbraContact();
		assertNotNull(zimbraContact);

		// getItemByPath
		ZimbraContact tmp = (ZimbraContact) treeroot.getItemByPath(new AXFPathPointer(
				new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + contacts.getNodeName() + "/" + zimbraContact.getNodeName())));
		assertNotNull(tmp);

		assertTrue(zimbraContact.delete());
		assertNotNull(zi.user_deleteTag(tag.getId()));
	}

	@Test
	public void t07_getFieldValue() {
		Log.debug(LOGTAG, "called: t07_getFieldValue()");

		ZimbraContact zimbraContact = getZimbraContact();
		assertNotNull(zimbraContact);

		String name = null;
		// getZimbraContact sets firstName to "Alex", so a non-null value is expected.
		name = zimbraContact.getFieldValue("firstName");
		assertNotNull(name);
		assertTrue(zimbraContact.delete());
		assertNotNull(zi.user_deleteTag(tag.getId()));
	}

	@Test
	public void t08_searchChild() {
		Log.debug(LOGTAG, "called: t08_searchChild()");

		// create two contact in same folder
		ZimbraContact zc1 = getZimbraContact();
		// Must come after getZimbraContact, because it reads the tag that call stored.
		ZimbraContact zc2 = getZimbraSecondContact();

		// A READ request naming the first contact; its Parameters are then replaced by the search
		// settings built below.
		AXFRequest requestParameters = new AXFRequest("", READ, IOUtils
				.toInputStream("{_type:\"" + Contact.TypeName + "\",contactId:\"" + zc1.getNodeName() + "\"}"));
		List<String> searchStrings = new ArrayList<String>();
		searchStrings.add("Alex");
		// Searches for "Alex" only in firstName, lastName and company, and only for items of the
		// Contact type.
		SearchParameters searchParameters = new SearchParameters(searchStrings);
		searchParameters.ReturnTypes = new HashSet<AXFTypeInfo>();
		searchParameters.ReturnTypes.add(Contact);

		searchParameters.SearchFields = new HashMap<String, List<String>>();
		searchParameters.SearchFields.put(Contact.TypeName, Arrays.asList("firstName", "lastName", "company"));

		requestParameters.Parameters = searchParameters;

		// With 1 and 0 given here and 1 given to searchChilds, the test expects exactly one result
		// item, although both contacts carry "Alex" in firstName.
		SearchResult searchResult = new SearchResult(1, 0);

		boolean isNotExist = contacts.searchChilds(
				new AXFPath(ZIMBRA_ROOT_FOLDER_PATH + "/" + contacts.getNodeName()), requestParameters, searchResult, 1);

		assertTrue(searchResult.ResultItems.size() == 1);
		// searchChilds must return false for this search.
		assertFalse(isNotExist);

		// Both contacts are deleted directly, without trashing first.
		assertTrue(zc1.delete());
		assertTrue(zc2.delete());

	}

	@Test
	public void t99_tearDown() {
		// Logs back in as the root user, then removes every account the helper created; runAll and
		// JUnit both call it last.
		Log.debug(LOGTAG, "called: t99_tearDown()");

		tu.zimbraLogin(data.UserAccounts().RootUser());
		tu.deleteCreatedAccounts();
	}

	private ZimbraContact getZimbraContact() {
		// create tag for contact
		CreateTagResponse ctr2 = zi.user_createTag(TAG_NAME, (byte) 5, null);
		assertNotNull(ctr2);
		assertNotNull(ctr2.getTag());
		tag = ctr2.getTag();

		// create contact
		AXFRequest rp = null;
		// The contact carries the new tag through tagName, so the tag has to exist before this
		// request.
		rp = new AXFRequest("", MODIFY,
				IOUtils.toInputStream("{_type:\"" + Contact.TypeName + "\"" + ",firstName:\"" + "Alex" + "\""
						+ ",lastName:\"" + "sample" + "\"" + ",birthday:\"" + "1989-10-19" + "\"" + ",anniversary:\""
						+ "1989-10-19" + "\"" + ",workPhone:\"" + "5550100000" + "\"" + ",email:\"" + "alex@mail.example"
						+ "\"" + ",workURL:\"" + "http://www.company.example" + "\"" + ",company:\"" + "examplecorp" + "\""
						+ ",jobTitle:\"" + "ApplicationEngineer" + "\"" + ",tagName:\"" + tag.getName() + "\""
						+ ",workStreet:\"" + "SG" + "\"" + ",workCity:\"" + "Ahmedabad" + "\"" + ",workState:\""
						+ "Gujarat" + "\"" + ",workCountry:\"" + "India" + "\"" + ",workPostalCode:\"" + "8373888"
						+ "\"" + ",notes:\"" + "sample contact" + "\"" + "}"));

		// The new contact is always placed directly under contacts.
		ZimbraContact zimbraContact = (ZimbraContact) contacts.createDirectChild(rp);
		return zimbraContact;
	}

	private ZimbraContact getZimbraSecondContact() {
		// create contact
		AXFRequest rp = null;
		// Differs from the first contact in lastName, workURL, company and work address, but
		// shares firstName "Alex", which t08's search depends on.
		rp = new AXFRequest("", MODIFY,
				IOUtils.toInputStream("{_type:\"" + Contact.TypeName + "\"" + ",firstName:\"" + "Alex" + "\""
						+ ",lastName:\"" + "Tyler" + "\"" + ",birthday:\"" + "1989-10-19" + "\"" + ",anniversary:\""
						+ "1989-10-19" + "\"" + ",workPhone:\"" + "5550100000" + "\"" + ",email:\"" + "alex@mail.example"
						+ "\"" + ",workURL:\"" + "http://www.example.biz" + "\"" + ",company:\"" + "xyz" + "\""
						+ ",jobTitle:\"" + "ApplicationEngineer" + "\"" + ",tagName:\"" + tag.getName() + "\""
						+ ",workStreet:\"" + "SG" + "\"" + ",workCity:\"" + "New York" + "\"" + ",workState:\""
						+ "New York" + "\"" + ",workCountry:\"" + "USA" + "\"" + ",workPostalCode:\"" + "8373888"
						+ "\"" + ",notes:\"" + "sample contact" + "\"" + "}"));

		ZimbraContact zimbraContact = (ZimbraContact) contacts.createDirectChild(rp);
		return zimbraContact;
	}

	/**
	 * Fills root, contacts, trash and emailedContacts by matching the display-name field of the
	 * root's direct children.
	 */
	private void findSpecialFolders() {

		Log.debug(LOGTAG, "  Find contacts, emailed contacts and trash folder");

		// get root
		Log.debug(LOGTAG, "  Get zimbra root folder");
		// Fails at once if the root folder is missing from the tree.
		root = (ZimbraRootFolder) treeroot.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH)));
		assertNotNull(root);

		Iterable<Item> items = root.getDirectChilds(null);

		// Contacts is matched by name alone and cast directly, while Trash and Emailed Contacts
		// must also be mail folders; if several children share a name, the last one wins.
		for (Item i : items) {
			if ("Contacts".equals(i.getFieldValue("name"))) {
				contacts = (ZimbraContactFolder) i;
			} else if ("Trash".equals(i.getFieldValue("name")) && i instanceof ZimbraMailFolder) {
				trash = (ZimbraMailFolder) i;
			} else if ("Emailed Contacts".equals(i.getFieldValue("name")) && i instanceof ZimbraMailFolder) {
				emailedContacts = (ZimbraMailFolder) i;
			}
		}

		// All three folders must be found, otherwise the later tests would dereference null
		// fields.
		assertNotNull(contacts);
		assertNotNull(trash);
		assertNotNull(emailedContacts);

	}

}
