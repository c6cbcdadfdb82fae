/*
 * Integration tests that drive the calendar operations of the middleware's mail-server connector
 * against live accounts, runnable under JUnit or through CLI dev commands. A run creates test
 * accounts, books an appointment from the first account to the second, and has the second reply to
 * it. The organizer then modifies the appointment, walks the calendar folder tree, re-reads and
 * searches every summary found, and checks free/busy. Finally it cancels the appointment and
 * deletes the accounts. Each step leaves results in static fields for the next step, so the tests
 * only pass in their name order.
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
import biz.evvimex.zimbraconnector.zimbraMail.CancelAppointmentResponse;
import biz.evvimex.zimbraconnector.zimbraMail.CommonCalendaringData;
import biz.evvimex.zimbraconnector.zimbraMail.ConversationHitInfo;
import biz.evvimex.zimbraconnector.zimbraMail.ConversationMsgHitInfo;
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
import biz.evvimex.zimbraconnector.zimbraMail.Invitation;
import biz.evvimex.zimbraconnector.zimbraMail.InviteComponent;
import biz.evvimex.zimbraconnector.zimbraMail.LegacyCalendaringData;
import biz.evvimex.zimbraconnector.zimbraMail.LegacyInstanceDataInfo;
import biz.evvimex.zimbraconnector.zimbraMail.ModifyAppointmentResponse;
import biz.evvimex.zimbraconnector.zimbraMail.SearchResponse;
import biz.evvimex.zimbraconnector.zimbraMail.SendInviteReplyResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * JUnit 4 creates a new instance for each test method, so shared results live in static fields.
 * Name-ascending order makes the t00…t99 prefixes the execution order, the same order runAll uses.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CalendarTests {

    private static final String LOGTAG             = CalendarTests.class.getSimpleName();
    /**
     * Shared helper that holds the login state and the accounts it created, so tearDown can delete
     * exactly those.
     */
    private static TestUtils    tu                 = new TestUtils();

    /**
     * Six random hex digits, combined into account names and appointment titles so that concurrent
     * or repeated runs do not collide.
     */
    private static final String RUN_ID             = TestUtils.createRandomHexNumber(6);

    private static final String USER1              = "calendar-test1-" + RUN_ID;
    private static final String USER2              = "calendar-test2-" + RUN_ID;
    /**
     * Directory and connector access shared with the API controller; every server call below goes
     * through the session last set by a login.
     */
    private static final DirectoryData data = ApiController.data;
    
    private static final GregorianCalendar DATE_FROM = new GregorianCalendar(2015, 10, 1);
    /**
     * Cloned before shifting so DATE_FROM is not changed; add rolls over month and year
     * boundaries, giving a window of 200 days.
     */
    private static final GregorianCalendar DATE_TO = (GregorianCalendar) DATE_FROM.clone();
    static {
        DATE_TO.add(GregorianCalendar.DATE, 200);
    }
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat( "dd-MM-yyyy HH:mm:ss" );
        
    private static ZimbraSession session;
    private static UserAccount account1;
    private static UserAccount account2;
    private static AccountInfo accountInfo1;
    private static Folder rootFolder;
    private static Folder trashFolder;
    /**
     * Echo of the last create or modify. The reply, modify and cancel steps read its message id,
     * revision, timestamp and invite component from here.
     */
    private static CalEcho createdAppointment;
    
    /**
     * Filled by getItemSummaries from every folder in the tree, then read by the re-read, search
     * and free/busy steps.
     */
    private static List<LegacyCalendaringData> allSummaries = new ArrayList<>();
    /**
     * Links each summary to its fully read appointment so the search step can use start data that
     * only the full item carries.
     */
    private static Map<LegacyCalendaringData, CalendarItemInfo> mapSummariesToItem = new HashMap<>();
    
    @CLIDevCommand( description = "run calendar tests with specific account" )
    public static void calendars_specific( @CLIDevName( "username" ) String userName ) {
      // Setting account1 before runAll makes t00_setUp create only the second account and use the
      // given user as organizer.
      final CalendarTests tests = new CalendarTests();
      account1 = data.UserAccounts().getByUserName( userName );
      tests.runAll();
    }
    
    @CLIDevCommand( description = "run all calendar tests" )
    public static void calendars() {
      final CalendarTests tests = new CalendarTests();
      
      tests.runAll();
    }

    @CLIDevCommand( description = "run zimbra calendar search query", commandName = "zcalquery" )
    public static void runQuery( @CLIDevName( "authtoken" ) String authToken, @CLIDevName( "query" ) String query ) {
        Log.debug(LOGTAG, "called: runQuery(" + authToken + ", '" + query + "')");

        Log.debug(LOGTAG, "  @see https://git.zimbra.com/repos/zimbra-foss/ZimbraServer/docs/query.md");
        // Builds a session straight from the supplied token, bypassing the test login helper.
        session = new ZimbraSession( authToken );
        
        // A full web-service session is created for the first account in the directory. It then
        // carries the token's session and is set as the thread context, so the following search
        // runs under that token.
        WebServiceSession wss = new WebServiceSessionManager().newSession( data.UserAccounts().getAll().get( 0 ), WebServiceSession.SessionType.Full );
        wss.ZimbraSession = session;
        data.setThreadContext( wss );
        
        SearchResponse sr = data.getZimbra().user_searchAppointments_base( query, null, null, false );
        
        // A null response or hit list is logged and ends the command without output.
        if( sr == null || sr.getHitOrCOrM() == null ) {
            Log.error( LOGTAG, "search returned a null object" );
            return;
        }
        
        for( Object o : sr.getHitOrCOrM() )
            TestUtils.log( "  " + LOGTAG + ": ", o );
    }

    /**
     * Runs the tests in the same order as the JUnit method sorting, on one instance, for use from
     * the CLI. Any failed assertion stops the sequence before tearDown.
     */
    public void runAll() {
        t00_setUp();
        t01_login();
        t05_createAppointment();
        t06_sendInviteReply();
        t09_updateAppointment();
        t10_getFolderStructure();
        t20_getAllCalendarItems();
        t30_rereadAllItems();
        t40_searchAllItems();    
        t50_testFreeBusy();
        t90_cancelAppointment();
        t99_tearDown();
        
        Log.debug(LOGTAG, "");
        Log.debug(LOGTAG, " ==== ALL CALENDAR TESTS: SUCCESS");
    }
    
    @Test
    public void t00_setUp() {
        Log.debug(LOGTAG, "called: t00_setUp()");
        tu.zimbraLogin( data.UserAccounts().RootUser() );
        // account1 is preset only by calendars_specific; otherwise both accounts are created here,
        // and the list is indexed in the order the names were passed.
        if( account1 == null ) {
            List<UserAccount> uas = tu.createAccounts( true, USER1, USER2 );
            account1 = uas.get( 0 );
            account2 = uas.get( 1 );
        } else {
            List<UserAccount> uas = tu.createAccounts( true, USER2 );
            account2 = uas.get( 0 );
        }
    }

    @Test
    public void t99_tearDown() {
        Log.debug(LOGTAG, "called: t99_tearDown()");
        // Logs in as root first because deleting accounts needs admin rights, and the previous
        // step may have left a user session active.
        tu.zimbraLogin( data.UserAccounts().RootUser() );
        tu.deleteCreatedAccounts();
    }

    @Test
    public void t01_login() {
        Log.debug(LOGTAG, "called: t01_login()");
        tu.zimbraLogin( account1 );
        // Warms up search before the later searches depend on it; accountInfo1 supplies the
        // organizer name used by create and modify.
        data.getZimbra().user_warmupSearchEngine();
        accountInfo1 = data.getZimbra().admin_getAccountInfoByUserName( account1.getUserName(), true );
    }
    
    @Test
    public void t05_createAppointment() {
        Log.debug(LOGTAG, "called: t05_createAppointment()");
        
        final long start = System.currentTimeMillis();
        // 1000 * 3600 = 3,600,000 ms, so the appointment lasts one hour from now; the product fits
        // in int before widening to long.
        final long end = start + ( 1000 * 3600 );
        final String title = "unit test case (" + RUN_ID + ")";
        
        List<String> mandatoryAttendees = new ArrayList<>();
        // The second test account is the only attendee with a real mailbox; t06 logs in as it to
        // reply, while the other addresses are not test accounts.
        mandatoryAttendees.add( account2.getUserName() );
        mandatoryAttendees.add( "mandatory@def.abcxyz" );
        mandatoryAttendees.add( "mandatory2@def.abcxyz" );
        
        List<String> optionalAttendees = new ArrayList<>();
        optionalAttendees.add( "optional@def.abcxyz" );        
        
        CreateAppointmentResponse r = data.getZimbra().user_createAppointment( 
                accountInfo1.getName(), 
                null, 
                title, 
                start, 
                end, 
                false, 
                false, 
                FreeBusyState.BUSY, 
                ZimbraInstance.InviteStatus.CONFIRMED,
                null,
                "<b>hello</b><br><br>This is an auto-created appointment. Created by " + CalendarTests.class.getSimpleName(), 
                title, 
                mandatoryAttendees,
                optionalAttendees,
                null,
                null
                 );       

        Assert.assertNotNull( r );
        // Stored so later steps can address the same appointment without searching for it.
        createdAppointment = r.getEcho();
    }

    @Test
    public void t06_sendInviteReply() {
        Log.debug(LOGTAG, "called: t06_sendInviteReply()");
        
        // The two arrays are parallel: index p pairs the reply verb sent with the participation
        // status expected afterwards, so their order and length must match.
        ParticipationStatus[] ptsts = new ParticipationStatus[] { ParticipationStatus.ACCEPT, ParticipationStatus.DECLINED, ParticipationStatus.TENTATIVE };
        InviteReplyVerb[] verbs = new InviteReplyVerb[]         { InviteReplyVerb.ACCEPT, InviteReplyVerb.DECLINE, InviteReplyVerb.TENTATIVE };
        
        tu.zimbraLogin( account2 );
        SearchResponse sr = null;
        // Polls once a second, up to 30 times (about 30 s), until the invite shows up in the
        // attendee's search results, because delivery to the second mailbox is not immediate.
        for( int i = 0; ( sr == null || sr.getHitOrCOrM() == null || sr.getHitOrCOrM().size() == 0 ) && i < 30; i++ ) {
            sr = data.getZimbra().user_search( "subject:\"" + createdAppointment.getM().getInv().getComp().get( 0 ).getName() + "\"" );
            TestUtils.wait( 1000 );
        }
        
        Assert.assertNotNull( sr );
        
        for( int p = 0; p < ptsts.length; p++ ) {
            // Logs in again on every pass because the check at the end of the loop switches to the
            // organizer.
            tu.zimbraLogin( account2 );
            
            // The invite message id is taken from the first message of the first conversation hit,
            // so the first hit must be a conversation holding the invite.
            SendInviteReplyResponse sirr = data.getZimbra().user_sendInviteReply_base(
                    ( (ConversationMsgHitInfo) ( (ConversationHitInfo) sr.getHitOrCOrM().get( 0 ) ).getM().get( 0 ) ).getId(), 
                    createdAppointment.getM().getInv().getComp().get( 0 ).getCompNum(), 
                    verbs[p], 
                    true 
                    );
            Assert.assertNotNull( sirr );
            
            // Gives the server time to apply the reply to the organizer's copy before it is read
            // back.
            TestUtils.wait( 2000 );
            
            // verify
            tu.zimbraLogin( account1 );
            GetAppointmentResponse gar = data.getZimbra().user_getAppointment_base( createdAppointment.getM().getInv().getComp().get( 0 ).getApptId() );
            assertPtst( gar, account2.getUserName(), ptsts[p] );
        }
    }
    
    private void assertPtst( GetAppointmentResponse gar, String username, ParticipationStatus ptst ) {
        // Looks only at the first invite's component and matches attendees by exact address;
        // ptst.value is compared with the string status the server stores.
        for( CalendarAttendee att : gar.getAppt().getInv().get( 0 ).getComp().getAt() ) {
            if( username.equals( att.getA() ) ) {
                Assert.assertEquals( ptst.value, att.getPtst() );
                return;
            }
        }
        // Reached only when no attendee address equals the user name.
        Assert.fail( username + " not found" );
    }

    @Test
    public void t09_updateAppointment() {
        Log.debug(LOGTAG, "called: t09_updateAppointment()");
        // Makes the organizer session active, since only the organizer's copy is modified.
        tu.zimbraLogin( account1 );
        
        // Moves the start one hour into the future and passes null for the end.
        final long start = System.currentTimeMillis() + ( 1000 * 3600 );
        final String title = "test changed (" + RUN_ID + ")";
        
        List<String> mandatoryAttendees = new ArrayList<>();
        mandatoryAttendees.add( account2.getUserName() );
        mandatoryAttendees.add( "mandatory-changed@def.abcxyz" );
        
        List<String> optionalAttendees = new ArrayList<>();
        optionalAttendees.add( "optional-changed@def.abcxyz" );        
        
        // Revision and modified timestamp come from the last echo, so a failed or skipped create
        // leaves createdAppointment null and this step throws.
        ModifyAppointmentResponse r = data.getZimbra().user_modifyAppointment_base( 
                createdAppointment.getM().getId(), 
                createdAppointment.getM().getInv().getComp().get( 0 ).getCompNum(), 
                        createdAppointment.getM().getRev(),
                createdAppointment.getM().getMs(),
                accountInfo1.getName(), 
                null,
                title, 
                start, 
                null,
                true,
                false, 
                FreeBusyState.TENTATIVE, 
                ZimbraInstance.InviteStatus.CONFIRMED, 
                null,
                "<b>hello again</b><br><br>This is an auto-modified appointment. Created by " + CalendarTests.class.getSimpleName(), 
                title, 
                mandatoryAttendees,
                optionalAttendees,
                null,
                null
                );
        
        Assert.assertNotNull( r );
        // Replaces the echo so cancel acts on the modified appointment's current id.
        createdAppointment = r.getEcho();
    }

    @Test
    public void t10_getFolderStructure() {
        Log.debug(LOGTAG, "called: t10_getFolderStructure()");
        GetFolderResponse response = data.getZimbra().user_getCalendarsFolderStructure();
        Assert.assertNotNull( response );
        // Runs under the organizer session left by t09. scanFolders sets trashFolder here, and
        // t40's searches read its id, so this must run before t40.
        rootFolder = response.getFolder();
        scanFolders( rootFolder, 0 );        
    }
    
    @Test
    public void t20_getAllCalendarItems() {
        Log.debug(LOGTAG, "called: t20_getAllCalendarItems()");
        getItemSummaries( rootFolder );
    }
    
    /**
     * Depth-first recursion over the tree: each folder adds its summaries within
     * DATE_FROM..DATE_TO, then its subfolders follow. A folder whose response or list is null adds
     * nothing but is still descended into.
     */
    private void getItemSummaries( Folder folder ) {
        Log.debug(LOGTAG, "called: getItemSummaries(" + folder.getName() + "[" + folder.getAbsFolderPath() + "])");
            
        Log.debug(LOGTAG, "  reading appointments from " + DATE_FORMAT.format( DATE_FROM.getTime() ) + " to " + DATE_FORMAT.format( DATE_TO.getTime() ));
        
        GetCalendarItemSummariesResponse response = data.getZimbra().user_getCalendarItemSummaries( folder.getId(), DATE_FROM.getTimeInMillis(), DATE_TO.getTimeInMillis() );
        
        if( response != null && response.getApptOrTask() != null ) {
            for( LegacyCalendaringData lcd : response.getApptOrTask() ) {
                allSummaries.add( lcd );
                TestUtils.log( "  " + LOGTAG + ": ", lcd );
            }
        }
                
        for( Folder subfolder : folder.getFolderOrLinkOrSearch() ) {
            getItemSummaries( subfolder );
        }
    }
    
    @Test
    public void t30_rereadAllItems() {
        Log.debug(LOGTAG, "called: t30_rereadAllItems()");
        
        // Each summary is fetched again in full; id, revision, size and UID must match. This also
        // builds the map that t40 reads, so t30 must run first.
        for( LegacyCalendaringData lcd : allSummaries ) { 
            GetAppointmentResponse r = data.getZimbra().user_getAppointment_base( lcd.getId() );
            Assert.assertNotNull( r.getAppt() );
            CalendarItemInfo appt = r.getAppt();
            mapSummariesToItem.put( lcd, appt );
            
            Assert.assertEquals( lcd.getId(), appt.getId() );
            Assert.assertEquals( lcd.getRev(), appt.getRev() );
            Assert.assertEquals( lcd.getS(), appt.getS() );
            Assert.assertEquals( lcd.getUid(), appt.getUid() );
        }
    }
    
    @Test
    public void t40_searchAllItems() {
        Log.debug(LOGTAG, "called: t40_searchAllItems()");
        
        // search for single items by using many different search criteria
        for( LegacyCalendaringData lcd : allSummaries ) {
            // Items from shared calendars are searched only inside their own folder; local items
            // get null, so those searches are not limited by folder.
            String folderIdMandatory = isFromSharedCalendar( lcd ) ? lcd.getL() : null;
            
            // search by folder
            searchAndCompare( lcd, null, null, lcd.getL(), null, null, null );
                
            // search by folder + name
            searchAndCompare( lcd, null, lcd.getName(), folderIdMandatory, null, null, null );
                
            // Relies on t30 having put every summary into the map, otherwise cii is null.
            CalendarItemInfo cii = mapSummariesToItem.get( lcd );

            // search by folder + start time
            searchAndCompare( lcd, null, null, folderIdMandatory, cii.getInv().get( 0 ).getComp().getS().getU(), null, null );
        }
        
        // special search criteria ids
        List<LegacyCalendaringData> localCalendarItems = new ArrayList<>();
        List<String> allIds = new ArrayList<>();
        // Only local items take part in the id-list and date-range searches; for ids 257 and 260
        // the joined criterion would be "257,260".
        for( LegacyCalendaringData lcd : allSummaries )
            if( !isFromSharedCalendar( lcd ) ) {
                localCalendarItems.add( lcd );
                allIds.add( lcd.getId() );
            }
        searchAndCompare( localCalendarItems, StringUtils.join( allIds, "," ), null, null );

        // special search criteria from + until
        searchAndCompare( localCalendarItems, null, DATE_FROM.getTimeInMillis(), DATE_TO.getTimeInMillis() );
    }
    
    /**
     * An item counts as shared when its id contains a colon, as in a compound id, and as local
     * otherwise.
     */
    private boolean isFromSharedCalendar( CommonCalendaringData ccd ) {
        if( ccd.getId().indexOf( ':' ) >= 0 )
            return true;
        
        return false;
    }
    
    /**
     * Applies the same ids or from/until criteria to each item and asserts each one is found;
     * title, folder and at are left null.
     */
    private void searchAndCompare( List<? extends CommonCalendaringData> ccds, String ids, Long from, Long to ) {
        Log.debug(LOGTAG, "called: search(...)");
        for( CommonCalendaringData ccd : ccds )
            searchAndCompare( ccd, ids, null, null, null, from, to );
    }
    
    private void searchAndCompare( CommonCalendaringData ccd, String ids, String title, String folderId, Long at, Long from, Long to ) {
        Log.debug(LOGTAG, "called: searchAndCompare(" + ccd + "," + ids + "," + title + "," + folderId + "," + at + "," + from + "," + to + ")");
        
        TestUtils.log( "  " + LOGTAG + ": comparing to: ", ccd );
        
        // The same criteria are run twice, once without the trash folder and once restricted to
        // it, and the hit lists are merged. trashFolder must already be set by t10, and a null
        // response here throws.
        SearchResponse sr = data.getZimbra().user_searchAppointments_base( ids, title, folderId, at, from, to, false );
        
        // also search in trash
        SearchResponse srFromTrash = data.getZimbra().user_searchAppointments_base( ids, title, trashFolder.getId(), at, from, to, false );
        
        List<Object> hits = new ArrayList<>();
        hits.addAll( sr.getHitOrCOrM() );
        hits.addAll( srFromTrash.getHitOrCOrM() );
        
        boolean found = false;
        for( Object o : hits ) {
            // Any hit that is not calendar data fails the test immediately; continue is never
            // reached, because fail throws.
            if( !( o instanceof CommonCalendaringData ) ) {
                Assert.fail( "unexpected type of object: " + o.getClass().getCanonicalName() );
                continue;
            }
            
            CommonCalendaringData ccd2 = (CommonCalendaringData) o;
            
            TestUtils.log( "  " + LOGTAG + ": comparing with: ", ccd2 );
                        
            // One match anywhere among the merged hits is enough; other hits may be unrelated
            // items matching the same criteria.
            if( equals( ccd, ccd2 ) ) {
                found = true;
                break;
            }
        }
        
        Assert.assertTrue( "Not found by searching: " + ccd.getName(), found );
    }
    
    /**
     * Two items are equal when id, name and UID all match; StringUtils.equals is null-safe and
     * treats two nulls as equal. It takes two arguments, so it does not override Object.equals.
     */
    private static boolean equals( CommonCalendaringData first, CommonCalendaringData second ) {
        if( !StringUtils.equals( first.getId(), second.getId() ) )
            return false;
        
        if( !StringUtils.equals( first.getName(), second.getName() ) )
                return false;
        
        if( !StringUtils.equals( first.getUid(), second.getUid() ) )
                return false;
        
        return true;
    }
    
    @Test
    public void t50_testFreeBusy() {
        Log.debug(LOGTAG, "called: t50_testFreeBusy()");
        // A one-millisecond window at the epoch with a placeholder user id is expected to report
        // free or no data.
        checkFreeBusy( 0L, 1L, "something", null, null, false );
        
        for( LegacyCalendaringData lcd : allSummaries ) {
            // Checks only the first local item with instances and an organizer. The window runs
            // from 1 ms to 2 ms after its first instance start; with start S = 1000, it queries
            // 1001..1002. Busy is expected unless the summary's ptst equals "NE".
            if( !isFromSharedCalendar( lcd ) && lcd.getInst() != null && lcd.getOr() != null ) {
                checkFreeBusy( 
                        lcd.getInst().get( 0 ).getS() + 1L, 
                        lcd.getInst().get( 0 ).getS() + 2L, 
                        null, 
                        lcd.getOr().getA(), 
                        null, 
                        !"NE".equals( lcd.getPtst() ) 
                        );
                break;
            }
        }

        for( LegacyCalendaringData lcd : allSummaries ) {
            // Repeats the check for the first item from a shared calendar, queried by the
            // organizer's address.
            if( isFromSharedCalendar( lcd ) && lcd.getInst() != null && lcd.getOr() != null ) {
                checkFreeBusy( 
                        lcd.getInst().get( 0 ).getS() + 1L, 
                        lcd.getInst().get( 0 ).getS() + 2L, 
                        null, 
                        lcd.getOr().getA(), 
                        null, 
                        !"NE".equals( lcd.getPtst() ) 
                        );
                break;
            }
        }
    }
    
    private void checkFreeBusy( Long fromMillis, Long toMillis, String userIds, String emailAddresses, String excludeAppointmentUid, boolean expectedBusy ) {
        Log.debug(LOGTAG, "called: checkFreeBusy(" 
                + fromMillis + "," + toMillis + "," + userIds + "," + emailAddresses + "," 
                + excludeAppointmentUid + ",expected busy:" + expectedBusy + ")");

        // The connector is queried for the window with either user ids or addresses; the
        // appointment-exclusion argument is always null here.
        GetFreeBusyResponse r = data.getZimbra().user_getFreeBusy(fromMillis, toMillis, userIds, emailAddresses, excludeAppointmentUid );
        
        // Slot classes are gathered from all users together, so a single matching slot of any user
        // satisfies the assertion.
        List<Class<?>> slotTypes = new ArrayList<>();
        for( FreeBusyUserInfo info : r.getUsr() ) {
            for( FreeBusySlot slot : info.getFOrBOrT() ) {
                slotTypes.add( slot.getClass() );
                Log.debug(LOGTAG, "  found slot type: " + slot.getClass().getSimpleName());
            }                
        }
        
        // Busy passes on a busy, tentative or unavailable slot; not busy passes on a free or
        // no-data slot. A result holding both kinds passes either way.
        if( expectedBusy )
            Assert.assertTrue( 
                    slotTypes.contains( FreeBusyBUSYslot.class ) ||
                    slotTypes.contains( FreeBusyBUSYTENTATIVEslot.class ) ||
                    slotTypes.contains( FreeBusyBUSYUNAVAILABLEslot.class ) 
                    );
        else
            Assert.assertTrue(     
                    slotTypes.contains( FreeBusyFREEslot.class ) ||
                    slotTypes.contains( FreeBusyNODATAslot.class ) 
                    );
    }
    
    @Test
    public void t90_cancelAppointment() {
        Log.debug(LOGTAG, "called: t90_cancelAppointment()");
        // Uses the id and component number from the latest echo, which after t09 is the modified
        // appointment.
        CancelAppointmentResponse r = data.getZimbra().user_cancelAppointment_base( 
                createdAppointment.getM().getId(), 
                createdAppointment.getM().getInv().getComp().get( 0 ).getCompNum() 
                );
        
        Assert.assertNotNull( r );
    }
    
    /**
     * Logs the tree indented by two spaces per level and remembers the folder named exactly
     * "Trash"; if several match, the last one visited wins.
     */
    private static void scanFolders( Folder f, int indent ) {
        Log.debug(LOGTAG, StringUtils.repeat( " ", indent ) + f.getName() + " --- [id:" + f.getId() + ", parent:" + f.getL() + 
                ", view:" + f.getView() + ", path:" + f.getAbsFolderPath() + ", uid:" + f.getUuid() + "]");
        
        if( "Trash".equals( f.getName() ) )
            trashFolder = f;
        
        for( biz.evvimex.zimbraconnector.zimbraMail.Folder subf : f.getFolderOrLinkOrSearch() ) {
            scanFolders( subf, indent + 2 );            
        }
    }
    
}
