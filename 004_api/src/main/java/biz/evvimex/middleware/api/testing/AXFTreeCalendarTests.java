/*
 * Runs an ordered set of JUnit tests against the calendar part of an AXFTree named "axf-test",
 * working through live server accounts and folders. t00 logs in as the root user, creates three
 * run-specific accounts and stays logged in as the first one. t01 calls findSpecialFolders, which
 * fills the static root, calendar and trash fields that every later test reads. Each later test
 * builds a JSON request body with getAppointmentJSON or getAttendeeJSON, creates items with
 * createDirectChild, finds them again with getItemByPath through paths built from node names, and
 * deletes what it made. t99 logs back in as root and removes the created accounts. The same
 * sequence can be started outside JUnit through the CLI command, which calls runAll.
 */
package biz.evvimex.middleware.api.testing;

import biz.evvimex.middleware.api.controller.ApiController;
import biz.evvimex.middleware.commons.annotations.CLIDevCommand;
import biz.evvimex.middleware.core.axf.AXFPath;
import biz.evvimex.middleware.core.axf.AXFPathPointer;
import biz.evvimex.middleware.core.axf.AXFRequest;
import biz.evvimex.middleware.core.axf.AXFRequest.Operation;
import biz.evvimex.middleware.core.axf.AXFTree;
import biz.evvimex.middleware.core.axf.AXFTypeInfo;
import biz.evvimex.middleware.core.axf.SearchParameters;
import biz.evvimex.middleware.core.axf.SearchResult;
import biz.evvimex.middleware.core.axf.items.AXFTreeRoot;
import biz.evvimex.middleware.core.axf.items.Item;
import biz.evvimex.middleware.core.axf.items.appointments.zimbra.MandatoryAttendee;
import biz.evvimex.middleware.core.axf.items.appointments.zimbra.OptionalAttendee;
import biz.evvimex.middleware.core.axf.items.appointments.zimbra.ZimbraAppointment;
import biz.evvimex.middleware.core.axf.items.appointments.zimbra.ZimbraCalendar;
import biz.evvimex.middleware.core.axf.items.messages.zimbra.ZimbraMailFolder;
import biz.evvimex.middleware.core.axf.items.messages.zimbra.ZimbraRootFolder;
import biz.evvimex.middleware.core.axf.items.zimbra.ZimbraAttachment;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.dataaccess.UploadResult;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance.AppointmentAttendeeType;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.getters.UserAccountGetter;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.model.FreeBusyState;
import biz.evvimex.zimbraconnector.zimbraAdmin.AccountInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.StreamSupport;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Ascending name order makes t00 and t01 run first and t99 run last. The later tests depend on the
 * static state those first two set, so a test name that sorts ahead of t00 or t01 would fail with
 * a null field.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AXFTreeCalendarTests {
	private static final String LOGTAG = AXFTreeCalendarTests.class.getSimpleName();

	/**
	 * One instance serves setup, the appointment JSON builder and teardown. Accounts created
	 * through createAccounts and removed by deleteCreatedAccounts therefore all go through the
	 * same object.
	 */
	private static TestUtils tu = new TestUtils();
	/**
	 * The suffix is appended to account, folder and attachment names, so two runs get distinct
	 * names whenever their suffixes differ.
	 */
	private static final String RUN_ID= TestUtils.createRandomHexNumber(6);
	/**
	 * All three accounts are created together in t00, in this order, and read back by list index.
	 */
	private static final String USER1= "temp-calendar-test1-"+RUN_ID;
	private static final String MANDATORY_ATTENDEE= "temp-mandatory-attendee1-"+RUN_ID;
	private static final String OPTIONAL_ATTENDEE= "temp-optional-attendee1-"+RUN_ID;

	/**
	 * SUBFOLDER_1_NAME is used twice: for a folder created under root in t01 and again in t06. The
	 * t01 folder is permanently deleted before t06 runs.
	 */
	private static final String SUBFOLDER_1_NAME="subCalendar1-"+RUN_ID;
	private static final String SUBFOLDER_2_NAME="subCalendar2-"+RUN_ID;
	/**
	 * This is only a display name. The folder's path segment (its node name) stays the same after
	 * the rename.
	 */
	private static final String SUBFOLDER_2_NEW_NAME="subCalendar2-renamed-"+RUN_ID;
	private static final String ATTACHMENT_1_CONTENT="this is the content of attachment 1";
	/**
	 * File names carry RUN_ID, so uploads from different runs stay apart when the suffixes differ.
	 */
	private static final String ATTACHMENT_1_FILENAME=RUN_ID+"-1.txt";
	private static final String ATTACHMENT_2_CONTENT="this is the content of attachment 2";
	private static final String ATTACHMENT_2_FILENAME=RUN_ID+"-2.txt";
	
	/**
	 * These fields are set when the class loads. ApiController.data must already be set by then,
	 * otherwise the data.UserAccounts() call in the next line throws during class initialisation.
	 */
	private static final DirectoryData data=ApiController.data;
	private static final  UserAccountGetter uag=data.UserAccounts();
	private static final ZimbraInstance zi = data.getZimbra();
	
	/**
	 * The tree's name "axf-test" is the first segment of ZIMBRA_ROOT_FOLDER_PATH below. Every
	 * lookup path in the tests is that root path plus node names joined with "/", for example
	 * "/axf-test/events/<calendar node>/<appointment node>".
	 */
	private static AXFTree tree=new AXFTree("axf-test");
	private static AXFTreeRoot treeroot=tree.RootContainer;
	private static String ZIMBRA_ROOT_FOLDER_PATH= "/axf-test/events";
	/**
	 * These three are null until findSpecialFolders runs in t01. Later tests dereference calendar
	 * and root without checking, so running them alone throws a NullPointerException.
	 */
	private static ZimbraRootFolder root;
	private static ZimbraCalendar calendar;
	private static ZimbraMailFolder trash;
	/**
	 * These are set once in t00. The null check there keeps a repeated t00 call from creating a
	 * second set of accounts.
	 */
	private static UserAccount account1;
	private static UserAccount mandatoryAttendeeAccount;
	private static UserAccount optionalAttendeeAccount;


	/**
	 * Entry point for running every test from the developer command line without a JUnit runner.
	 */
	@CLIDevCommand(description = "run all AXF Calendar test")
	public static void aXFCalendar_test() {
		Log.debug(LOGTAG, "called: aXFCalendar_test()");
		AXFTreeCalendarTests t= new AXFTreeCalendarTests();
		t.runAll();
	}
	
	/**
	 * Calls the tests in the same order JUnit uses. The first AssertionError ends the sequence and
	 * its stack trace is printed. Teardown runs in finally, so accounts are removed even when a
	 * test fails or another exception escapes.
	 */
	public void runAll() {
		try {
			t00_setUp();
			t01_trash_Calendar_FolderTests();
			t03_createAppointment();
			t04_createAttendee();
			t05_searchAttendee();
			t06_moveAppointment();
			t07_modifyAppointment();
			t08_getItemByPath();
			t09_getFieldValue();
			t10_searchChild();
		} catch (AssertionError e) {
			e.printStackTrace();
		} finally {
			t99_tearDown();
		}
		Log.debug(LOGTAG, "");
		Log.debug(LOGTAG, " ==== ALL CALENDAR/APPOINTMENT AXF TESTS: SUCCESS");
	}
	
	/**
	 * Account creation runs under the root login. The method then switches the login to account1,
	 * and the tests that follow run under that login.
	 */
	@Test
	public void t00_setUp() {
		Log.debug(LOGTAG,"called: t00_setUp()");	
		tu.zimbraLogin(data.UserAccounts().RootUser());
		if (account1==null) {
			// The result list follows the order of the names passed in: index 0 is USER1, 1 is the
			// mandatory attendee, 2 is the optional attendee.
			List<UserAccount> uas = tu.createAccounts(true, USER1, MANDATORY_ATTENDEE, OPTIONAL_ATTENDEE);
			account1 = uas.get(0);
			mandatoryAttendeeAccount=uas.get(1);
			optionalAttendeeAccount=uas.get(2);
		}
		tu.zimbraLogin(account1);
	}

	/**
	 * Covers the calendar folder life cycle: create under root and under Calendar, rename, move,
	 * trash, check the trash, and delete permanently. Every step is checked by looking items up by
	 * path.
	 */
	@Test
	public void t01_trash_Calendar_FolderTests() {
		Log.debug(LOGTAG,"called: t01_trash_Calendar_FolderTests()");	
		// Must come before anything else in this method, because it sets root, calendar and trash,
		// which the steps below need.
		findSpecialFolders();
		
		Log.debug(LOGTAG,"  create subfolder in root");
		// The body is JSON with unquoted keys. _type selects the kind of child created (a calendar
		// folder) and name sets its display name.
		AXFRequest rp=new AXFRequest("", Operation.MODIFY, 
				IOUtils.toInputStream("{_type:\"" +AXFTypeInfo.Calendar.TypeName+"\"," +
						"name:\""+SUBFOLDER_1_NAME+"\"}"   ) );
		ZimbraCalendar zimbraCalendar1= (ZimbraCalendar) root.createDirectChild(rp);		
		Assert.assertNotNull(zimbraCalendar1);
		// The path uses the node name, not the display name given in the request.
		String f1uuid=zimbraCalendar1.getNodeName();
		Item tmp=treeroot.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH+"/"+f1uuid)));
		Assert.assertNotNull(tmp);
		
		Log.debug(LOGTAG,"  create subfolder in Calendar");
		rp=new AXFRequest("", Operation.MODIFY,
				IOUtils.toInputStream("{_type:\"" +AXFTypeInfo.Calendar.TypeName+"\"," +
						"name:\""+SUBFOLDER_2_NAME+"\"}"   ) );
		ZimbraCalendar zimbraCalendar2= (ZimbraCalendar) calendar.createDirectChild(rp);
		Assert.assertNotNull(zimbraCalendar2);
		String f2uuid=zimbraCalendar2.getNodeName();
		
		Log.debug(LOGTAG,"  find created subfolder under the root");
		zimbraCalendar1= (ZimbraCalendar) treeroot.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH+"/"+f1uuid)));
		Assert.assertNotNull(zimbraCalendar1);	
		// Folder 2 was created under Calendar, so its path nests the calendar's node name between
		// the root path and f2uuid.
		zimbraCalendar2= (ZimbraCalendar) treeroot.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH+"/"+calendar.getNodeName()+"/"+f2uuid)));
		Assert.assertNotNull(zimbraCalendar2);
		
		Log.debug(LOGTAG,"  Renaming sub folder");
		// The body carries only the name key. The follow-up lookup uses the unchanged f2uuid path,
		// so the test expects the node name to survive a rename.
		rp=new AXFRequest("", Operation.MODIFY,
				IOUtils.toInputStream("{name:\"" +SUBFOLDER_2_NEW_NAME+"\"}") );
		zimbraCalendar2.modify(rp);

		Log.debug(LOGTAG,"  Checking whether folder has been renamed");
		zimbraCalendar2= (ZimbraCalendar) treeroot.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH+"/"+calendar.getNodeName()+"/"+f2uuid)));
		Assert.assertNotNull(zimbraCalendar2);
		Assert.assertEquals(SUBFOLDER_2_NEW_NAME, zimbraCalendar2.getFieldValue("name"));

		Log.debug(LOGTAG,"  Moving sub folder 2 under sub folder 1");
		// Setting parent_node_name to folder 1's node name moves folder 2. Afterwards it must be
		// found at root/f1uuid/f2uuid.
		rp=new AXFRequest("", Operation.MODIFY,
				IOUtils.toInputStream("{parent_node_name:\"" +f1uuid+"\"}") );
		zimbraCalendar2.modify(rp);

		Log.debug(LOGTAG,"  Checking whether folder moved");
		zimbraCalendar2= (ZimbraCalendar) treeroot.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH+"/"+f1uuid+"/"+f2uuid)));
		Assert.assertNotNull(zimbraCalendar2);
		Assert.assertEquals(SUBFOLDER_2_NEW_NAME, zimbraCalendar2.getFieldValue("name"));

		Log.debug(LOGTAG,"  Trash sub folders");
		// zimbraCalendar1 still holds the object fetched before the move. Both trash calls must
		// return true.
		Assert.assertTrue(zimbraCalendar1.trash());
		Assert.assertTrue(zimbraCalendar2.trash());

		Log.debug(LOGTAG,"  check deleted");
		zimbraCalendar1= (ZimbraCalendar) treeroot.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH+"/"+f1uuid)));
		Assert.assertNull(zimbraCalendar1);	
		zimbraCalendar2= (ZimbraCalendar) treeroot.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH+"/"+calendar.getNodeName()+"/"+f2uuid)));
		Assert.assertNull(zimbraCalendar2);

		Log.debug(LOGTAG,"  Trying to delete root folder");
		// Deleting the root folder must throw UnsupportedOperationException. If delete returns
		// normally, Assert.fail throws an AssertionError, which this catch does not handle, so the
		// test fails.
		try {
			root.delete();
			Assert.fail();
		} catch (UnsupportedOperationException e) {
		}
		
		Log.debug(LOGTAG,"  Find folders in trash which are deleted");
		// Both folders are expected directly under the trash node by their original node names.
		// Folder 2 is looked up there, not inside folder 1, even though it was moved into folder 1
		// before being trashed.
		zimbraCalendar1= (ZimbraCalendar) treeroot.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH+"/"+trash.getNodeName()+"/"+f1uuid)));
		Assert.assertNotNull(zimbraCalendar1);	
		zimbraCalendar2= (ZimbraCalendar) treeroot.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH+"/"+trash.getNodeName()+"/"+f2uuid)));
		Assert.assertNotNull(zimbraCalendar2);

		Log.debug(LOGTAG,"  Delete folders from trash");
		// Deleting from trash is checked to be final: the lookups below must return null.
		Assert.assertTrue(zimbraCalendar1.delete());
		Assert.assertTrue(zimbraCalendar2.delete());

		Log.debug(LOGTAG,"  Check if sub folders are deleted from trash");
		zimbraCalendar1= (ZimbraCalendar) treeroot.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH+"/"+trash.getNodeName()+"/"+f1uuid)));
		Assert.assertNull(zimbraCalendar1);	
		zimbraCalendar2= (ZimbraCalendar) treeroot.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH+"/"+trash.getNodeName()+"/"+f2uuid)));
		Assert.assertNull(zimbraCalendar2);
	}
	
	/**
	 * Creates an appointment with attendees and attachments, then removes it again.
	 */
	@Test
	public void t03_createAppointment() {
		Log.debug(LOGTAG,"called: t03_createAppointment");
		// The appointment body comes from getAppointmentJSON, which needs account1 and calendar
		// set by t00 and t01.
		AXFRequest rp0=new AXFRequest("", Operation.MODIFY,				IOUtils.toInputStream(getAppointmentJSON("Sample Appointment").toString()) );
		ZimbraAppointment zimbraAppointment = (ZimbraAppointment) calendar.createDirectChild(rp0);
		
		// getAttendeeJSON sets _type to MandatoryAttendee or OptionalAttendee. That choice decides
		// the class of child returned, which the casts below depend on.
		AXFRequest rp1=new AXFRequest("", Operation.MODIFY, IOUtils.toInputStream(getAttendeeJSON(MANDATORY_ATTENDEE,ZimbraInstance.AppointmentAttendeeType.MANDATORY).toString()));
		AXFRequest rp2=new AXFRequest("", Operation.MODIFY, IOUtils.toInputStream(getAttendeeJSON(OPTIONAL_ATTENDEE,ZimbraInstance.AppointmentAttendeeType.OPTIONAL).toString()));
		MandatoryAttendee mandatoryAttendee1 = (MandatoryAttendee) zimbraAppointment.createDirectChild(rp1);
		OptionalAttendee optionalAttendee1 = (OptionalAttendee) zimbraAppointment.createDirectChild(rp2);
		// Attendees are children of the appointment, so their path adds the attendee node name
		// after the appointment's node name.
		OptionalAttendee tempOptionalAttendee = (OptionalAttendee) treeroot.getItemByPath((new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH+"/"+calendar.getNodeName()+"/"+zimbraAppointment.getNodeName()+"/"+optionalAttendee1.getNodeName()))));
		Assert.assertNotNull(tempOptionalAttendee);
	
		Assert.assertNotNull(mandatoryAttendee1);
		Assert.assertNotNull(optionalAttendee1);		
		Assert.assertNotNull(zimbraAppointment);

		// The appointment is fetched again by path so the checks below see the stored item rather
		// than the object returned at creation.
		zimbraAppointment = (ZimbraAppointment) treeroot.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH+"/"+calendar.getNodeName()+"/"+zimbraAppointment.getNodeName())));
		Assert.assertNotNull(zimbraAppointment);
		
		
		UploadResult ur1 = null;
		UploadResult ur2 = null;
		try {
			// Files are uploaded first. Each UploadResult's first MIME part holds the aid that an
			// attachment request refers to, and an IOException fails the test.
			ur1 = zi.user_uploadFile(
						IOUtils.toInputStream(ATTACHMENT_1_CONTENT), 
						ATTACHMENT_1_FILENAME, 
						"this is a test file");
			ur2 = zi.user_uploadFile(
						IOUtils.toInputStream(ATTACHMENT_2_CONTENT), 
						ATTACHMENT_2_FILENAME, 
						"this is a test file");
			
		} catch (IOException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());			
		}
		
		String json;

		// An attachment is created by giving its type name and the upload id. The content itself
		// is not sent in this body.
		json="{"+
				"_type:\""+ZimbraAttachment.TypeInfo.TypeName+"\""+","+
				"upload_id:\""+((UploadResult.MimePart) ur1.mp.get(0)).aid+"\""+
				"}";
		Log.debug(LOGTAG,"  add attachment 1, request parameters: "+json);
		Item att1=zimbraAppointment.createDirectChild(new AXFRequest("", Operation.MODIFY,
							IOUtils.toInputStream(json)) );
		Assert.assertNotNull(att1);
		
		json="{"+
				"_type:\""+ZimbraAttachment.TypeInfo.TypeName+"\""+","+
				"upload_id:\""+((UploadResult.MimePart) ur2.mp.get(0)).aid+"\""+
				"}";
		Log.debug(LOGTAG,"  add attachment 2, request parameters: "+json);
		Item att2=zimbraAppointment.createDirectChild(new AXFRequest("", Operation.MODIFY,
							IOUtils.toInputStream(json)) );
		Assert.assertNotNull(att2);
		
		String att_path= ZIMBRA_ROOT_FOLDER_PATH+"/"+calendar.getNodeName()+"/"+zimbraAppointment.getNodeName()+"/"+att2.getNodeName();
		Log.debug(LOGTAG,"  get attachment 2 by path: "+att_path);
		Item att2_2 = treeroot.getItemByPath(new AXFPathPointer(new AXFPath(att_path)));
		Assert.assertNotNull(att2_2);
		Assert.assertTrue(att2_2 instanceof ZimbraAttachment);
		// Both lookups must report the same filename, which shows the item found by path is the
		// attachment just created.
		Assert.assertEquals(att2.getFieldValue("filename"),att2_2.getFieldValue("filename"));
		
		zimbraAppointment= (ZimbraAppointment) treeroot.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH+"/"+calendar.getNodeName()+"/"+zimbraAppointment.getNodeName())));
		Assert.assertNotNull(zimbraAppointment);
		
		// A null type set returns all direct children, including the two attendees. That is why
		// the count filters for ZimbraAttachment before expecting 2.
		Iterable<Item> attachments=zimbraAppointment.getDirectChilds(null);
		Assert.assertEquals(2, StreamSupport.stream(attachments.spliterator(), false).filter(a->(a instanceof ZimbraAttachment )).count());
		
		// Only attachment 2 is removed. After the appointment is fetched again, exactly one
		// attachment, attachment 1, must remain.
		Assert.assertTrue(att2.delete());

		zimbraAppointment= (ZimbraAppointment) treeroot.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH+"/"+calendar.getNodeName()+"/"+zimbraAppointment.getNodeName())));
		Assert.assertNotNull(zimbraAppointment);
		
		// This time the type filter is passed to getDirectChilds, so only attachments come back
		// and the count needs no extra filter.
		Set<AXFTypeInfo> types=new HashSet<>();
		types.add(ZimbraAttachment.TypeInfo);
		attachments=zimbraAppointment.getDirectChilds(types);
		Assert.assertEquals(1, StreamSupport.stream(attachments.spliterator(), false).count());
		ZimbraAttachment attachment=(ZimbraAttachment) attachments.iterator().next();
		Assert.assertEquals(att1.getFieldValue("filename"), attachment.getFieldValue("filename"));
		// The appointment is trashed first and then deleted, and both calls must return true.
		Assert.assertTrue(zimbraAppointment.trash());
		Assert.assertTrue(zimbraAppointment.delete());
	}

	/**
	 * Creates an appointment with one mandatory and one optional attendee, checks that the
	 * optional attendee can be found by path, then deletes the attendee and the appointment.
	 */
	@Test
	public void t04_createAttendee() {
		Log.debug(LOGTAG,"called: t04_createAttendee");
		AXFRequest rp0=new AXFRequest("", Operation.MODIFY,				IOUtils.toInputStream(getAppointmentJSON("Sample Appointment").toString()) );
		ZimbraAppointment zimbraAppointment = (ZimbraAppointment) calendar.createDirectChild(rp0);
		
		AXFRequest rp1=new AXFRequest("", Operation.MODIFY, IOUtils.toInputStream(getAttendeeJSON(MANDATORY_ATTENDEE,ZimbraInstance.AppointmentAttendeeType.MANDATORY).toString()));
		MandatoryAttendee mandatoryAttendee = (MandatoryAttendee) zimbraAppointment.createDirectChild(rp1);
		AXFRequest rp2=new AXFRequest("", Operation.MODIFY, IOUtils.toInputStream(getAttendeeJSON(OPTIONAL_ATTENDEE,ZimbraInstance.AppointmentAttendeeType.OPTIONAL).toString()));
		OptionalAttendee optionalAttendee = (OptionalAttendee) zimbraAppointment.createDirectChild(rp2);
		OptionalAttendee tempOptionalAttendee = (OptionalAttendee) treeroot.getItemByPath((new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH+"/"+calendar.getNodeName()+"/"+zimbraAppointment.getNodeName()+"/"+optionalAttendee.getNodeName()))));
		Assert.assertNotNull(tempOptionalAttendee);
			
		Assert.assertNotNull(mandatoryAttendee);
		Assert.assertNotNull(optionalAttendee);
		Assert.assertNotNull(optionalAttendee.delete());
		Assert.assertNotNull(zimbraAppointment);
		Assert.assertTrue(zimbraAppointment.delete());
	}

	/**
	 * Searches one appointment's children for a mandatory attendee by text.
	 */
	@Test
	public void t05_searchAttendee() {
		Log.debug(LOGTAG,"called: t05_searchAttendee");
		AXFRequest rp0=new AXFRequest("", Operation.READ,				IOUtils.toInputStream(getAppointmentJSON("Sample Appointment").toString()) );
		ZimbraAppointment zimbraAppointment = (ZimbraAppointment) calendar.createDirectChild(rp0);
		
		AXFRequest rp1=new AXFRequest("", Operation.READ, IOUtils.toInputStream(getAttendeeJSON(MANDATORY_ATTENDEE,ZimbraInstance.AppointmentAttendeeType.MANDATORY).toString()));
		MandatoryAttendee mandatoryAttendee = (MandatoryAttendee) zimbraAppointment.createDirectChild(rp1);
		// Parameters carries the search settings. The body only names the Appointment type.
		AXFRequest requestParameters = new AXFRequest("", Operation.READ,
				IOUtils.toInputStream("{_type:\"" + AXFTypeInfo.Appointment.TypeName + "\"}"
						));
		List<String> searchStrings=new ArrayList<>();
		// "temp-mandatory-attendee" is a prefix of MANDATORY_ATTENDEE ("temp-mandatory-attendee1-"
		// + RUN_ID). The match is searched for in the userName and attendeeId fields that
		// getAttendeeJSON writes.
		searchStrings.add("temp-mandatory-attendee");
		SearchParameters searchParameters=new SearchParameters(searchStrings);
		
		searchParameters.ReturnTypes=new HashSet<>();
		// Only MandatoryAttendee items may be returned, and SearchFields is keyed by that type's
		// name.
		searchParameters.ReturnTypes.add(MandatoryAttendee.TypeInfo);
		searchParameters.SearchFields=new HashMap<>();
		searchParameters.SearchFields.put(MandatoryAttendee.TypeInfo.TypeName, Arrays.asList("userName","attendeeId"));
		requestParameters.Parameters=searchParameters;
		SearchResult searchResult = new SearchResult(1,0);
		// The search starts at the appointment's own path. The test requires the returned flag to
		// be false.
		boolean isNotExist=zimbraAppointment.searchChilds(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH+"/"+calendar.getNodeName()+"/"+zimbraAppointment.getNodeName()), requestParameters, searchResult, 1);
		Assert.assertFalse(isNotExist);
		Assert.assertTrue(zimbraAppointment.delete());
	}	
	
	/**
	 * Creates a calendar folder under root and an appointment in Calendar. It then moves the
	 * appointment there through modify, with _operationType "move" and the folder's node name as
	 * parent_node_name.
	 */
	@Test
	public void t06_moveAppointment() {
		Log.debug(LOGTAG,"called: t06_moveAppointment");
		try {
			AXFRequest rp=new AXFRequest("", Operation.READ, IOUtils.toInputStream("{_type:\"" +AXFTypeInfo.Calendar.TypeName+"\"," +
					"name:\""+SUBFOLDER_1_NAME+"\"}"   ) );
			ZimbraCalendar zimbraCalendar1= (ZimbraCalendar) root.createDirectChild(rp);
			Assert.assertNotNull(zimbraCalendar1);		
			rp=new AXFRequest("", Operation.READ,				IOUtils.toInputStream(getAppointmentJSON("Sample Appointment").toString()) );
			ZimbraAppointment zimbraAppointment = (ZimbraAppointment) calendar.createDirectChild(rp);
			// The move body is a full appointment body with a new title plus the two move keys. A
			// JSONException from put is caught below and fails the test.
			JSONObject json=getAppointmentJSON("Updated Sample Appointment");
			json.put("_operationType", "move");
			json.put("parent_node_name", zimbraCalendar1.getNodeName());
			rp=new AXFRequest("", Operation.READ,				IOUtils.toInputStream(json.toString()) );
			Boolean isAppointmentModified = zimbraAppointment.modify(rp);
			Assert.assertTrue(isAppointmentModified);
			Assert.assertTrue(zimbraCalendar1.delete());
			} catch (JSONException e) {
				e.printStackTrace();
				Assert.fail();
			}
	}	
	
	/**
	 * Changes an appointment's title through modify with _operationType "modifyField".
	 */
	@Test
	public void t07_modifyAppointment() {
		Log.debug(LOGTAG,"called: t07_modifyAppointment");
		try {
			AXFRequest rp=new AXFRequest("", Operation.READ,				IOUtils.toInputStream(getAppointmentJSON("Sample Appointment").toString()) );
			ZimbraAppointment zimbraAppointment = (ZimbraAppointment) calendar.createDirectChild(rp);
			Assert.assertNotNull(zimbraAppointment);
			JSONObject json=getAppointmentJSON("Updated Sample Appointment");
			json.put("_operationType", "modifyField");
			rp=new AXFRequest("", Operation.READ,				IOUtils.toInputStream(json.toString()) );
			Boolean isAppointmentModified = zimbraAppointment.modify(rp);
			// The title is read from the same object that was passed to modify, so modify must
			// refresh that object's fields for the assertion to hold.
			System.out.println(zimbraAppointment.getFieldValue("title"));
			Assert.assertEquals(zimbraAppointment.getFieldValue("title"), "Updated Sample Appointment");
			Assert.assertTrue(isAppointmentModified);
			Assert.assertTrue(zimbraAppointment.delete());
			} catch (JSONException e) {
				e.printStackTrace();
				Assert.fail();
		}
	}
	
	/**
	 * An appointment created in Calendar must be reachable at root path / calendar node /
	 * appointment node.
	 */
	@Test
	public void t08_getItemByPath() {
		Log.debug(LOGTAG,"called: t08_getItemByPath");
		AXFRequest rp=new AXFRequest("", Operation.READ,				IOUtils.toInputStream(getAppointmentJSON("Sample Appointment").toString()) );
		ZimbraAppointment zimbraAppointment = (ZimbraAppointment) calendar.createDirectChild(rp);
		Assert.assertNotNull(zimbraAppointment);
		ZimbraAppointment zimbraAppointmentTemp = (ZimbraAppointment) treeroot.getItemByPath(new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH+"/"+calendar.getNodeName()+"/"+zimbraAppointment.getNodeName())));
		Assert.assertNotNull(zimbraAppointmentTemp);
		Assert.assertTrue(zimbraAppointment.delete());
	}
	
	/**
	 * The title field read back must equal the title passed to getAppointmentJSON.
	 */
	@Test
	public void t09_getFieldValue() {
		Log.debug(LOGTAG,"called: t09_getFieldValue");
		AXFRequest rp=new AXFRequest("", Operation.READ,				IOUtils.toInputStream(getAppointmentJSON("Sample Appointment").toString()) );
		ZimbraAppointment zimbraAppointment = (ZimbraAppointment) calendar.createDirectChild(rp);	
		Assert.assertNotNull(zimbraAppointment);
		String title=zimbraAppointment.getFieldValue("title");
		Assert.assertEquals(title, "Sample Appointment");
		Assert.assertTrue(zimbraAppointment.delete());
	}
	
	/**
	 * Creates five appointments whose titles all contain "Appointment" and searches Calendar for
	 * that text in zimbraId, title and description.
	 */
	@Test
	public void t10_searchChild() {
		Log.debug(LOGTAG,"called: t010_searchChild");
		AXFRequest rp=new AXFRequest("", Operation.READ,				IOUtils.toInputStream(getAppointmentJSON("First Appointment").toString()) );
		ZimbraAppointment za1 = (ZimbraAppointment) calendar.createDirectChild(rp);
		rp=new AXFRequest("", Operation.READ,				IOUtils.toInputStream(getAppointmentJSON("Second Appointment").toString()) );
		ZimbraAppointment za2 = (ZimbraAppointment) calendar.createDirectChild(rp);
		rp=new AXFRequest("", Operation.READ,				IOUtils.toInputStream(getAppointmentJSON("Third Appointment").toString()) );
		ZimbraAppointment za3 = (ZimbraAppointment) calendar.createDirectChild(rp);
		rp=new AXFRequest("", Operation.READ,				IOUtils.toInputStream(getAppointmentJSON("Fourth Appointment").toString()) );
		ZimbraAppointment za4 = (ZimbraAppointment) calendar.createDirectChild(rp);
		rp=new AXFRequest("", Operation.READ,				IOUtils.toInputStream(getAppointmentJSON("Fifth Appointment").toString()) );
		ZimbraAppointment za5 = (ZimbraAppointment) calendar.createDirectChild(rp);
	
		
		AXFRequest requestParameters = new AXFRequest("", Operation.READ,
				IOUtils.toInputStream("{_type:\"" + AXFTypeInfo.Calendar.TypeName + "\"}"
						));
		List<String> searchStrings=new ArrayList<>();
		searchStrings.add("Appointment");
		SearchParameters searchParameters=new SearchParameters(searchStrings);
		
		searchParameters.ReturnTypes=new HashSet<>();
		searchParameters.ReturnTypes.add(AXFTypeInfo.Appointment);
		
		searchParameters.SearchFields=new HashMap<>();
		searchParameters.SearchFields.put(AXFTypeInfo.Appointment.TypeName, Arrays.asList("zimbraId","title","description"));
		requestParameters.Parameters=searchParameters;
		// Five appointments match by title, yet exactly two must end up in ResultItems with this
		// SearchResult.
		SearchResult searchResult = new SearchResult(2,1);
		boolean isNotExist=calendar.searchChilds(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH+"/"+calendar.getNodeName()), requestParameters, searchResult, 1);
		Assert.assertTrue(searchResult.ResultItems.size()==2);
		Assert.assertFalse(isNotExist);
		
		// All five appointments are deleted at the end, each delete returning true.
		Assert.assertTrue(za1.delete());
		Assert.assertTrue(za2.delete());
		Assert.assertTrue(za3.delete());
		Assert.assertTrue(za4.delete());
		Assert.assertTrue(za5.delete());

	}
	
	@Test 
	public
	void t99_tearDown() {
		Log.debug(LOGTAG,"called: t99_tearDown()");	
		tu.zimbraLogin(data.UserAccounts().RootUser());
		tu.deleteCreatedAccounts();
	}
	
	/**
	 * Finds root at ZIMBRA_ROOT_FOLDER_PATH and scans its direct children. The child whose name
	 * field is "Calendar" becomes calendar. Any other child that is a ZimbraMailFolder becomes
	 * trash; if several qualify, the last one iterated wins. Both must be found or the calling
	 * test fails.
	 */
	private void findSpecialFolders() {
		Log.debug(LOGTAG,"  Find calendar and trash folder");
		Log.debug(LOGTAG,"  Get zimbra root folder");
		root= (ZimbraRootFolder) treeroot.getItemByPath(
				new AXFPathPointer(new AXFPath(ZIMBRA_ROOT_FOLDER_PATH)));
		Assert.assertNotNull(root);
		
		Iterable<Item> items=root.getDirectChilds(null);
		for (Item i:items) {
			if ("Calendar".equals(i.getFieldValue("name"))) {
				calendar=(ZimbraCalendar) i;
			}else if(i instanceof ZimbraMailFolder) {
				trash=(ZimbraMailFolder) i;
			}
		}
		Assert.assertNotNull(calendar);
		Assert.assertNotNull(trash);
		
	}

	
	/**
	 * Builds an appointment body titled appointmentTitle and organised by account1, placed in
	 * calendar. account1 and calendar must already be set. The one mandatory attendee is the
	 * "temp-mandatory-attendee2" account, created through tu when the lookup by mail address
	 * returns null. That name has no RUN_ID suffix.
	 */
	private JSONObject getAppointmentJSON(String appointmentTitle) {	
		final String userMailId="temp-mandatory-attendee2@"+SiteConfig.Zimbra.getZimbraHost();
		UserAccount userAccount=uag.getByUserName(userMailId);
		if (userAccount==null) {
			List<UserAccount> uas = tu.createAccounts(true, "temp-mandatory-attendee2");
			userAccount=uas.get(0);
		}
		
		// The appointment starts at the current time and lasts one hour: 3600000 ms is 60 × 60 ×
		// 1000.
		long start = System.currentTimeMillis();
		// one hour later
		long end = start + 3600000L;
		List<String> mandatoryAttendees=new ArrayList<>();
		mandatoryAttendees.add(userAccount.getUserName());
		// The optional attendee list is sent empty, so these appointments start with no optional
		// attendees.
		List<String> optionalAttendees=new ArrayList<>();
		JSONObject json = new JSONObject();
		try {
			json.put("_type", AXFTypeInfo.Appointment.TypeName);
			json.put("organizer", account1.getUserName());
			json.put("parentId", calendar.getNodeName());
			json.put("title", appointmentTitle);
			json.put("startTime", start);
			json.put("endTime", end);
			json.put("description", "this is a test appintment");
			json.put("isAllDay", false);
			json.put("isDraft", false);
			json.put("freeBusyState", FreeBusyState.BUSY);
			json.put("inviteStatus", ZimbraInstance.InviteStatus.CONFIRMED);
			json.put("autoHtmlNote", "<b>hello</b><br><br>This is an auto-created appointment. Created by "+AXFTreeCalendarTests.class.getSimpleName());
			json.put("mailTitle", "sampleTitle");
			json.put("mandatoryAttendees", mandatoryAttendees);
			json.put("optionalAttendees", optionalAttendees);
			
		} catch (JSONException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}		
		return json;
	}
	
	/**
	 * Builds an attendee body. The admin lookup by userName@host must find the account, since
	 * accountInfo.getId() is used without a null check. The attendee name comes from the static
	 * account chosen by attendeeType, not from the userName argument. userName appears only in the
	 * mail address and in the account lookup.
	 */
	private JSONObject getAttendeeJSON(String userName, AppointmentAttendeeType attendeeType) {	
		final String userMailId = userName+"@"+SiteConfig.Zimbra.getZimbraHost();
		AccountInfo accountInfo = null;
		accountInfo=data.getZimbra().admin_getAccountInfoByUserName(userMailId, true);
		JSONObject json = new JSONObject();
		try {
			// OPTIONAL and MANDATORY each set their own attendee key and _type. Any other value
			// adds neither, leaving only attendeeId and userName in the body.
			switch(attendeeType) {
			case OPTIONAL:
				json.put("optionalAttendee", optionalAttendeeAccount.getUserName());
				json.put("_type", OptionalAttendee.TypeInfo.TypeName);
				break;
			case MANDATORY:
				json.put("mandatoryAttendee", mandatoryAttendeeAccount.getUserName());
				json.put("_type", MandatoryAttendee.TypeInfo.TypeName);
				break;
			default:
				break;
			}				
			json.put("attendeeId", accountInfo.getId());
			json.put("userName", userMailId);
		} catch (JSONException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}		
		return json;
	}
}
