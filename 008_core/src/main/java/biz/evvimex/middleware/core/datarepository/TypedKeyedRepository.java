/*
 * Repository for one persistent class whose objects are looked up by keys of type TKey, working on
 * the class in TargetClassTyped through the inherited m_pm(). getById loads one object, and
 * getByIds loads many in a single datastore call, leaving out the keys that are not found.
 */
package biz.evvimex.middleware.core.datarepository;

import biz.evvimex.middleware.core.model.BaseObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.jdo.JDOObjectNotFoundException;

import org.datanucleus.exceptions.NucleusObjectNotFoundException;

@SuppressWarnings("JDODatastoreInspection")
public class TypedKeyedRepository<TObject extends BaseObject, TKey> extends TypedRepository<TObject> {

	public TypedKeyedRepository(Class<TObject> targetClass, DirectoryData parentFacade) {
		super(targetClass, parentFacade);
	}

	/**
	 * Returns null for a null id or for an id with no stored object; any other exception
	 * propagates.
	 */
	public TObject getById(TKey id) {
		try {
			if( id == null )
				return null;
			return m_pm().getObjectById(TargetClassTyped, id);
		} catch (JDOObjectNotFoundException e) {
			return null;
		}
	}

	/**
	 * Duplicate ids collapse in the set, and results follow the set's order. Example: ids 4 and 7
	 * with 7 missing returns only the object for 4 after one retry, and a null idList fails in the
	 * first loop.
	 */
	@SuppressWarnings("unchecked")
	public Collection<TObject> getByIds(Collection<TKey> idList) {
		Set<Object> keys = new HashSet<Object>();
		for( TKey key: idList )
			keys.add(m_pm().newObjectIdInstance(TargetClassTyped,key));

		Collection<TObject> result = null;
		boolean success = false;
		// retry without each key that could not be found
		while( !success ) {
			try {
				result = (Collection<TObject>) m_pm().getObjectsById(keys, true);
				success = true;
			} catch(NucleusObjectNotFoundException e) {
				debug("getObjectsById() failed for '" + e.getFailedObject() + "'");
				if( !keys.remove(e.getFailedObject()))
					throw new RuntimeException("Unable to remove failing key (" + e.getFailedObject() + ") from query - aborting.");
			}
		}
		if( result == null )
			result = new ArrayList<>();
		return result;
	}

}
