/*
 * Tests the static rules of ProvisionerHelper on IDMUser. Group entries given as id/value pairs
 * set the per-system flags, and isUserDetailsChange tells an edit of details only from one that
 * also changes the groups.
 */
package biz.evvimex.middleware.api.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import biz.evvimex.middleware.api.connector.controller.ProvisionerHelper;
import biz.evvimex.middleware.core.model.IDMUser;
import biz.evvimex.middleware.model.VNCGroup;

/** the IDM groups select the target systems by the group names of the settings (group.<system>.name) */
public class ProvisionerHelperTest {

	/**
	 * Builds a group entry: the id names the target system and the value holds the flag as text.
	 */
	private static VNCGroup group(final String id, final String value) {
		final VNCGroup group = new VNCGroup();
		group._id = id;
		group.value = value;
		return group;
	}

	@Test
	public void groupsSetTheFlagsOfTheirTargetSystems() {
		final IDMUser user = new IDMUser();
		// The value is read without regard to case, so TRUE counts. The value false leaves a flag
		// off, an unknown id sets nothing, and systems that are not listed stay false.
		ProvisionerHelper.setIDMUserGroups(Arrays.asList(group("vncmail", "true"), group("vncerp", "TRUE"), group("vncsafe", "false"),
				group("unknown", "true")), user);
		assertEquals(Arrays.asList(true, true, false, false, false, false),
				Arrays.asList(user.isVncMail(), user.isVncErp(), user.isVncSafe(), user.isVncProject(), user.isVncPortal(), user.isVncTalk()));
	}

	@Test
	public void detailsChangeMailOnlyWhenTheGroupsStayTheSame() {
		final IDMUser before = new IDMUser();
		ProvisionerHelper.setIDMUserGroups(Arrays.asList(group("vncmail", "true")), before);
		// The clone starts with the same groups, so at first only the surname differs and the call
		// answers true. Once vncTalk is switched on the groups differ as well, and the call
		// answers false.
		final IDMUser after = before.clone();
		after.setSn("Other");
		assertTrue(ProvisionerHelper.isUserDetailsChange(before, after));
		after.setVncTalk(true);
		assertFalse(ProvisionerHelper.isUserDetailsChange(before, after));
	}
}
