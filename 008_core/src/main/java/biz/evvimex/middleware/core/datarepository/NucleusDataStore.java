/*
 * Wraps a JDO PersistenceManagerFactory built from connection details plus a fixed set of
 * DataNucleus options, and keeps one PersistenceManager per thread. getOrCreatePersistenceManager
 * creates the thread's manager on first use, attaches the optional user object and ensures a
 * transaction is active, so every access through it runs inside a transaction. commit and rollback
 * end that transaction, close the manager and unbind it from the thread, and the next access
 * starts over. A thread that never calls either keeps its manager and open transaction bound.
 */
package biz.evvimex.middleware.core.datarepository;

import biz.evvimex.common.VNC;
import biz.evvimex.common.exceptions.InvalidArgumentException;
import biz.evvimex.middleware.core.logging.Log;

import java.util.HashMap;
import java.util.Map;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Transaction;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({"Duplicates", "JDODatastoreInspection"})
public class NucleusDataStore {

	// Maps the accepted dbType names to JDBC driver classes; "pgsql" is an alias of "postgresql".
	protected static final HashMap<String,String> dbDrivers = new HashMap<>();
	
	static {
		dbDrivers.put("postgresql", "org.postgresql.Driver");
		dbDrivers.put("pgsql", "org.postgresql.Driver");
		dbDrivers.put("mysql", "com.mysql.jdbc.Driver");
	}
	
	public boolean DebugPersistenceManagerHandling = false;

	protected PersistenceManagerFactory m_pmf;

	private Object m_userObject;

	public NucleusDataStore(String dbType, String dbHostName, String dbName, String dbUser, String dbPassword, String persistenceUnitName, Map<String, String> overrideSettings, Object context) {
		try {
			VNC.AssertNotNullOrEmpty(persistenceUnitName, "persistenceUnitName");
			VNC.AssertNotNullOrEmpty(dbType,"dbType");
			final String dbDriver = dbDrivers.get(dbType);
			if (StringUtils.isEmpty(dbDriver))
				throw new InvalidArgumentException("Invalid db type name : '"+dbType+"'");
			if ("pgsql".equals(dbType))
				dbType = "postgresql";

			String url = "jdbc:" + dbType + "://" + dbHostName + "/" + dbName + "?useUnicode=true&characterEncoding=UTF-8&autoReconnect=true";
			// The caller's map is copied, so it is never changed. The fixed options written below
			// overwrite any caller entry with the same key, while other caller keys pass through.
			HashMap<String, String> override = overrideSettings != null ? new HashMap<>(overrideSettings) : new HashMap<String, String>();
			override.put("javax.jdo.option.ConnectionURL", url);
			override.put("javax.jdo.option.ConnectionDriverName", dbDriver);
			override.put("javax.jdo.option.ConnectionUserName", dbUser);
			override.put("javax.jdo.option.ConnectionPassword", dbPassword);
			override.put("javax.jdo.option.RetainValues", "true");
			override.put("datanucleus.allowAttachOfTransient", "true");
			override.put("datanucleus.RetainValues", "true");
			override.put("datanucleus.NontransactionalWrite", "true");
			override.put("datanucleus.NontransactionalRead", "true");
			override.put("datanucleus.rdbms.useDefaultSqlType", "false");
			override.put("datanucleus.DetachAllOnCommit", "false");
			override.put("datanucleus.DetachAllOnRollback", "false");
			override.put("datanucleus.detachedState", "all");
			override.put("datanucleus.CopyOnAttach", "false");
			// -1 means no limit on fetch depth, matching the fetch plan set on each new manager.
			override.put("datanucleus.maxFetchDepth", "-1");
			override.put("datanucleus.query.jdoql.allowAll", "true");
			override.put("datanucleus.connection.singleConnectionPerExecutionContext", "false");
			override.put("datanucleus.nontx.atomic", "true");
			// Each manager is used by a single thread, which the ThreadLocal below ensures.
			override.put("datanucleus.Multithreaded", "false");
			override.put("datanucleus.TransactionType", "RESOURCE_LOCAL");
			override.put("datanucleus.connection.nontx.releaseAfterUse", "true");
			override.put("datanucleus.datastoreReadTimeout", "10000");
			override.put("datanucleus.datastoreWriteTimeout", "45000");
			override.put("datanucleus.plugin.pluginRegistryBundleCheck", "NONE");

			m_pmf = JDOHelper.getPersistenceManagerFactory(override, persistenceUnitName);
			m_userObject = context;

		} catch( Throwable e ) {
			System.out.println("Error getting PersistenceManager for '" +persistenceUnitName + "'");
			VNC.printError(e, ">");
			throw e;
		}
	}

	// Affects only managers created after this call; existing ones keep whatever they were given.
	public void setUserObject(Object o) {
		m_userObject = o;
	}

	private final ThreadLocal<PersistenceManager> l_persistenceManager = new ThreadLocal<PersistenceManager>();

	// Returns null when the thread has no manager; unlike getOrCreatePersistenceManager, it
	// creates nothing.
	public PersistenceManager getPersistenceManager() {
		return l_persistenceManager.get();
	}

	public PersistenceManager getOrCreatePersistenceManager() {
		PersistenceManager pm = getPersistenceManager();
		
		if (pm == null) {
			pm = m_pmf.getPersistenceManager();
			if( DebugPersistenceManagerHandling )
				Log.debug("DataStore",Thread.currentThread() +" created PersistenceManager "+ pm);
			pm.getFetchPlan().setMaxFetchDepth(-1).setDetachmentOptions(1);
			l_persistenceManager.set(pm);
			// Stored under its class name, so code holding the manager can fetch it by that key.
			if (m_userObject != null)
				pm.putUserObject(m_userObject.getClass().getName(), m_userObject);
		}	
		
		// Also runs for an existing manager, so a manager whose transaction was ended directly
		// gets a new one begun.
		final Transaction transaction = pm.currentTransaction();
		if( !transaction.isActive() ) {
			if( DebugPersistenceManagerHandling )
				Log.debug("DataStore",Thread.currentThread() +" starting "+ transaction+ " on "+ pm );
			transaction.begin();
			transaction.setRetainValues(true);
		}
		return pm;
	}

	public void startTransaction() {
		getOrCreatePersistenceManager();
	}

	// Does nothing if the thread has no manager. When commit fails, a rollback is tried and its
	// own error ignored, and the original exception propagates before the close below; a later
	// rollback() call still closes and unbinds the manager.
	public void commit() {
		final PersistenceManager pm = getPersistenceManager();
		if( pm == null )
			return;
		Transaction t = pm.currentTransaction();
		if( t.isActive() ) {
			if( DebugPersistenceManagerHandling )
				Log.debug("DataStore",Thread.currentThread() +" committing "+ t+ " on "+ pm );
			try {
				t.commit();
			} catch (Exception e) {
				Log.warning("DataStore", "Commit transaction failed:"+VNC.toVerboseString(e));
				if (t.isActive()) try {t.rollback();} catch (Exception unused) {}
				throw e;
			}
		}
		// The finally unbinds the manager even if close throws, so the next access on this thread
		// always creates a new one.
		try {
			pm.close();
		} finally {
			l_persistenceManager.set(null);
		}
	}

	// Rollback errors are swallowed and logged only in debug mode, so this never fails on the
	// rollback itself. Close and unbind are always attempted.
	public void rollback() {
		final PersistenceManager pm = getPersistenceManager();
		if( pm == null )
			return;
		Transaction t = pm.currentTransaction();
		if( t.isActive() ) {
			if( DebugPersistenceManagerHandling )
				Log.debug("DataStore",Thread.currentThread() +" rolling back "+ t + " on "+pm );
			try {
				pm.currentTransaction().rollback();
			} catch (Exception ignore) {
				if( DebugPersistenceManagerHandling )
					Log.debug("DataStore","Transaction rollback failed (non-fatal): " + VNC.toShortString(ignore));
			}
		}
		try {
			pm.close();
		} finally {
			l_persistenceManager.set(null);
		}
	}

    
}
