/*
 * Wraps a JDO PersistenceManagerFactory built from database settings and fixed DataNucleus
 * options, and gives each thread its own PersistenceManager with an open transaction.
 * getOrCreatePersistenceManager creates the manager and begins a transaction on demand. commit or
 * rollback then ends the transaction, closes the manager and clears the thread's slot, so the next
 * call starts fresh. The transaction methods are synchronized on the instance, so calls from
 * different threads run one at a time even though each works on its own manager.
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

public class NucleusDataStore
{
/////////////////////
// Constructors
/////////////////////

	public NucleusDataStore
		(
			String dbType, String dbHost, String dbName, String dbUser, String dbPass, String persistenceUnitName,
			Map<String,String> properties,
			Object userObject
		)
	{
		// Any failure while building the factory is printed to standard output and rethrown
		// unchanged.
		try
		{
			VNC.AssertNotNullOrEmpty( persistenceUnitName, "persistenceUnitName");
			VNC.AssertNotNullOrEmpty( dbType, "dbType");
	
			// Host and name are not checked, so a null value becomes the text null inside the URL.
			// The query part fixes UTF-8 and autoReconnect.
			String dbUrl = "jdbc:" + dbType + "://" + dbHost + "/" + dbName + "?" + "useUnicode=true&characterEncoding=UTF-8&autoReconnect=true";
						
			// Caller properties are copied first and the fixed options are put afterwards, so a
			// caller key matching one of them is overwritten. Other keys, such as OwnCloudDB's
			// identifier case, pass through unchanged.
			HashMap<String,String> jdoOpts = properties != null ? new HashMap<String, String>(properties) : new HashMap<String, String>();
			jdoOpts.put( "javax.jdo.option.ConnectionURL", dbUrl);
			// Only postgresql, pgsql and mysql have entries in dbDrivers; any other dbType puts
			// null as the driver name.
			jdoOpts.put( "javax.jdo.option.ConnectionDriverName", dbDrivers.get(dbType));
			jdoOpts.put( "javax.jdo.option.ConnectionUserName", dbUser);
			jdoOpts.put( "javax.jdo.option.ConnectionPassword", dbPass);
	
			jdoOpts.put( "javax.jdo.option.RetainValues", "true");
			jdoOpts.put( "datanucleus.allowAttachOfTransient", "true");
			jdoOpts.put( "datanucleus.RetainValues", "true");
			jdoOpts.put( "datanucleus.NontransactionalWrite", "true");
			jdoOpts.put( "datanucleus.NontransactionalRead", "true");
			
			// Don't use default sql type names
			jdoOpts.put( "datanucleus.rdbms.useDefaultSqlType", "false");
			
			jdoOpts.put( "datanucleus.DetachAllOnCommit", "false");
			jdoOpts.put( "datanucleus.DetachAllOnRollback", "false");
			jdoOpts.put( "datanucleus.detachedState", "all");
			jdoOpts.put( "datanucleus.CopyOnAttach", "false");
			jdoOpts.put( "datanucleus.maxFetchDepth", "-1");
			jdoOpts.put( "datanucleus.query.jdoql.allowAll", "true");
			jdoOpts.put( "datanucleus.connection.singleConnectionPerExecutionContext", "false");
			jdoOpts.put( "datanucleus.nontx.atomic", "true");
			jdoOpts.put( "datanucleus.Multithreaded", "true");
			jdoOpts.put( "datanucleus.TransactionType", "RESOURCE_LOCAL");
			jdoOpts.put( "datanucleus.connection.nontx.releaseAfterUse", "true");
			// Timeouts are in milliseconds: 10 seconds for reads and 45 seconds for writes.
			jdoOpts.put( "datanucleus.datastoreReadTimeout", "10000");
			jdoOpts.put( "datanucleus.datastoreWriteTimeout", "45000");
			
			jdoOpts.put( "datanucleus.plugin.pluginRegistryBundleCheck", "NONE");
			
	
			// The persistence unit name selects the unit definition, and the entries of this map
			// are applied on top of it.
			m_pmf = JDOHelper.getPersistenceManagerFactory( jdoOpts, persistenceUnitName );
		
			m_userObject = userObject;
		}
		catch(Throwable t)
		{
			System.out.println("Error getting PersistenceManager for '" + persistenceUnitName + "'");
			VNC.printError(t, ">");
			throw t;
		}
	}
	
	protected final static HashMap<String, String> dbDrivers = new HashMap<String, String>();

	static{
		dbDrivers.put("postgresql", "org.postgresql.Driver");
		dbDrivers.put("pgsql", "org.postgresql.Driver");
		dbDrivers.put("mysql", "com.mysql.jdbc.Driver");
	}
	
	/**
	 * DirectoryData sets itself here after construction, and only managers created afterwards
	 * receive it.
	 */
	public void setUserObject(Object userObject)
	{
		m_userObject = userObject;
	}
	
	
/////////////////////
// Instance data
/////////////////////

	public  boolean DebugPersistenceManagerHandling = false;

	protected PersistenceManagerFactory m_pmf;
	
	private Object m_userObject;

/////////////////////
// Transactions and Persistence Manager creation (per thread)
/////////////////////	

	private final ThreadLocal<PersistenceManager> l_persistenceManager = new ThreadLocal<PersistenceManager>();

	/**
	 * Returns this thread's manager or null; it never creates one.
	 */
	public synchronized PersistenceManager getPersistenceManager()
	{
		return l_persistenceManager.get();
	}

	@SuppressWarnings("deprecation")
	public synchronized PersistenceManager getOrCreatePersistenceManager()
	{
		PersistenceManager pm = getPersistenceManager();
		if (pm == null)
		{
			// Create PersistenceManager for thread if necessary
			pm = m_pmf.getPersistenceManager();

			if (DebugPersistenceManagerHandling) Log.debug("DataStore", Thread.currentThread() + " created PersistenceManager " + pm);

			// Deep load into detached objects
			pm.getFetchPlan().setMaxFetchDepth( -1 )
							 .setDetachmentOptions(FetchPlan.DETACH_LOAD_FIELDS);

			// Store for thread
			l_persistenceManager.set(pm);

			// The user object is stored under its class name, so code holding the manager can
			// fetch it with that key.
			if (m_userObject != null) pm.putUserObject(m_userObject.getClass().getName(), m_userObject);
		}

		// Get transaction
		Transaction trans = pm.currentTransaction();
		// Every call makes sure a transaction is active. A manager still in the slot after a
		// failed commit rolled its transaction back gets a new transaction here.
		if (!trans.isActive())
		{
			if ( DebugPersistenceManagerHandling ) Log.debug("DataStore", Thread.currentThread() + " starting " + trans + " on " + pm);
			
			// Start Transaction for thread
			trans.begin( );
			trans.setRetainValues( true );
		}

		return pm;
	}

	public synchronized void startTransaction()
	{
		getOrCreatePersistenceManager();
		
		// Returns nothing by intention.
		// Starts a transaction on thread - the transaction will later be closed when committing or rolling back.
	}

	public synchronized void commit()
	{
		PersistenceManager pm = getPersistenceManager();
		if (pm != null)
		{
			Transaction trans = pm.currentTransaction();
			// With no active transaction nothing is committed, but the manager is still closed and
			// the slot cleared.
			if (trans.isActive())
			{
				if (DebugPersistenceManagerHandling) Log.debug("DataStore", Thread.currentThread() + " committing " + trans + " on " + pm);
				
				try
				{
					// Commit the thread's transaction
					trans.commit();
				}
				catch (Exception e)
				{
					// On failure the transaction is rolled back if still active and the exception
					// is rethrown. The close below is skipped, so the manager stays in the
					// thread's slot until a later rollback or commit closes it.
					Log.warning("DataStore", "Commit transaction failed:" + VNC.toVerboseString(e));
			
					if (trans.isActive()) try { trans.rollback(); } catch (Exception e2) { }
					
					throw e;
				}
			}
			
			try
			{
				// Close PersistenceManager for Thread
				pm.close();
			}
			finally
			{
				// Clears the slot even when close throws, so the thread does not keep a closed
				// manager.
				l_persistenceManager.set( null );
			}
		}
	}

	public synchronized void rollback()
	{
		PersistenceManager pm = getPersistenceManager();
		if (pm != null)
		{
			Transaction trans = pm.currentTransaction();
			if (trans.isActive())
			{
				if ( DebugPersistenceManagerHandling ) Log.debug("DataStore", Thread.currentThread() + " rolling back " + trans + " on " + pm);
				
				// Roll back the thread's transaction
				try
				{
					pm.currentTransaction().rollback();
				}
				catch(Exception e)
				{
					// Rollback failures are treated as non-fatal.
					if ( DebugPersistenceManagerHandling ) Log.debug("DataStore", "Transaction rollback failed (non-fatal): " + VNC.toShortString(e));
				}
			}
			
			// Close and slot clearing run whether or not the rollback succeeded. This makes
			// rollback the way to release a manager left behind by a failed commit.
			try
			{
				// Close PersistenceManager for Thread
				pm.close();
			}
			finally
			{
				l_persistenceManager.set( null );
			}
		}
	}
}
