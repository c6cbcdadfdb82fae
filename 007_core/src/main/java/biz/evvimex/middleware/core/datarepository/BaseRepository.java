/*
 * Base class for repositories that each serve one persistent type. The constructor records the
 * type, reads its PersistenceCapable annotation to see whether the identity type is NONDURABLE,
 * and builds a log name like "Foo-facade". It then puts itself into a static map under that type.
 * getByIds loads many objects at once and keeps dropping ids the store cannot find until the fetch
 * succeeds.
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

import javax.jdo.PersistenceManager;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;

import org.datanucleus.exceptions.NucleusObjectNotFoundException;

public abstract class BaseRepository {

	protected final Class<?> TargetClass;
	protected final DirectoryData ParentFacade;
	protected final boolean IsNonIdentityType;
	
	private final String LogName;	
	
	/**
	 * Asks the data store for a persistence manager on every call, so no manager is kept in this
	 * object.
	 */
	protected PersistenceManager m_pm() { return getDataStore().getOrCreatePersistenceManager(); }

	/**
	 * Shared by all subclasses; a second repository built for the same type replaces the first
	 * entry.
	 */
	private static final Map<Class<? extends BaseObject>, BaseRepository> typedRepositories =
		new HashMap<Class<? extends BaseObject>, BaseRepository>();

	protected BaseRepository(Class<? extends BaseObject> targetType, DirectoryData parentFacade) {

		VNC.AssertNotNull(targetType, "targetType");
		VNC.AssertNotNull(parentFacade, "parentFacade");

		this.TargetClass = targetType;
		this.ParentFacade = parentFacade;

		PersistenceCapable persistenceAnnotation = TargetClass.getAnnotation(PersistenceCapable.class);
		this.IsNonIdentityType = (persistenceAnnotation != null && 
				persistenceAnnotation.identityType() == IdentityType.NONDURABLE);

		LogName = new StringBuilder(TargetClass.getSimpleName()).append("-facade").toString();

		typedRepositories.put(targetType, this);
	}

	protected NucleusDataStore getDataStore() {
		return ParentFacade.getDataStore();
	}

	@SuppressWarnings("unchecked")
	protected <TObject extends AutoIntIdObject, TKey> Collection<TObject> getByIds(
			Collection<TKey> keys,
			Class<?> oidClass) {
		
		// A set, so duplicate keys produce a single object id.
		HashSet<Object> oids = new HashSet<Object>();

		for (TKey key : keys)
			oids.add(m_pm().newObjectIdInstance(oidClass, key));

		Collection<TObject> result = null;
		
		boolean done = false;
		// Each NucleusObjectNotFoundException removes the one failing id, then the fetch is
		// retried. Example: with keys 1, 2 and 3, where 2 is missing, the first try fails on 2 and
		// the second returns objects 1 and 3. If the failed id cannot be removed, the loop would
		// repeat forever, so it throws instead.
		while (!done) {
			try {
				result = (Collection<TObject>) m_pm().getObjectsById(oids, true);
				done = true;
			} catch (NucleusObjectNotFoundException onEx) {
				debug(new StringBuilder("getObjectsById() failed for '").append(onEx.getFailedObject()).append("'").toString());
				if (!oids.remove(onEx.getFailedObject())) {
					throw new RuntimeException(
							new StringBuilder("Unable to remove failing key (")
							.append(onEx.getFailedObject()).append(") from query - aborting.").toString());
				}
			}
		}
		// Guards callers against a null result by returning an empty list.
		if (result == null)
			return new ArrayList<TObject>();
		return result;
	}

	protected void debug(String s) { Log.debug(LogName, s); }
	protected void info(String s) { Log.info(LogName, s); }
	protected void error(String s) { Log.error(LogName, s); }
	protected void warn(String s) { Log.warning(LogName, s); }
}
