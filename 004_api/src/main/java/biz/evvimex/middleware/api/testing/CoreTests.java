/*
 * Checks that the last-then-first-name comparator puts three user accounts into the expected
 * order.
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
public class CoreTests {
    
    @Test
    public void userAccountSorting() {
        //aa, ba, ab
        UserAccount a1 = new UserAccount("x", "p", "a", "a", AccountState.Active);
        // Expected order a1, a2, a3: a1 and a2 share the fourth value "a" and are split by the
        // third ("a" before "b"). a3 sorts last on its fourth value "b".
        UserAccount a2 = new UserAccount("x", "p", "b", "a", AccountState.Active);
        UserAccount a3 = new UserAccount("x", "p", "a", "b", AccountState.Active);
        
        //ab, ba, aa
        UserAccount[] accounts = new UserAccount[] {a3, a2, a1};
        // Starts from the reverse of the expected order, so every element must move.
        Arrays.sort(accounts, ServiceOperations.UsersByLastThenFirstName);
        
        //aa, ba, ab
        Assert.assertArrayEquals("wrong order after sort", new UserAccount[] {a1, a2, a3}, accounts);
    }

}
