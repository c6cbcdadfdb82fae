/*
 * Builds a JDO PersistenceManagerFactory from database coordinates, caller properties and fixed
 * DataNucleus settings, then gives each thread its own PersistenceManager through a ThreadLocal.
 * getOrCreatePersistenceManager opens the thread's manager if needed and begins a transaction
 * whenever none is active; commit or rollback ends that transaction, closes the manager and clears
 * the thread's slot, so the next access starts a fresh manager. The manager and transaction
 * methods are synchronized on the store instance, and an optional user object is put into each new
 * manager.
 */
package biz.evvimex.middleware.core.datarepository;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.logging.Log;

import java.util.HashMap;
import java.util.Map;

import javax.jdo.FetchPlan;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Transaction;

/**
 * Shared base class for data repositories using a persistence framework.
 */
public class NucleusDataStore {
	
	/**
	 * Maps a dbType to its JDBC driver class; an unlisted type leaves a null driver name in the
	 * properties.
	 */
	protected static final HashMap<String,String> dbDrivers = new HashMap<String,String>();
	static
	{
		dbDrivers.put("postgresql", "org.postgresql.Driver");
		dbDrivers.put("pgsql", "org.postgresql.Driver");
		dbDrivers.put("mysql", "com.mysql.jdbc.Driver");
	}
	
	/**
	 * Enables debug tracing of PersistenceManager handling.
	 */
	public boolean DebugPersistenceManagerHandling = true;

	/**
	 * @param dbType "postgresql", "mysql", "pgsql"
	 * @param persistenceProperties Optional persistence provider specific properties. Can be null.
	 * @param userObject will be put into the {@link PersistenceManager}s persistence manager
	 */
	public NucleusDataStore(
			String dbType,
			String hostName,
			String dbName,
			String userName,
			String password,
			String persistenceUnitName,
			Map<String,String> persistenceProperties,
			Object userObject)
	{
		try {
		VNC.AssertNotNullOrEmpty(persistenceUnitName, "persistenceUnitName");
		VNC.AssertNotNullOrEmpty(dbType, "dbType");
		
		if ("pgsql".equals(dbType))
			dbType = "postgresql";
		
		final String url =
				new StringBuilder("jdbc:").append(dbType).append("://")
					.append(hostName)
					.append("/")
					.append(dbName)
					.append("?useUnicode=true&characterEncoding=UTF-8&autoReconnect=true").toString();
		debug("initializing DB @ " + url);

		@SuppressWarnings("synthetic-access")
		HashMap<String,String> props =
			(persistenceProperties != null) ? new HashMap<String,String>(persistenceProperties) : new HashMap<String,String>();
		props.put("javax.jdo.option.ConnectionURL", url);
		props.put("javax.jdo.option.ConnectionDriverName", dbDrivers.get(dbType));
		props.put("javax.jdo.option.ConnectionUserName", userName);
		props.put("javax.jdo.option.ConnectionPassword", password);
		props.put("javax.jdo.option.RetainValues", "true");
		props.put("datanucleus.allowAttachOfTransient", "true");
		props.put("datanucleus.RetainValues", "true");
		// Reads and writes outside a transaction are allowed, and RetainValues keeps field values
		// available after commit.
		props.put("datanucleus.NontransactionalWrite", "true");
		props.put("datanucleus.NontransactionalRead", "true");
		props.put("datanucleus.rdbms.useDefaultSqlType", "false");
		props.put("datanucleus.DetachAllOnCommit", "false");
		props.put("datanucleus.DetachAllOnRollback", "false");
		props.put("datanucleus.detachedState", "all");
		props.put("datanucleus.CopyOnAttach", "false");
		props.put("datanucleus.maxFetchDepth", "-1");
		// The level-2 cache is off, so each PersistenceManager reads from the database instead of
		// sharing cached objects.
		props.put("datanucleus.cache.level2.type", "none");
		props.put("datanucleus.query.jdoql.allowAll", "true");
		props.put("datanucleus.connection.singleConnectionPerExecutionContext", "false");
		props.put("datanucleus.nontx.atomic", "true");
		props.put("datanucleus.Multithreaded", "true");
		props.put("datanucleus.TransactionType", "RESOURCE_LOCAL");
		props.put("datanucleus.connection.nontx.releaseAfterUse", "true");
		// Read and write timeouts are in milliseconds: 10 s and 45 s.
		props.put("datanucleus.datastoreReadTimeout", "10000"); 
		props.put("datanucleus.datastoreWriteTimeout", "45000"); 
		props.put("datanucleus.plugin.pluginRegistryBundleCheck", "NONE"); 
		
		// Combines these properties with the named persistence unit to build the one factory that
		// serves every thread.
		m_pmf = JDOHelper.getPersistenceManagerFactory(props, persistenceUnitName);

		m_userObject = userObject;
		
	} catch (Throwable e) {
		System.out.println("Error getting PersistenceManager for '" + persistenceUnitName + "'");
		VNC.printError(e, ">");
		throw e;
	} }
	
	protected PersistenceManagerFactory m_pmf;
	private Object m_userObject;
	
	/**
	 * Only managers created after this call receive the new object; managers already attached to
	 * threads keep what they had.
	 */
	public void setUserObject(Object userObject) {
		m_userObject = userObject;
	}
	
	private final ThreadLocal<PersistenceManager> l_persistenceManager = new ThreadLocal<PersistenceManager>();

	/**
	 * Get the {@link PersistenceManager} for the current thread's transaction if set.
	 * Return null if not set.
	 */
	public synchronized PersistenceManager getPersistenceManager() {
		return l_persistenceManager.get();
	}

	/**
	 * Get a {@link PersistenceManager} for the current thread's transaction.
	 * Create a new one if not set.
	 */
	@SuppressWarnings("synthetic-access")
	public synchronized PersistenceManager getOrCreatePersistenceManager() {
		PersistenceManager pm = getPersistenceManager();
		if (pm == null) {
			pm = m_pmf.getPersistenceManager();
			if (this.DebugPersistenceManagerHandling)
				Log.debug("DataStore", Thread.currentThread() + " created PersistenceManager " + pm);
			pm.getFetchPlan().setMaxFetchDepth(-1).setDetachmentOptions(FetchPlan.DETACH_LOAD_FIELDS);
			l_persistenceManager.set(pm);
			// Stored under the object's class name, so a DirectoryData user object is found under
			// that class's full name.
			if (m_userObject != null)
				pm.putUserObject(m_userObject.getClass().getName(), m_userObject);
		}

		// Runs on every call, not only for new managers, so a manager whose transaction has ended
		// gets a new one begun.
		Transaction tx = pm.currentTransaction();
		if (!tx.isActive()) {
			if (this.DebugPersistenceManagerHandling)
				Log.debug("DataStore", Thread.currentThread() + " starting " + tx + " on " + pm);
			tx.begin();
			tx.setRetainValues(true);
		}

		return pm;
	}

	/**
	 * Start transaction if not yet started
	 */
	public synchronized void startTransaction() {
		getOrCreatePersistenceManager();
	}

	/**
	 * Commit transaction and remove connection
	 */
	@SuppressWarnings("synthetic-access")
	public synchronized void commit() {
		// A thread without a manager makes this a no-op; a manager with no active transaction is
		// just closed.
		PersistenceManager pm = getPersistenceManager();
		if (pm != null) {
			Transaction tx = pm.currentTransaction();
			if (tx.isActive())
			{
				if (this.DebugPersistenceManagerHandling)
					Log.debug("DataStore", Thread.currentThread() + " committing " + tx + " on " + pm);

				// On failure the transaction is rolled back if still active and the exception
				// propagates before the close step, so the manager stays attached to the thread
				// until a later commit or rollback.
				try {
					tx.commit();
				}
				catch(Exception e)
				{
					Log.warning("DataStore", "Commit transaction failed:" + VNC.toVerboseString(e));
					if (tx.isActive()) {
						try { tx.rollback(); } catch (Exception rbEx) { }
					}
					throw e;
				}
			}
			try {
				pm.close();
			}finally{
				// Clears the slot even if close throws, so the next getOrCreatePersistenceManager
				// opens a new manager.
				l_persistenceManager.set(null);
			}
		}
	}

	/**
	 * Roll back transaction and remove connection
	 */
	@SuppressWarnings("synthetic-access")
	public synchronized void rollback() {
		PersistenceManager pm = getPersistenceManager();
		if (pm != null) {
			Transaction tx = pm.currentTransaction();
			if (tx.isActive())
			{
				if (this.DebugPersistenceManagerHandling)
					Log.debug("DataStore", Thread.currentThread() + " rolling back " + tx + " on " + pm);

				// Rollback failures are only logged, and only when debug tracing is on; the
				// manager is still closed and cleared below.
				try {
					pm.currentTransaction().rollback();
				} catch (Exception e)
				{
					if (this.DebugPersistenceManagerHandling)
						Log.debug("DataStore", "Transaction rollback failed (non-fatal): " + VNC.toShortString(e));
				}
			}
			try {
				pm.close();
			}finally{
				l_persistenceManager.set(null);
			}
		}
	}

	protected void debug(String message) {
		Log.debug(getClass().getSimpleName(), message);
	}

}
