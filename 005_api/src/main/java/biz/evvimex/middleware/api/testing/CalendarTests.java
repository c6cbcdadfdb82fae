/*
 * Runs an ordered set of calendar integration tests against Zimbra through the shared
 * DirectoryData, and exposes them as CLI developer commands. The steps share static fields, each
 * filled by an earlier step: created accounts, the appointment echo, the folder tree, the Trash
 * folder and the item summaries. In order, the steps log in as root and create the accounts,
 * create an appointment as account1 with account2 invited, reply to it from account2 with each
 * verb, modify it, and read the calendar folders. They then collect the item summaries, re-read
 * and search them, probe free/busy, cancel the appointment and delete the accounts. A single test
 * run on its own fails, because the fields it needs are still unset.
 */
package biz.evvimex.middleware.api.testing;

import biz.evvimex.middleware.api.controller.ApiController;
import biz.evvimex.middleware.commons.annotations.CLIDevCommand;
import biz.evvimex.middleware.commons.annotations.CLIDevName;
import biz.evvimex.middleware.core.common.WebServiceSession;
import biz.evvimex.middleware.core.common.WebServiceSessionManager;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.core.model.ZimbraSession;
import biz.evvimex.middleware.model.FreeBusyState;
import biz.evvimex.middleware.model.InviteReplyVerb;
import biz.evvimex.middleware.model.ParticipationStatus;
import biz.evvimex.zimbraconnector.zimbraAdmin.AccountInfo;
import biz.evvimex.zimbraconnector.zimbraMail.CalEcho;
import biz.evvimex.zimbraconnector.zimbraMail.CalendarAttendee;
import biz.evvimex.zimbraconnector.zimbraMail.CalendarItemInfo;
import biz.evvimex.zimbraconnector.zimbraMail.CommonCalendaringData;
import biz.evvimex.zimbraconnector.zimbraMail.ConversationHitInfo;
import biz.evvimex.zimbraconnector.zimbraMail.CreateAppointmentResponse;
import biz.evvimex.zimbraconnector.zimbraMail.Folder;
import biz.evvimex.zimbraconnector.zimbraMail.FreeBusyBUSYTENTATIVEslot;
import biz.evvimex.zimbraconnector.zimbraMail.FreeBusyBUSYUNAVAILABLEslot;
import biz.evvimex.zimbraconnector.zimbraMail.FreeBusyBUSYslot;
import biz.evvimex.zimbraconnector.zimbraMail.FreeBusyFREEslot;
import biz.evvimex.zimbraconnector.zimbraMail.FreeBusyNODATAslot;
import biz.evvimex.zimbraconnector.zimbraMail.FreeBusySlot;
import biz.evvimex.zimbraconnector.zimbraMail.FreeBusyUserInfo;
import biz.evvimex.zimbraconnector.zimbraMail.GetAppointmentResponse;
import biz.evvimex.zimbraconnector.zimbraMail.GetCalendarItemSummariesResponse;
import biz.evvimex.zimbraconnector.zimbraMail.GetFolderResponse;
import biz.evvimex.zimbraconnector.zimbraMail.GetFreeBusyResponse;
import biz.evvimex.zimbraconnector.zimbraMail.LegacyCalendaringData;
import biz.evvimex.zimbraconnector.zimbraMail.ModifyAppointmentResponse;
import biz.evvimex.zimbraconnector.zimbraMail.SearchResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name-ascending order makes the t00 to t99 prefixes the run order, so setup runs first,
 * cancellation runs before teardown, and teardown runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CalendarTests {

	private static final String LOGTAG = CalendarTests.class.getSimpleName();

	/**
	 * One TestUtils instance both creates the accounts in t00_setUp and deletes them in
	 * t99_tearDown.
	 */
	private static TestUtils tu = new TestUtils();
	
	/**
	 * The six-digit random hex suffix goes into the account names and the appointment subject.
	 * Repeated runs do not collide, and the subject search in t06 matches only this run's invite.
	 */
	private static final String RUN_ID = TestUtils.createRandomHexNumber(6);
	private static final String USER1 = "calendar-test1-" + RUN_ID;
	private static final String USER2 = "calendar-test2-" + RUN_ID;
	
	
	/**
	 * Every Zimbra call goes through this shared object; the tests choose the acting account by
	 * calling tu.zimbraLogin beforehand.
	 */
	private static final DirectoryData data = ApiController.data;

	
	@CLIDevCommand(description="run calendar tests with specific account")
	public static void calendars_specific(
			@CLIDevName("username") String userName
			) {
		CalendarTests tests = new CalendarTests();
		// Presetting account1 makes t00_setUp skip creating USER1 and create only USER2.
		account1 = data.UserAccounts().getByUserName(userName);
		tests.runAll();
	}
	
	@CLIDevCommand(description="run all calendar tests")
	public static void calendars() {
		CalendarTests tests = new CalendarTests();
		// Reset to null so an account chosen by an earlier calendars_specific call is not reused.
		account1 = null;
		tests.runAll();
	}
	
	@CLIDevCommand(description="run zimbra calendar search query", commandName="zcalquery")
	public static void runQuery(
			@CLIDevName("authtoken") String authtoken,
			@CLIDevName("query") String query
			) {
		Log.debug(LOGTAG, "called: runQuery(" + authtoken + ", '" + query + "')");
		Log.debug(LOGTAG, "  @see https://github.com/Autobase/Zimbra/blob/master/ZimbraServer/docs/query.txt");
		session = new ZimbraSession(authtoken);
		
		//set the zimbra session:
		WebServiceSession wsSession = new WebServiceSessionManager().newSession(data.UserAccounts().getAll().get(0), WebServiceSession.SessionType.Full);
		wsSession.ZimbraSession = session;
		data.setThreadContext(wsSession);
		
		//execute the search
		SearchResponse response = data.getZimbra().user_searchAppointments(query, null, null, false);
		// A null response or a null hit list is only logged as an error; it does not raise an
		// exception.
		if (response != null && response.getHitOrCOrM() != null) {
			for (Object obj: response.getHitOrCOrM()) {
				TestUtils.log("  " + LOGTAG + ": ", obj);
			}
		} else {
			Log.error(LOGTAG, "search returned a null object");
		}
	}
	
	
	/**
	 * Calls the steps in the same order JUnit's name sort gives, for use from the CLI commands.
	 */
	public void runAll() {
		t00_setUp();
		t01_login();
		t05_createAppointment();
		t06_sendInviteReply();
		t09_updateAppointment();
		// Steps t10 to t90 log in nowhere themselves, so they act as account1, the last login made
		// in t09.
		t10_getFolderStructure();
		t20_getAllCalendarItems();
		t30_rereadAllItems();
		t40_searchAllItems();
		t50_testFreeBusy();
		
		//cancel the created calendar event:
		t90_cancelAppointment();

		
		t99_tearDown();

		Log.debug(LOGTAG, "");
		Log.debug(LOGTAG, " ==== ALL CALENDAR TESTS: SUCCESS");
	}
	

	@Test
	public void t00_setUp() {
		Log.debug(LOGTAG, "called: t00_setUp()");

		//get root session to create data
		tu.zimbraLogin(data.UserAccounts().RootUser());
		
		// With no preset account both test accounts are created, with USER1 as account1 and USER2
		// as account2.
		if (account1 == null) {
			List<UserAccount> created = tu.createAccounts(true, USER1, USER2);
			account1 = created.get(0);
			account2 = created.get(1);
		} else {
			account2 = tu.createAccounts(true, USER2).get(0);
		}
	}
	
	@Test
	public void t99_tearDown() {
		Log.debug(LOGTAG, "called: t99_tearDown()");
		tu.zimbraLogin(data.UserAccounts().RootUser());
		// Logs in as root and deletes the accounts made during setup.
		tu.deleteCreatedAccounts();
	}
	
	@Test
	public void t01_login() {
		Log.debug(LOGTAG, "called: t01_login()");
		tu.zimbraLogin(account1);
		
		//warm up the search engine
		data.getZimbra().user_warmupSearchEngine();
		
		// The account's name from this lookup is passed as the organizer-related argument when the
		// appointment is created and modified.
		accountInfo1 = data.getZimbra().admin_getAccountInfoByUserName(account1.getUserName(), true);
	}
	
	@Test
	public void t05_createAppointment() {
		Log.debug(LOGTAG, "called: t05_createAppointment()");
		long timeMSStart = System.currentTimeMillis();
		// The end is one hour after the start: 1000 * 60 * 60 = 3,600,000 ms.
		long timeMSEnd = timeMSStart + (1000 * 60 * 60); //1 hour

		String subject = "unit test case (" + RUN_ID + ")";
		List<String> attendees = new ArrayList<String>();
		List<String> optionalAttendees = new ArrayList<String>();
		
		// Only account2's reply is checked later; the other attendees are plain addresses.
		attendees.add(account2.getUserName());
		attendees.add("mandatory@def.abcxyz");
		attendees.add("mandatory2@def.abcxyz");
		optionalAttendees.add("optional@def.abcxyz");
		
		CreateAppointmentResponse response = data.getZimbra().user_createAppointment(accountInfo1.getName(), 
				null, subject, timeMSStart, timeMSEnd, 
				false, false, //all day event = false
				FreeBusyState.BUSY, ZimbraInstance.InviteStatus.CONFIRMED,	null, 
				"<b>hello</b><br><br>This is an auto-created appointment. Created by " + CalendarTests.class.getSimpleName(), 
				subject, attendees, optionalAttendees
				);
		Assert.assertNotNull(response);
		// The echo is kept because later steps take the message id, component number, revision and
		// appointment id from it.
		createdAppointment = response.getEcho();
	}
	
	@Test
	public void t06_sendInviteReply() {
		Log.debug(LOGTAG, "called: t06_sendInviteReply()");
		// The two arrays are parallel: index i pairs a reply verb with the status expected
		// afterward, for example DECLINE with DECLINED.
		ParticipationStatus[] states = {ParticipationStatus.ACCEPT, ParticipationStatus.DECLINED, ParticipationStatus.TENTATIVE};
		InviteReplyVerb[] verbs = {InviteReplyVerb.ACCEPT, InviteReplyVerb.DECLINE, InviteReplyVerb.TENTATIVE};

		//find the email in account #2's inbox:
		tu.zimbraLogin(account2);
		SearchResponse response = null;
		// Polls up to 30 times, one second apart, until the subject search returns at least one
		// hit. It searches account2's mailbox for the appointment's name, which holds the run's
		// subject.
		for (int i = 0; ((response == null || response.getHitOrCOrM() == null || response.getHitOrCOrM().size() == 0) && i < 30); ++i) {
			response = data.getZimbra().user_search("subject:\"" + createdAppointment.getM().getInv().getComp().get(0).getName() + "\"");
			TestUtils.wait(1000);
		}
		// This passes even when the hit list is empty; in that case the get(0) below throws
		// instead.
		Assert.assertNotNull(response);
		
		for (int i = 0; i < states.length; ++i) {
			//reply to the invite in account #2's inbox:
			tu.zimbraLogin(account2);
			// The first hit is cast to a conversation, and the id of its first message identifies
			// the invite being answered.
			Assert.assertNotNull(data.getZimbra().user_sendInviteReply_base(((ConversationHitInfo) response.getHitOrCOrM().get(0)).getM().get(0).getId(), 
					createdAppointment.getM().getInv().getComp().get(0).getCompNum(), 
					verbs[i], 
					true));
			
			// Waits two seconds after each reply before reading the organizer's copy of the
			// appointment.
			TestUtils.wait(2000);
			
			//check account2's participation status in account1
			tu.zimbraLogin(account1);
			
			// Reads the appointment as account1 by its appointment id and expects account2's
			// status to match the verb just sent.
			assertPtst(data.getZimbra().user_getAppointment_base(
					createdAppointment.getM().getInv().getComp().get(0).getApptId()), account2.getUserName(), states[i]);
		}
	}
	
	
	/**
	 * Scans the attendee list of the first invite's component for an address equal to the user
	 * name. It checks the first match and returns; if no attendee matches, the test fails.
	 */
	private void assertPtst(GetAppointmentResponse r, String userName, ParticipationStatus expectedStatus) {
		for(CalendarAttendee a: r.getAppt().getInv().get(0).getComp().getAt()) {
			if (userName.equals(a.getA())) {
				Assert.assertEquals(expectedStatus.value, a.getPtst());
				return;
			}
		}
		Assert.fail(userName + " not found");
	}
	
	
	@Test
	public void t09_updateAppointment() {
		Log.debug(LOGTAG, "called: t09_updateAppointment()");
		tu.zimbraLogin(account1);
		// Only a new end, one hour from now, is passed; the start argument is null.
		long timeMSEnd = System.currentTimeMillis() + (1000 * 60 * 60); //1 hour
		String subject = "test changed (" + RUN_ID + ")";
		List<String> attendees = new ArrayList<String>();
		List<String> optionalAttendees = new ArrayList<String>();
		
		attendees.add(account2.getUserName());
		attendees.add("mandatory-changed@def.abcxyz");
		optionalAttendees.add("optional-changed@def.abcxyz");

		// Identifies the appointment by the message id, component number, revision and ms value
		// from t05's echo. It then switches the flags and sets the free/busy state to TENTATIVE.
		ModifyAppointmentResponse response = data.getZimbra().user_modifyAppointment_base(
				createdAppointment.getM().getId(), 
				createdAppointment.getM().getInv().getComp().get(0).getCompNum(), 
				createdAppointment.getM().getRev(), 
				createdAppointment.getM().getMs(), 
				accountInfo1.getName(),
				null, subject, timeMSEnd, null, 
				true, false, //allday event
				FreeBusyState.TENTATIVE, ZimbraInstance.InviteStatus.CONFIRMED, null, 
				"<b>hello again</b><br><br>This is an auto-modified appointment. Created by " + CalendarTests.class.getSimpleName(), 
				subject, attendees, optionalAttendees);
		
		Assert.assertNotNull(response);
		// The echo is replaced so that t90 cancels the appointment by the modified message's id
		// and component number.
		createdAppointment = response.getEcho();
	}
	
	
	@Test
	public void t10_getFolderStructure() {
		Log.debug(LOGTAG, "called: t10_getFolderStructure()");
		GetFolderResponse response = data.getZimbra().user_getCalendarsFolderStructure();
		Assert.assertNotNull(response);
		// The root folder is kept for t20's recursive read, and scanFolders also records the Trash
		// folder for the searches in t40.
		rootFolder = response.getFolder();
		scanFolders(rootFolder, 0);
	}
	
	
	
	
	
	
	
	
	
	//---------------------- calendar item read test -----------------------------
	
	private static final GregorianCalendar DATE_FROM = new GregorianCalendar(2015, 10, 1);
	/**
	 * A clone, so that adding 200 days to DATE_TO leaves DATE_FROM unchanged; the two define the
	 * read and search window.
	 */
	private static final GregorianCalendar DATE_TO = (GregorianCalendar)DATE_FROM.clone();
	static {
		DATE_TO.add(Calendar.DAY_OF_MONTH, 200);
	}
	/**
	 * Used only to format the window for the log.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
	
	private static ZimbraSession session;
	private static UserAccount account1;
	private static UserAccount account2;
	private static AccountInfo accountInfo1;
	private static Folder rootFolder;
	private static Folder trashFolder;
	private static CalEcho createdAppointment;

	/**
	 * Filled by t20 and read by t30, t40 and t50. The map is filled in t30 and needed by t40,
	 * whose lookup fails on a null entry if t30 was skipped.
	 */
	private static List<LegacyCalendaringData> allSummaries = new ArrayList<LegacyCalendaringData>();
	private static Map<LegacyCalendaringData, CalendarItemInfo> mapSummariesToItem = new HashMap<LegacyCalendaringData, CalendarItemInfo>();
	   

	/**
	 * Walks the tree depth-first and indents each level by two more spaces. If several folders are
	 * named Trash, the last one visited is kept.
	 */
	private static void scanFolders(Folder f, int indent) {
		Log.debug(LOGTAG, StringUtils.repeat(" ", indent) + f.getName() + " --- [" + 
				"id:" + f.getId() + ", " + 
				"parent:" + f.getL() + ", " + 
				"view:" + f.getView() + ", " + 
				"path:" + f.getAbsFolderPath() + ", " + 
				"uid:" + f.getUuid() + "]");
		
		if ("Trash".equals(f.getName())) {
			trashFolder = f;
		}
		
		//recursion -- scan child folders
		for (Folder child: f.getFolderOrLinkOrSearch()) {
			// Recurses into every child, including links and searches.
			scanFolders(child, indent + 2);
		}
	}

	@Test
	public void t20_getAllCalendarItems() {
		Log.debug(LOGTAG, "called: t20_getAllCalendarItems()");
		// Cleared so a repeated runAll does not collect each summary twice.
		allSummaries.clear();
		mapSummariesToItem.clear();
		getItemSummaries(rootFolder);
	}
	
	private void getItemSummaries(Folder f) {
		Log.debug(LOGTAG, "called: getItemSummaries(" + f.getName() + "[" + f.getAbsFolderPath() + "])");

		//read all items for current folder:
		Log.debug(LOGTAG, "  reading appointments from " + DATE_FORMAT.format(DATE_FROM.getTime()) + " to " + DATE_FORMAT.format(DATE_TO.getTime()));
		// Queries each folder separately for the same window; a null response or list adds nothing
		// for that folder.
		GetCalendarItemSummariesResponse response = data.getZimbra().user_getCalendarItemSummaries(f.getId(), DATE_FROM.getTimeInMillis(), DATE_TO.getTimeInMillis());
		if (response != null && response.getApptOrTask() != null) {
			for (LegacyCalendaringData t: response.getApptOrTask()) {
				allSummaries.add(t);
				TestUtils.log("  " + LOGTAG + ": ", t);
			}
		}

		//recursion -- scan child folders
		for (Folder child: f.getFolderOrLinkOrSearch()) {
			getItemSummaries(child);
		}
	}

	@Test
	public void t30_rereadAllItems() {
		Log.debug(LOGTAG, "called: t30_rereadAllItems()");
		// The loop variable shadows the static field, which is why the static field is written as
		// CalendarTests.data below.
		for (LegacyCalendaringData data: allSummaries) {
			GetAppointmentResponse response = CalendarTests.data.getZimbra().user_getAppointment_base(data.getId());
			Assert.assertNotNull(response.getAppt());
			CalendarItemInfo item = response.getAppt();
			mapSummariesToItem.put(data, item);
			
			// The summary and the full item must agree on id, revision, s and uid.
			Assert.assertEquals(data.getId(), item.getId());
			Assert.assertEquals(data.getRev(), item.getRev());
			Assert.assertEquals(data.getS(), item.getS());
			Assert.assertEquals(data.getUid(), item.getUid());
		}
	}
	
	
	@Test
	public void t40_searchAllItems() {
		Log.debug(LOGTAG, "called: t40_searchAllItems()");
		String query;

		//search the calendars individually/specifically:
		for(LegacyCalendaringData data: allSummaries) {
			// The folder id is passed only for items from shared calendars; for own items it stays
			// null.
			String calendarId = null;
			if (isFromSharedCalendar(data)) {
				calendarId = data.getL();
			}
			// Each item is searched three ways: by its folder id, by its name as the query, and by
			// the getS().getU() value of its first invite's component as uid.
			searchAndCompare(data, null, null, data.getL(), null, null, null);
			searchAndCompare(data, null, data.getName(), calendarId, null, null, null);
			searchAndCompare(data, null, null, calendarId, mapSummariesToItem.get(data).getInv().get(0).getComp().getS().getU(), null, null);
		}
		
		//search for all entries:
		List<LegacyCalendaringData> allItems = new ArrayList<LegacyCalendaringData>();
		// Items from shared calendars are left out of the combined searches.
		List<String> allIds = new ArrayList<String>();
		for(LegacyCalendaringData data: allSummaries) {
			if (!isFromSharedCalendar(data)) {
				allItems.add(data);
				allIds.add(data.getId());
			}
		}
		
		// Joins the ids with commas, for example 257 and 258 become "257,258".
		query = StringUtils.join(allIds, ",");
		searchAndCompare(allItems, query, null, null);

		//search for all enties within date/time interval:
		searchAndCompare(allItems, null, DATE_FROM.getTimeInMillis(), DATE_TO.getTimeInMillis());
	}

	
	
	/**
	 * An id containing a colon, as in "abc:12", marks an item from a shared calendar.
	 */
	private boolean isFromSharedCalendar(CommonCalendaringData d) {
		return d.getId().indexOf(':') >= 0;
	}

	/**
	 * Searches once per item, with the same ids, start and end for each, and no query or folder.
	 */
	private void searchAndCompare(List<? extends CommonCalendaringData> data, String ids, Long start, Long end) {
		Log.debug(LOGTAG, "called: search(...)");

		//search the appointments
		for (CommonCalendaringData d: data) {
			searchAndCompare(d, ids, null, null, null, start, end);
		}
	}

	private void searchAndCompare(CommonCalendaringData d, String id, String query, String folderId, Long uid, Long start, Long end) {
		Log.debug(LOGTAG, "called: searchAndCompare(" + d + "," + id + "," + query + "," + folderId + "," + uid + "," + start + "," + end + ")");
		TestUtils.log("  " + LOGTAG + ": comparing to: ", d);
		
		//search for the appointment, also in the trash folder
		SearchResponse response = CalendarTests.data.getZimbra().user_searchAppointments_base(id, query, folderId, uid, start, end, false);
		// The same search is repeated in the Trash folder, so trashFolder must have been set by
		// scanFolders. A hit in either result counts.
		SearchResponse response2 = CalendarTests.data.getZimbra().user_searchAppointments_base(id, query, trashFolder.getId(), uid, start, end, false);
		List<Object> hits = new ArrayList<Object>();
		hits.addAll(response.getHitOrCOrM());
		hits.addAll(response2.getHitOrCOrM());
		
		//search all results for the "proper" result...
		boolean found = false;
		for (Object obj: hits) {
			// Any hit that is not calendar data fails the test at once.
			if (!(obj instanceof CommonCalendaringData)) {
				Assert.fail("unexpected type of object: " + obj.getClass().getCanonicalName());
				continue;
			}
			CommonCalendaringData resultItem = (CommonCalendaringData)obj;
			TestUtils.log("  " + LOGTAG + ": comparing with: ", resultItem);
			// Stops at the first hit that matches the expected item.
			if (equals(d, resultItem)) {
				found = true;
				break;
			}
		}
		Assert.assertTrue("Not found by searching: " + d.getName(), found);
	}
	
	
	/**
	 * Items match when id, name and uid are equal. StringUtils.equals treats two nulls as equal.
	 */
	private static boolean equals(CommonCalendaringData a, CommonCalendaringData b) {
		
		if (!StringUtils.equals(a.getId(), b.getId())) {
			return false;
		}
		
		if (!StringUtils.equals(a.getName(), b.getName())) {
			return false;
		}
		
		if (!StringUtils.equals(a.getUid(), b.getUid())) {
			return false;
		}
		
		return true;
	}

	
	@Test
	public void t50_testFreeBusy() {
		// The first probe uses 0 to 1 ms with the name "something" and expects only a free or
		// no-data slot.
		Log.debug(LOGTAG, "called: t50_testFreeBusy()");

		//test with known non-existent... non-data
		checkFreeBusy(0L, 1L, "something", null, null, false);

		//test with known first appointment (not shared)
		search:
		for (LegacyCalendaringData data: allSummaries) {
			// Takes the first own item that has instances and an organizer. It probes its
			// organizer from one to two ms after the first instance's start. It expects busy
			// unless the participation status is "NE".
			if (!isFromSharedCalendar(data)) {
				if (data.getInst() != null && data.getOr() != null) {
					checkFreeBusy(data.getInst().get(0).getS() + 1, data.getInst().get(0).getS() + 2, null, data.getOr().getA(), null, (!"NE".equals(data.getPtst())));
					break search;
				}
			}
		}

		//test with known first appointment (shared)
		search:
		for (LegacyCalendaringData data: allSummaries) {
			// The same single probe, taken on the first item from a shared calendar; the labeled
			// break ends the loop after one check.
			if (isFromSharedCalendar(data)) {
				if (data.getInst() != null && data.getOr() != null) {
					checkFreeBusy(data.getInst().get(0).getS() + 1, data.getInst().get(0).getS() + 2, null, data.getOr().getA(), null, (!"NE".equals(data.getPtst())));
					break search;
				}
			}
		}
	}
	
	/**
	 * Collects the class of every slot across all returned users. Busy is expected when any BUSY,
	 * BUSY-TENTATIVE or BUSY-UNAVAILABLE slot appears; otherwise a FREE or NODATA slot must
	 * appear. A response with both kinds passes either check.
	 */
	private void checkFreeBusy(Long start, Long end, String name, String email, String uid, boolean suggestBusy) {
		Log.debug(LOGTAG, "called: checkFreeBusy(" + start + "," + end + "," + name + "," + email + "," + uid + ",expected busy:" + suggestBusy + ")");
		
		GetFreeBusyResponse fbCheck = data.getZimbra().user_getFreeBusy(start, end, name, email, uid);
		List<Class> fbTypes = new ArrayList<Class>();
		for (FreeBusyUserInfo foaat: fbCheck.getUsr()) {
			for (FreeBusySlot fb: foaat.getFOrBOrT()) {
				fbTypes.add(fb.getClass());
				Log.debug(LOGTAG, "  found slot type: " + fb.getClass().getSimpleName());
			}
		}
		
		if (suggestBusy) {
			Assert.assertTrue(fbTypes.contains(FreeBusyBUSYslot.class) || fbTypes.contains(FreeBusyBUSYTENTATIVEslot.class) || fbTypes.contains(FreeBusyBUSYUNAVAILABLEslot.class));
		} else {
			Assert.assertTrue(fbTypes.contains(FreeBusyFREEslot.class) || fbTypes.contains(FreeBusyNODATAslot.class));
		}
	}
	
	
	
	
	@Test
	public void t90_cancelAppointment() {
		Log.debug(LOGTAG, "called: t90_cancelAppointment()");
		// Cancels the appointment by the message id and component number of the latest echo, the
		// one set in t09.
		Assert.assertNotNull(data.getZimbra().user_cancelAppointment_base(
				createdAppointment.getM().getId(), createdAppointment.getM().getInv().getComp().get(0).getCompNum()));
	}
	
}
