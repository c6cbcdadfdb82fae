/*
 * Adds lookup by primary key to the typed repository, using the JDO persistence manager returned
 * by m_pm(). getById maps a null key or an absent object to null. getByIds loads a batch and
 * retries without each key that fails until the rest loads. Saving, deleting and queries are
 * inherited unchanged from TypedRepository.
 */
package biz.evvimex.middleware.core.datarepository;

import biz.evvimex.middleware.core.model.BaseObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import javax.jdo.JDOObjectNotFoundException;

import org.datanucleus.exceptions.NucleusObjectNotFoundException;

public class TypedKeyedRepository<TObject extends BaseObject, TKey> extends TypedRepository<TObject> {

    public TypedKeyedRepository(Class<TObject> targetClass, DirectoryData parentFacade) {
        super(targetClass, parentFacade);
    }

    public TObject getById(TKey key) {
        if (key == null) {
            return null;
        }
        // JDOObjectNotFoundException is caught so a missing object returns null instead of
        // propagating.
        try {
            return ((TObject) m_pm().getObjectById(TargetClassTyped, key));
        } catch (JDOObjectNotFoundException e) {
            return null;
        }
    }

    public Collection<TObject> getByIds(Collection<TKey> keys) {
        // A HashSet drops duplicate keys, so each object id is requested once.
        Collection<Object> oids = new HashSet<Object>();
        for (TKey key : keys) {
            oids.add(m_pm().newObjectIdInstance(TargetClassTyped, key));
        }
        boolean done = false;
        Collection<TObject> result = null;
        // Each pass either loads every remaining id or removes the one id the exception names and
        // tries again. With keys {1, 2, 3} and 2 absent, the second pass loads 1 and 3.
        while (!done) {
            try {
                result = ((Collection<TObject>)m_pm().getObjectsById(oids, true));
                done = true;
            } catch (NucleusObjectNotFoundException e) {
                debug("getObjectsById() failed for '" + e.getFailedObject() + "'");
                // If the named id cannot be removed, retrying would fail the same way forever, so
                // the loop aborts instead.
                if (!oids.remove(e.getFailedObject())) {
                    throw new RuntimeException("Unable to remove failing key (" + e.getFailedObject() + ") from query - aborting.");
                }
            }
        }
        // A null result from the manager becomes an empty list.
        if (result == null) {
            return new ArrayList<>();
        }
        return result;
    }




}
