/*
 * Checks that the shared user comparator orders accounts by the fourth constructor argument and
 * then the third.
 */
package biz.evvimex.middleware.api.testing;

import biz.evvimex.middleware.core.ServiceOperations;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.model.AccountState;

import java.util.Arrays;

import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CoreTests
{

	@Test
	public void userAccountSorting()
	{
		UserAccount u1 = new UserAccount("x", "p", "a", "a", AccountState.Active);
		UserAccount u2 = new UserAccount("x", "p", "b", "a", AccountState.Active);
		UserAccount u3 = new UserAccount("x", "p", "a", "b", AccountState.Active);
		UserAccount name12[] = new UserAccount[] { u3, u2, u1 };
		// Input is the expected order reversed: u1 and u2 tie on the fourth argument, a, so the
		// third argument (a before b) puts u1 first, and u3 sorts last on its fourth argument, b.
		Arrays.sort(name12, ServiceOperations.UsersByLastThenFirstName);
		Assert.assertArrayEquals("wrong order after sort", new UserAccount[] { u1, u2, u3 }, name12);
	}
}
