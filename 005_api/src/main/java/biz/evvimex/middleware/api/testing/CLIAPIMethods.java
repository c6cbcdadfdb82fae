/*
 * Developer command-line entry points, each marked with CLIDevCommand, that drive the directory
 * and mail backend by hand and print their results to standard output. The five calendar commands
 * share one sequence. They look up the account through the DirectoryData singleton and build a
 * Full WebServiceSession owned by the root user. They attach a mail session logged in with the
 * given credentials, install it as the thread context, and only then call the ZimbraInstance user_
 * methods. The other commands forward to MiscTests, the license manager, the service operations or
 * the WAMP interface.
 */
package biz.evvimex.middleware.api.testing;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.api.WAMPInterface;
import biz.evvimex.middleware.api.controller.ApiController;
import biz.evvimex.middleware.commons.annotations.CLIDevCommand;
import biz.evvimex.middleware.commons.annotations.CLIDevName;
import biz.evvimex.middleware.core.axf.AXFTree;
import biz.evvimex.middleware.core.common.WebServiceSession;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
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

/**
 * All members are static, so the commands keep no state of their own; shared state lives in the
 * DirectoryData singleton and the thread context it holds.
 */
public class CLIAPIMethods {

    /**
     * Deletes each company whose id is passed, one at a time; a null element is reported and
     * skipped so the remaining ids are still processed, and with no arguments nothing happens.
     */
    @CLIDevCommand(description = "delete companies")
    public static void delete_domains(@CLIDevName("domain_id") Integer ... names) {
        for (Integer l : names) {
            if (l != null) {
                MiscTests.deleteCompany(l);
            } else {
                out("Error, not a number: '" + l + "'");
            }
        }
    }

    /**
     * Same loop as delete_domains, but dumps each company's information instead of deleting it.
     */
    @CLIDevCommand(description = "dump info of companies")
    public static void companyInfo(@CLIDevName("company_id") Integer ... names) {
        for (Integer l : names) {
            if (l != null) {
                MiscTests.dumpCompanyInfo(l);
            } else {
                out("Error, not a number: '" + l + "'");
            }
        }
    }

    /**
     * Adds the address to the user's allowed senders, then prints the zimbraAllowFromAddress
     * attribute so the change can be checked at once.
     */
    @CLIDevCommand(description = "allow mail from user")
    public static void addAllowMailFrom(@CLIDevName("username") String userName, @CLIDevName("emailaddress") String addressToAllow) {
        MiscTests.addAllowFromAddress(userName, addressToAllow);
        MiscTests.dumpZimbraAccountAttributes(userName, "zimbraAllowFromAddress");
    }

    /**
     * Mirror of addAllowMailFrom: removes the address, then prints the same attribute to confirm
     * the removal.
     */
    @CLIDevCommand(description = "remove to allow mail from user")
    public static void removeAllowMailFrom(@CLIDevName("username") String userName, @CLIDevName("emailaddress") String addressToRemove) {
        MiscTests.removeAllowFromAddress(userName, addressToRemove);
        MiscTests.dumpZimbraAccountAttributes(userName, "zimbraAllowFromAddress");
    }
    
     /**
      * Lists every distribution list with its members. The member call's result is cast through a
      * raw List to List<String>, which is why unchecked warnings are suppressed; a non-string
      * element would fail only when the inner loop reads it.
      */
     @SuppressWarnings("unchecked")
    @CLIDevCommand(description = "shows all distribution lists", commandName = "showDLs")
    public static void showAllDistributionLists() {
        ZimbraInstance z = DirectoryData.SingletonInstance.getZimbra();
        List<DistributionList> result = z.admin_getAllDistributionLists();
        out("result");
        for (DistributionList dl : result) {
            out("  " + dl.Id + ": '" + dl.Name + "'");
            List<String> members = (List<String>) (List) z.admin_getDistributionListMembers(dl.Id, 0, 0);
            for (String member : members) {
                out("    member: " + member);
            }
        }
    }
    
    /**
     * Echoes the location name, then hands it to the service operations; the value returned by the
     * lookup is not used by this command.
     */
    @CLIDevCommand(description = "gets geo coordinates for location name", commandName = "getCoords")
    public static void getCoords(String locationName) {
        out("getCoords(" + locationName + ")");
        DirectoryData.SingletonInstance.serviceOps.getGoogleGeoJSonForLocationName(locationName);
    }
    
    
    /**
     * Searches the user's appointments and dumps each one; the last numeric arguments of the
     * search are 0 and the current time plus two days in milliseconds.
     */
    @CLIDevCommand(description = "list appointments")
    public static void listAppointments(String asUserName, String password) {
        DirectoryData dd = DirectoryData.SingletonInstance;
        UserAccount u = dd.UserAccounts().getByUserName(asUserName);
        
        if (u == null) {
            out("Account not found");
        } else {
            // The session is owned by the root user but carries a mail session logged in as
            // asUserName, and it is set as the current thread's context before the search runs.
            WebServiceSession newSession = new WebServiceSession(dd.UserAccounts().RootUser(), UUID.randomUUID(), WebServiceSession.SessionType.Full);
            newSession.ZimbraSession = dd.getZimbra().createUserSession(asUserName, password);
            dd.setThreadContext(newSession);
            List reslt = dd.getZimbra().user_searchAppointments(null, null, (Long) null, 0L, DateUtils.addDays(new Date(), 2).getTime(), true);
            // The raw result list is cast to List<EventData> here, and each element is printed
            // through its dump text.
            for (EventData ed : (List<EventData>)reslt) {
                out(ed.dump());
            }
            
        }
    }

    /**
     * Creates an appointment lasting one hour from now, marked BUSY and CONFIRMED; e.g. a call at
     * 10:00 gives 10:00 to 11:00. apptBody is passed in three argument positions and the attendees
     * varargs become a list.
     */
    @CLIDevCommand(description = "create appointment")
    public static void createAppointment(String asUserName, String password, String apptBody, String ... attendees) {
        DirectoryData dd = DirectoryData.SingletonInstance;
        UserAccount u = dd.UserAccounts().getByUserName(asUserName);
        if (u == null) {
            out("Account not found");
        } else {
            WebServiceSession newSession = new WebServiceSession(dd.UserAccounts().RootUser(), UUID.randomUUID(), WebServiceSession.SessionType.Full);
            newSession.ZimbraSession = dd.getZimbra().createUserSession(asUserName, password);
            dd.setThreadContext(newSession);
            dd.getZimbra().user_createAppointment(asUserName, null, apptBody, new Date().getTime(), DateUtils.addHours(new Date(), 1).getTime(), false, false, FreeBusyState.BUSY, ZimbraInstance.InviteStatus.CONFIRMED, apptBody, null, apptBody, Arrays.asList(attendees), (List) null);
        }
    }
    
    /**
     * Both the organizer and the attendee must exist as accounts before anything is sent. The
     * appointment is read, the attendee name appended to its mandatory attendees, written back,
     * and read again so the before and after dumps can be compared.
     */
    @CLIDevCommand(description = "add attendee to appointment")
    public static void addApptAttendee(String asUserName, String password, String apptId, String attendeeName) {
        DirectoryData dd = DirectoryData.SingletonInstance;
        UserAccount u = dd.UserAccounts().getByUserName(asUserName);
        UserAccount attendee = dd.UserAccounts().getByUserName(attendeeName);
        if (u == null || attendee == null) {
            out("One of the accounts was not found");
        } else {
            ZimbraInstance z = dd.getZimbra();
            WebServiceSession newSession = new WebServiceSession(dd.UserAccounts().RootUser(), UUID.randomUUID(), WebServiceSession.SessionType.Full);
            newSession.ZimbraSession = z.createUserSession(asUserName, password);
            dd.setThreadContext(newSession);
            EventData before = z.user_getAppointment(apptId, true);
            out("before:");
            out(before.dump());
            before.mandatoryAttendees.add(attendeeName);
            z.user_modifyAppointment(apptId, before);
            EventData after = z.user_getAppointment(apptId, true);
            out("after:");
            out(after.dump());  
        }
    }
    
    /**
     * Reads the appointment before and after cancelling; a null read afterwards is the expected
     * outcome, and anything else is printed as still existing.
     */
    @CLIDevCommand(description = "cancel an appointment")
    public static void cancelAppt(String asUserName, String password, String apptId) {
        DirectoryData dd = DirectoryData.SingletonInstance;
        UserAccount u = dd.UserAccounts().getByUserName(asUserName);
        if (u == null) {
            out("Account not found");
        } else {
            ZimbraInstance z = dd.getZimbra();
            WebServiceSession newSession = new WebServiceSession(dd.UserAccounts().RootUser(), UUID.randomUUID(), WebServiceSession.SessionType.Full);
            newSession.ZimbraSession = z.createUserSession(asUserName, password);
            dd.setThreadContext(newSession);
            EventData before = z.user_getAppointment(apptId, true);
            out("before:");
            // The id may not resolve to an appointment, so a null read is printed rather than
            // dumped.
            if (before != null) {
                out(before.dump());
            } else {
                out("null");
            }
            z.user_cancelAppointment(apptId);
            EventData after = z.user_getAppointment(apptId, true);
            out("after:");
            if (after == null) {
                out("null (as expected)");
            } else {
                out("still exists : " + after.dump());
            }
        }
    }
    
    /**
     * Sends the user's reply to the invitation identified by apptId, inside a session set up the
     * same way as the other calendar commands.
     */
    @CLIDevCommand(description = "reply to an appointment invitation")
    public static void replyInvite(String asUserName, String password, String apptId, String replyVerb) {
        DirectoryData dd = DirectoryData.SingletonInstance;
        UserAccount u = dd.UserAccounts().getByUserName(asUserName);
        // Enum valueOf is case-sensitive and needs an exact constant name, and it runs before the
        // account lookup, so an unknown verb ends the command even when the user exists.
        InviteReplyVerb verb = InviteReplyVerb.valueOf(replyVerb);  // throws illegal arg ex if input is invalid
        if (u == null) {
            out("Account not found");
        } else {
            ZimbraInstance z = dd.getZimbra();
            WebServiceSession newSession = new WebServiceSession(dd.UserAccounts().RootUser(), UUID.randomUUID(), WebServiceSession.SessionType.Full);
            newSession.ZimbraSession = z.createUserSession(asUserName, password);
            dd.setThreadContext(newSession);
            z.user_sendInviteReply(apptId, verb, true);
        }
    }
    
    /**
     * Returns the existing account for userName, or saves a new active one with an empty second
     * field and the fixed names First and Last. The name must be non-null and non-empty. This lets
     * the preferences test be rerun without creating duplicate accounts.
     */
    private static UserAccount getOrCreateUserAccount(String userName) {
        VNC.AssertNotNullOrEmpty(userName, "userName");
        UserAccount u = null;
        DirectoryData dd = DirectoryData.SingletonInstance;
        u = dd.UserAccounts().getByUserName(userName);
        if (u == null) {
            u = dd.UserAccounts().save(new UserAccount(userName, "", "First", "Last", AccountState.Active));
        }
        return u;
    }
    
    /**
     * Prints whatever loadLicense returns for the given path, in its string form.
     */
    @CLIDevCommand(description = "read and display license file")
    public static void testLicense(String licFilePath) {
        System.out.println(DirectoryData.SingletonInstance.LicensesManager.loadLicense(licFilePath));
    }
    
    /**
     * sessionNumber is unboxed with intValue, so a null argument fails before the lookup; the
     * license state is serialized to JSON for display.
     */
    @CLIDevCommand(description = "get the licensed features for a specified session number")
    public static void getLicenseFeatures(Integer sessionNumber) {
        Object o = DirectoryData.SingletonInstance.serviceOps.getLicenseStateForSessionNumber(sessionNumber.intValue());
        System.out.println(ApiController.SerializeJSON(o));
    }

    /**
     * Starts the default WAMP interface, blocks the calling thread until a key is pressed, then
     * stops it; the stop is reached only if nothing in between throws.
     */
    @CLIDevCommand(description = "wamp server test")
    public static void wampTest() throws ParseException, IOException {
        WAMPInterface.startDefaultInterface();
        System.out.println("press any key to exit.");
        VNC.waitUntilKeypressed();
        System.out.println("stopping server...");
        WAMPInterface.stopDefaultInterface();
    }

    /**
     * Starts a service session for the credentials first. It then builds a tree named axf.local
     * and dumps it from its root container to standard output, passing Integer.MAX_VALUE and 25 as
     * the two numeric arguments of dumpItem.
     */
    @CLIDevCommand(description = "dump axf tree")
    public static void dumpAXFTree(String userName, String password) throws IOException {
        DirectoryData.SingletonInstance.serviceOps.startSession(userName, password, true);
        AXFTree.dumpItem(new AXFTree("axf.local").RootContainer, System.out, Integer.MAX_VALUE, 25);
    }

    /**
     * Exercises global and per-user preference storage for one vendor and key. It clears them and
     * checks that nothing remains, then writes one global value and one value for each of two
     * users. After committing, it expects exactly three entries back.
     */
    @CLIDevCommand(description = "test preferences storage")
    public static void testPrefsStorage() {
        DirectoryData data = DirectoryData.SingletonInstance;
        UserAccount user01 = getOrCreateUserAccount("prefTests01");
        UserAccount user02 = getOrCreateUserAccount("prefTests02");
        String vendor = "vnc_unitTest", key = "test";
        
        // Deleting first makes the test repeatable; if the read afterwards still returns entries,
        // they are listed and the test stops early.
        data.Preferences.delete(vendor, key);
        List<Preference> res = data.Preferences.get(vendor, key, true, true);
        if (res.size() > 0) {
            out("ERROR: expected 0 pres but got " + res.size());
            for (Preference p : res) {
                out("    " + p);
            }
            return;
        }
        
        // create global pref
        data.Preferences.put(vendor, key, false, "globalTestPref");

        // add user specific prefs
        data.setThreadContext(new WebServiceSession(user01, UUID.randomUUID(), WebServiceSession.SessionType.Full));
        // Each user-scoped put runs under a different thread context, so switching the context
        // between the two puts gives one entry per user.
        data.Preferences.put(vendor, key, true, "user01-pref");
        data.setThreadContext(new WebServiceSession(user02, UUID.randomUUID(), WebServiceSession.SessionType.Full));
        data.Preferences.put(vendor, key, true, "user02-pref");
        // All three puts are committed before the read-back below.
        data.commit();
        
        // check user specific prefs and result
        List<Preference> prefs = data.Preferences.get(vendor, key, true, true);
        out("state after saving one global and two user specific prefs:");
        for (Preference p : prefs) {
            out("    " + p);
        }
        // Three is one global entry plus two user entries; the list is printed before the count
        // check so a mismatch can be inspected, and a matching count prints nothing more.
        if (prefs.size() != 3) {
            out("ERROR: expected 3 entries");
            return;
        }
    }

    /**
     * Shared print helper for the commands; testLicense, getLicenseFeatures, wampTest and
     * dumpAXFTree write to System.out directly instead.
     */
    private static void out(String sMessage) {
        System.out.println(sMessage);
    }
    

    
}
