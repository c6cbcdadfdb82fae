/*
 * Base class for repositories that each serve one persistent class within a DirectoryData. The
 * constructor records the class and registers the repository in a static map keyed by it. All
 * database access goes through m_pm(), which gets the current thread's PersistenceManager from the
 * data store, with a transaction already started. getByIds fetches many objects in one call and
 * drops keys that are not found.
 */
package biz.evvimex.middleware.core.datarepository;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.AutoIntIdObject;
import biz.evvimex.middleware.core.model.BaseObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jdo.PersistenceManager;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;

import org.datanucleus.exceptions.NucleusObjectNotFoundException;

@SuppressWarnings("JDODatastoreInspection")
public abstract class BaseRepository {

	protected final Class<?> TargetClass;
	protected final DirectoryData ParentFacade;
	protected final boolean IsNonIdentityType;
	private final String LogName;

	/**
	 * Looked up anew on each call, so after a commit or rollback on this thread has closed the
	 * manager, the next call gets a fresh manager with a new transaction.
	 */
	protected PersistenceManager m_pm() {
		return getDataStore().getOrCreatePersistenceManager();
	}
	
	/**
	 * Shared by all repositories; constructing a second repository for the same class replaces the
	 * earlier entry.
	 */
	private static final Map<Class<? extends BaseObject>, BaseRepository> typedRepositories = new HashMap<>();
	
	protected BaseRepository(Class<? extends BaseObject> targetType, DirectoryData parentFacade) {
		VNC.AssertNotNull(targetType, "targetType");
		VNC.AssertNotNull(parentFacade, "parentFacade");
		TargetClass = targetType;
		ParentFacade = parentFacade;
		PersistenceCapable persistenceCapable = TargetClass.getAnnotation(PersistenceCapable.class);
		IsNonIdentityType = persistenceCapable != null && persistenceCapable.identityType() == IdentityType.NONDURABLE;
		LogName = TargetClass.getSimpleName() + "-facade";
		typedRepositories.put(targetType, this);
	}

	protected NucleusDataStore getDataStore() {
		return ParentFacade.getDataStore();
	}

	@SuppressWarnings("unchecked")
	protected <TObject extends AutoIntIdObject, TKey> Collection<TObject> getByIds(Collection<TKey> idList, Class<?> implType) {
		// A set, so duplicate ids collapse into one lookup, and the returned objects follow the
		// set's order rather than idList's.
		Set<Object> keys = new HashSet<>();
		for( Object key: idList )
			keys.add(m_pm().newObjectIdInstance(implType,key));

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

	protected void debug(String message) {
		Log.debug(LogName, message);
	}

	protected void info(String message) {
		Log.info(LogName, message);
	}

	protected void error(String message) {
		Log.error(LogName, message);
	}

	protected void warn(String message) {
		Log.warning(LogName, message);
	}

}
