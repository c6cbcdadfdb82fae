/*
 * Exercises the conference store of the shared directory data: picks an owner and attendees from
 * active accounts whose user names contain "@", creates a conference for a three-hour window,
 * finds it by name and start time, by time range and by owner, then deletes it. The tests share
 * static state, so each one relies on the earlier ones having run in name order.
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
import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name-ascending order makes JUnit run T00 to T03 in the same sequence as runAll.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VNCTalkConferencesTests {

	private static DirectoryData data = DirectoryData.SingletonInstance;
	
	private static UserAccount TestOwner;
	private static final List<UserAccount> TestAttendees = new ArrayList<>();
	
	private static String TestId;
	private static Date StartTime = new Date();
	/**
	 * Both times are fixed once at class load, so every test queries the same window.
	 */
	private static Date EndTime = DateUtils.addHours(StartTime, 3);

	private static String TestName;

	private static VNCTalkConference Conference;
	/**
	 * Returns null before T01 runs; otherwise it looks the conference up again in the store by id.
	 */
	private static VNCTalkConference getConference() {
		if (Conference == null) return null;
		return data.VNCTalkConferences.get(Conference.getId());
	}
	
	/**
	 * Runs all unit tests of this class in order.
	 */
	public static void runAll() {
		VNCTalkConferencesTests tests = new VNCTalkConferencesTests();
		tests.T00_init();
		tests.T01_create();
		tests.T02_query();
		tests.T03_remove();
	}
	
	
	@Test
	public void T00_init() {
		for (UserAccount a : data.UserAccounts().getAll()) {
			if (a.isActive() && a.getUserName().contains("@")) {
				if (TestOwner == null) {
					TestOwner = a;
				} else {
					// Stops the scan once five attendees are collected; the first match becomes
					// the owner instead.
					if (TestAttendees.size() >= 5) break; 
					TestAttendees.add(a);
				}
			}
		}
		// The seven-character id makes the conference name and URL unique to this run, so the name
		// query should match only one conference.
		TestId = UUID.randomUUID().toString().substring(0, 7);
		TestName = "unitTest-"+TestId;
	}
	
	@Test
	public void T01_create() {
		Conference = data.VNCTalkConferences.create(TestOwner, TestName, StartTime, EndTime, "unit test run "+TestId);
		data.commit();	
		Assert.assertEquals("start time", StartTime, Conference.getStartTime());
		Assert.assertEquals("end time", EndTime, Conference.getEndTime());

		//set conference url
		Conference.setConferenceUrl("URL-"+TestId);

	}
	
	@Test
	public void T02_query() {
		List<VNCTalkConference> hits;
		boolean found = false;
		
		hits = data.VNCTalkConferences.get(TestName, StartTime);
		Assert.assertEquals("number of matches", 1, hits.size());
		Assert.assertEquals(getConference().getId(), hits.get(0).getId());		//returned the test conference?
		
		//test DB query getBetween... this must NOT return NULL!
		hits = data.VNCTalkConferences.getBetween(StartTime, EndTime);
		Assert.assertTrue("nothing returned from getBetween()", hits.size() > 0);
		found = false;
		for (VNCTalkConference c : hits) {
			if (c.getId() == getConference().getId()) found = true;				//returned the test conference?
		}
		Assert.assertTrue("test conference not returned from getBetween()", found);
		
		//test getOwnedBy... must NOT return null!
		hits = data.VNCTalkConferences.getOwnedBy(TestOwner.getUserName());
		// Only the URL check below needs the value set in T01.
		Assert.assertTrue("nothing returned from getOwnedBy()", hits.size() > 0);
		found = false;
		for (VNCTalkConference c : hits) {
			if (c.getId() == getConference().getId()) {
				Assert.assertEquals("wrong conference url", "URL-"+TestId, c.getConferenceUrl());	//conference url set in test 01
				found = true;
			}
		}
		Assert.assertTrue("test conference not returned from getOwnedBy()", found);

	}
	
	@Test
	public void T03_remove() {		
		data.VNCTalkConferences.delete(Conference.getId());
		data.commit();
		// Checks the deletion by looking up the id in the store again.
		Assert.assertNull("conference should have bene deleted", data.VNCTalkConferences.get(Conference.getId()));
	}

}
