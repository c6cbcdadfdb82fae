/*
 * Holds three account-set operations keyed by a type string and sets of ids; as written, put
 * stores nothing and both lookups return null.
 */
package biz.evvimex.middleware.core.datarepository;

import biz.evvimex.middleware.core.model.UserAccount;

import java.util.Set;

public class ShadowManager {
    public void put(Set<UserAccount> objects) {

    }

    public Set<UserAccount> getExo(String type, Set<String> exoIds) {
        return null;
    }

    public Set<UserAccount> getInternal(String type, Set<String> vncIds) {
        return null;
    }
}
