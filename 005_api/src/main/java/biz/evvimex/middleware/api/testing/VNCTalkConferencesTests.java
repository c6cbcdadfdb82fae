/*
 * Exercises the conference store of the shared directory data singleton as one scenario. It picks
 * an owner from the user accounts, creates and commits a conference, finds it by name and start
 * time, by time range and by owner, then deletes it. The tests pass their state through static
 * fields, so they only work in the order T00 to T03; running one alone sees unset fields.
 */
package biz.evvimex.middleware.api.testing;

import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.core.model.VNCTalkConference;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Name-ascending order makes the T00 to T03 prefixes set the run order that the shared static
 * state depends on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VNCTalkConferencesTests {

    private static DirectoryData data = DirectoryData.SingletonInstance;

    // test data
    private static UserAccount TestOwner;
    private static final List<UserAccount> TestAttendees = new ArrayList<>();
    private static String TestId;
    private static Date StartTime = new Date();
    private static Date EndTime = DateUtils.addHours(StartTime, 3);
    private static String TestName;
    private static VNCTalkConference Conference;

    /**
     * Re-reads the conference from the store by id instead of returning the cached object, so
     * checks see what the store holds; returns null before T01 has run.
     */
    private static VNCTalkConference getConference() {
        if (Conference == null) {
            return null;
        } else
            return data.VNCTalkConferences.get(Conference.getId());
    }

    /**
     * Runs the same sequence outside JUnit on one instance; since the state is static, it also
     * carries over between instances.
     */
    public static void runAll() {
        VNCTalkConferencesTests t = new VNCTalkConferencesTests();
        t.T00_init();
        t.T01_create();
        t.T02_query();
        t.T03_remove();
    }

    // ----------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------
    // tests
    @Test
    public void T00_init() {
        // The first active account whose user name contains "@" becomes the owner, and up to five
        // more go to the attendees. The loop stops at the next match after that. With no match,
        // the owner stays null for T01.
        for (UserAccount a : data.UserAccounts().getAll()) {
            if (a.isActive() && a.getUserName().contains("@")) {
                if (TestOwner == null)
                    TestOwner = a;
                else if (TestAttendees.size() < 5)
                    TestAttendees.add(a);
                else
                    break;
            }
        }
        // A seven-character prefix of a random UUID, for example "3f2a9c1", gives the name
        // "unitTest-3f2a9c1". This keeps the name unique enough for T02 to expect exactly one
        // match.
        TestId = UUID.randomUUID().toString().substring(0, 7);
        TestName = "unitTest-" + TestId;
    }

    @Test
    public void T01_create() {
        Conference = data.VNCTalkConferences.create(TestOwner, TestName, StartTime, EndTime, "unit test run " + TestId);
        data.commit();
        assertEquals("start time", StartTime, Conference.getStartTime());
        assertEquals("end time", EndTime, Conference.getEndTime());
        // The URL is set after the commit; T02 expects to read it back through getOwnedBy.
        Conference.setConferenceUrl("URL-" + TestId);
    }

    @Test
    public void T02_query() {
        List<VNCTalkConference> ms = data.VNCTalkConferences.get(TestName, StartTime);
        assertEquals("number of matches", 1L, ms.size());
        assertEquals(getConference().getId(), ms.get(0).getId());

        List<VNCTalkConference> between = data.VNCTalkConferences.getBetween(StartTime, EndTime);
        assertTrue("nothing returned from getBetween()", between.size() > 0);
        boolean testConferenceFound = false;
        for (VNCTalkConference m : between) {
            if (m.getId() == getConference().getId())
                testConferenceFound = true;
        }
        assertTrue("test conference not returned from getBetween()", testConferenceFound);

        List<VNCTalkConference> myConferences = data.VNCTalkConferences.getOwnedBy(TestOwner.getUserName());
        assertTrue("nothing returned from getOwnedBy()", myConferences.size() > 0);
        testConferenceFound = false;
        for (VNCTalkConference m : myConferences) {
            if (m.getId() == getConference().getId()) {
                assertEquals("wrong conference url", "URL-" + TestId, m.getConferenceUrl());
                testConferenceFound = true;
            }
        }
        assertTrue("test conference not returned from getOwnedBy()", testConferenceFound);
    }

    @Test
    public void T03_remove() {
        // Deletes by id and commits, after which a lookup by the same id must return null.
        data.VNCTalkConferences.delete(Conference.getId());
        data.commit();
        assertNull("conference should have bene deleted", data.VNCTalkConferences.get(Conference.getId()));
    }

}
