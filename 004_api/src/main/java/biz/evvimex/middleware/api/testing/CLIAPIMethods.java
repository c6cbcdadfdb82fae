/*
 * Developer command-line commands, each a static method marked with CLIDevCommand that works on
 * the shared DirectoryData singleton and prints its results to standard output, mostly through the
 * private out helper. The appointment and invite commands follow one fixed order: look up the
 * account, build a Full WebServiceSession owned by the root user, attach a Zimbra user session
 * created from the given credentials, install that session as the thread context, and only then
 * call the user_ methods of ZimbraInstance. testPrefsStorage uses the same thread context
 * switching so that each user-scoped preference put lands under a different test user before one
 * commit.
 */
package biz.evvimex.middleware.api.testing;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.api.WAMPInterface;
import biz.evvimex.middleware.api.controller.ApiController;
import biz.evvimex.middleware.commons.annotations.CLIDevCommand;
import biz.evvimex.middleware.commons.annotations.CLIDevName;
import biz.evvimex.middleware.core.axf.AXFTree;
import biz.evvimex.middleware.core.common.WebServiceSession;
import biz.evvimex.middleware.core.common.WebServiceSession.SessionType;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance.InviteStatus;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.model.Preference;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.model.AccountState;
import biz.evvimex.middleware.model.DistributionList;
import biz.evvimex.middleware.model.EventData;
import biz.evvimex.middleware.model.FreeBusyState;
import biz.evvimex.middleware.model.InviteReplyVerb;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.mail.internet.ParseException;

import org.apache.commons.lang3.time.DateUtils;

public class CLIAPIMethods {

	@CLIDevCommand(description="delete companies")
	public static void delete_domains(@CLIDevName("domain_id") Integer... domain_ids ){
		// A null entry is reported and skipped, so the remaining ids in the same call are still
		// deleted.
		for(Integer id : domain_ids){
			if(id == null){
				out("Error, not a number: '" + id + "'");
			} else {
				MiscTests.deleteCompany(id);
			}
		}
	}
	
	@CLIDevCommand(description="dump info of companies")
	public static void companyInfo(@CLIDevName("company_id") Integer... ids ){
		// As in delete_domains, a null id only prints an error and the loop goes on with the next
		// id.
		for(Integer id : ids){
			if(id == null){
				out("Error, not a number: '" + id + "'");
			} else {
				MiscTests.dumpCompanyInfo(id);
			}
		}
	}
	@CLIDevCommand(description="allow mail from user")
	public static void addAllowMailFrom(
			@CLIDevName("username") String username,
			@CLIDevName("emailaddress") String emailaddress
	){
		MiscTests.addAllowFromAddress(username, emailaddress);
		// After the change, the account's zimbraAllowFromAddress attribute is dumped so the
		// resulting list can be checked at once.
		MiscTests.dumpZimbraAccountAttributes(username, "zimbraAllowFromAddress");
	}
	
	@CLIDevCommand(description="remove to allow mail from user")
	public static void removeAllowMailFrom(
			@CLIDevName("username") String username,
			@CLIDevName("emailaddress") String emailaddress
	){
		MiscTests.removeAllowFromAddress(username, emailaddress);
		MiscTests.dumpZimbraAccountAttributes(username, "zimbraAllowFromAddress");
	}
	
	@CLIDevCommand(description="shows all distribution lists", commandName="showDLs")
	public static void showAllDistributionLists(){
		DirectoryData dd = DirectoryData.SingletonInstance;
		ZimbraInstance zi = dd.getZimbra();
		List<DistributionList> dls = zi.admin_getAllDistributionLists();
		out("result");
		for(DistributionList dl : dls){
			out("  " + dl.Id + ": '"+dl.Name+"'");
			// Members are fetched with a separate admin call for each list, so the command makes
			// one extra lookup per distribution list found.
			List<String> members = zi.admin_getDistributionListMembers(dl.Id, 0, 0);
			for(String member : members) out("    member: "+member);
		}
	}
	
	@CLIDevCommand(description="gets geo coordinates for location name", commandName="getCoords")
	public static void getCoords(String locationName) {
		out("getCoords(" + locationName + ")");
		DirectoryData.SingletonInstance.serviceOps.getGoogleGeoJSonForLocationName(locationName);
	}
	
	@CLIDevCommand(description="list appointments")
	public static void listAppointments(String userName, String password) {
		DirectoryData ds = DirectoryData.SingletonInstance;
		UserAccount account = ds.UserAccounts().getByUserName(userName);
		if(account != null){
			
			// The session owner is the root user, but its ZimbraSession is replaced with one
			// logged in as userName, so the search below sees that user's calendar.
			WebServiceSession session = new WebServiceSession(ds.UserAccounts().RootUser(), UUID.randomUUID(), SessionType.Full);
			session.ZimbraSession = ds.getZimbra().createUserSession( userName, password );
			ds.setThreadContext(session);
			// The search window runs from epoch 0 up to two days after the current time, so past
			// appointments and those in the next 48 hours are listed.
			List<EventData> result = ds.getZimbra().user_searchAppointments(null, null, null, 0L, DateUtils.addDays(new Date(), 2).getTime(), true);
			for(EventData ed : result) {
				out(ed.dump());
			}
		} else {
			out("Account not found");
		}
	}
	
	@CLIDevCommand(description="create appointment")
	public static void createAppointment(String userName, String password, String apptName, String ...reqAttendees) {
		DirectoryData ds = DirectoryData.SingletonInstance;
		UserAccount account = ds.UserAccounts().getByUserName(userName);
		if(account != null){
			
			WebServiceSession session = new WebServiceSession(ds.UserAccounts().RootUser(), UUID.randomUUID(), SessionType.Full);
			session.ZimbraSession = ds.getZimbra().createUserSession( userName, password );
			ds.setThreadContext(session);

			// The appointment starts now and ends one hour later, and apptName fills three of the
			// text arguments; with no attendee arguments, Arrays.asList yields an empty list.
			ds.getZimbra().user_createAppointment(
					userName,
					null,
					apptName,
					new Date().getTime(),
					DateUtils.addHours(new Date(), 1).getTime(),
					false,
					false,
					FreeBusyState.BUSY,
					InviteStatus.CONFIRMED,
					apptName,
					null,
					apptName,
					Arrays.asList(reqAttendees),
					null,
					null,
					null
			);
		} else {
			out("Account not found");
		}
	}
	
	@CLIDevCommand(description="add attendee to appointment")
	public static void addApptAttendee(
			String userName,
			String password,
			String apptZimbraId,
			String attendeeName
	) {
		DirectoryData ds = DirectoryData.SingletonInstance;
		UserAccount account = ds.UserAccounts().getByUserName(userName);
		UserAccount attendee = ds.UserAccounts().getByUserName(attendeeName);
		// Both the organiser and the attendee must exist as local accounts, otherwise nothing is
		// sent to Zimbra.
		if(account != null && attendee != null){
			ZimbraInstance zimbra = ds.getZimbra();
			WebServiceSession session = new WebServiceSession(ds.UserAccounts().RootUser(), UUID.randomUUID(), SessionType.Full);
			session.ZimbraSession = zimbra.createUserSession( userName, password );
			ds.setThreadContext(session);
	
			// The appointment is read, the attendee is appended to mandatoryAttendees, the
			// modified data is written back, and then it is read again, so the "after" dump shows
			// the stored state rather than the local object.
			EventData eventData = zimbra.user_getAppointment(apptZimbraId, true);
			out("before:");
			out(eventData.dump());
			eventData.mandatoryAttendees.add(attendeeName);
			zimbra.user_modifyAppointment(apptZimbraId, eventData, null, null);
			eventData = zimbra.user_getAppointment(apptZimbraId, true);
			out("after:");
			out(eventData.dump());
		} else {
			out("One of the accounts was not found");
		}
	}
	
	@CLIDevCommand(description="cancel an appointment")
	public static void cancelAppt(String userName, String password, String apptZimbraId) {
		DirectoryData ds = DirectoryData.SingletonInstance;
		UserAccount account = ds.UserAccounts().getByUserName(userName);
		if(account != null){
			ZimbraInstance zimbra = ds.getZimbra();
			WebServiceSession session = new WebServiceSession(ds.UserAccounts().RootUser(), UUID.randomUUID(), SessionType.Full);
			session.ZimbraSession = zimbra.createUserSession( userName, password );
			ds.setThreadContext(session);
	
			EventData eventData = zimbra.user_getAppointment(apptZimbraId, true);
			out("before:");
			// The appointment may already be missing before the cancel, so a null read is printed
			// instead of dumped.
			if(eventData != null)
				out(eventData.dump());
			else
				out("null");
			zimbra.user_cancelAppointment(apptZimbraId);
			// Re-reading after the cancel checks the result: a null read is the expected outcome,
			// and any returned event is reported as still existing.
			eventData = zimbra.user_getAppointment(apptZimbraId, true);
			out("after:");
			if(eventData == null){
				out("null (as expected)");
			} else {
				out("still exists : " + eventData.dump());
			}
		} else {
			out("Account not found");
		}
	}
	
	@CLIDevCommand(description="reply to an appointment invitation")
	public static void replyInvite(String userName, String password, String apptZimbraId, String replyString) {
		DirectoryData ds = DirectoryData.SingletonInstance;
		UserAccount account = ds.UserAccounts().getByUserName(userName);
		// valueOf runs before the account lookup and matches constant names exactly, so a reply
		// string that names no InviteReplyVerb throws IllegalArgumentException even when the
		// account exists.
		InviteReplyVerb reply = InviteReplyVerb.valueOf(replyString);
		if(account != null){
			ZimbraInstance zimbra = ds.getZimbra();
			WebServiceSession session = new WebServiceSession(ds.UserAccounts().RootUser(), UUID.randomUUID(), SessionType.Full);
			session.ZimbraSession = zimbra.createUserSession( userName, password );
			ds.setThreadContext(session);
			zimbra.user_sendInviteReply(apptZimbraId, reply, true);
		} else {
			out("Account not found");
		}
	}
	
	/**
	 * Returns the existing account for userName, or saves and returns a new active account with an
	 * empty second field and placeholder names "First" and "Last"; a null or empty userName fails
	 * the assertion first.
	 */
	private static UserAccount getOrCreateUserAccount(String userName){
		VNC.AssertNotNullOrEmpty(userName, "userName");
		DirectoryData ds = DirectoryData.SingletonInstance;
		UserAccount result = ds.UserAccounts().getByUserName(userName);
		if(result == null) {
			//doesn't exist, try to create
			result = ds.UserAccounts().save(new UserAccount(userName, "", "First", "Last", AccountState.Active));
		}
		return result;
	}
	
	@CLIDevCommand(description="read and display license file")
	public static void testLicense(String licenseFilePath) {
		System.out.println(DirectoryData.SingletonInstance.LicensesManager.loadLicense(licenseFilePath));
	}
	
	@CLIDevCommand(description="get the licensed features for a specified session number")
	public static void getLicenseFeatures(Integer sessionNumber) {
		// The license state found for the session number is serialized to JSON before printing.
		System.out.println(ApiController.SerializeJSON(DirectoryData.SingletonInstance.serviceOps.getLicenseStateForSessionNumber(sessionNumber)));
	}
	
	@CLIDevCommand(description="wamp server test")
	public static void wampTest() throws ParseException, IOException {
		// The default WAMP interface runs only while this method blocks waiting for a keypress,
		// after which it is stopped again.
		WAMPInterface.startDefaultInterface();
		System.out.println("press any key to exit.");
		VNC.waitUntilKeypressed();
		System.out.println("stopping server...");
		WAMPInterface.stopDefaultInterface();		
	}
	
	@CLIDevCommand(description="dump axf tree")
	public static void dumpAXFTree(String userName, String password) throws IOException {
		// The session is started with the given credentials before the tree is built, and the new
		// tree is dumped from its root container to standard output.
		DirectoryData.SingletonInstance.serviceOps.startSession(userName, password, true);
		AXFTree.dumpItem(new AXFTree("axf.local").RootContainer, System.out, Integer.MAX_VALUE, 25);
	}
	
	@CLIDevCommand(description="test preferences storage")
	public static void testPrefsStorage() {
		DirectoryData ds = DirectoryData.SingletonInstance;
		UserAccount prefsTestUser1 = getOrCreateUserAccount("prefTests01");
		UserAccount prefsTestUser2 = getOrCreateUserAccount("prefTests02");
		String appName = "vnc_unitTest";
		String preferenceName = "test";
		//delete all existing preferences for the test app name
		ds.Preferences.delete(appName, preferenceName);
		// After the delete, the lookup must return nothing; any leftover entry is listed and the
		// test stops before adding new ones.
		List<biz.evvimex.middleware.core.model.Preference> prefs = ds.Preferences.get(appName, preferenceName, true, true);
		if(prefs.size() > 0) {
			out("ERROR: expected 0 pres but got " + prefs.size());
			for(biz.evvimex.middleware.core.model.Preference p : prefs) {
				out("    " + p);
			}
			return;
		}
		//add a new global preference
		ds.Preferences.put(appName, preferenceName, false, "globalTestPref");
		//add preferences for two users
		WebServiceSession session01 = new WebServiceSession(prefsTestUser1, UUID.randomUUID(), SessionType.Full);
		// Each user-scoped put is stored for whichever session is the current thread context, so
		// the context is switched before each user's put.
		ds.setThreadContext(session01);
		ds.Preferences.put(appName, preferenceName, true, "user01-pref");
		WebServiceSession session02 = new WebServiceSession(prefsTestUser2, UUID.randomUUID(), SessionType.Full);
		ds.setThreadContext(session02);
		ds.Preferences.put(appName, preferenceName, true, "user02-pref");
		//commit
		ds.commit();
		//check results
		prefs = ds.Preferences.get(appName, preferenceName, true, true);
		out("state after saving one global and two user specific prefs:");
		for(biz.evvimex.middleware.core.model.Preference p : prefs) {
			out("    " + p);
		}
		// Three entries are expected: the one global preference plus one for each of the two test
		// users.
		if(prefs.size() != 3){
			out("ERROR: expected 3 entries");
			return;
		}
	}
	
	/**
	 * Prints one line to standard output; the commands use it for their status and result lines.
	 */
	private static void out(String s){
		System.out.println(s);
	}
}
