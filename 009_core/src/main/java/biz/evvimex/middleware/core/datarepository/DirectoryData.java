/*
 * Creates the single DirectoryData that joins the directory data store, the optional OwnCloudDB,
 * ZimbraInstance and SMSService, and hands out getter objects that each receive this instance. The
 * static block reads site configuration, builds the instance and then attaches it to the stores as
 * their user object. Web service sessions are kept per thread in a ThreadLocal. commit and
 * rollBack end the directory store's work first and the OwnCloudDB's second. Subsystems that are
 * not configured stay null, and their accessors throw UnsupportedOperationException instead of
 * returning null.
 */
package biz.evvimex.middleware.core.datarepository;

import biz.evvimex.common.VNC;
import biz.evvimex.common.exceptions.InvalidArgumentException;
import biz.evvimex.middleware.core.ServiceOperations;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.common.WebServiceSession;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.middleware.core.dataaccess.swisscomSMS.SMSService;
import biz.evvimex.middleware.core.datarepository.getters.ActivationCodeGetter;
import biz.evvimex.middleware.core.datarepository.getters.AuditLogGetter;
import biz.evvimex.middleware.core.datarepository.getters.DnsDomainGetter;
import biz.evvimex.middleware.core.datarepository.getters.EMailAddressGetter;
import biz.evvimex.middleware.core.datarepository.getters.EventGetter;
import biz.evvimex.middleware.core.datarepository.getters.FolderGetter;
import biz.evvimex.middleware.core.datarepository.getters.MailServerConfigGetter;
import biz.evvimex.middleware.core.datarepository.getters.OCAppConfigGetter;
import biz.evvimex.middleware.core.datarepository.getters.ObjectRelationGetter;
import biz.evvimex.middleware.core.datarepository.getters.ObjectRelationTypeGetter;
import biz.evvimex.middleware.core.datarepository.getters.OrgUnitGetter;
import biz.evvimex.middleware.core.datarepository.getters.PreferencesGetter;
import biz.evvimex.middleware.core.datarepository.getters.PropertyDefinitionGetter;
import biz.evvimex.middleware.core.datarepository.getters.PropertyValueGetter;
import biz.evvimex.middleware.core.datarepository.getters.UserAccountGetter;
import biz.evvimex.middleware.core.datarepository.getters.VNCTalkConferenceFacade;
import biz.evvimex.middleware.core.licensing.LicensesManager;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.AutoIntIdObject;
import biz.evvimex.middleware.core.model.ObjectTypes;
import biz.evvimex.middleware.core.model.UserAccount;

import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.PersistenceManager;

public class DirectoryData
{
/////////////////////
// Static Top-ness
/////////////////////	

	public final static DirectoryData SingletonInstance;
	
	/**
	 * Runs once when the class is initialized. Only the SMS config lookup is guarded here. If it
	 * throws, ssmsCfg stays null, SMS counts as not configured, and the exception's short text is
	 * appended to the debug line. Exceptions from the other lookups are not caught.
	 */
	static
	{
		ZimbraInstance.AccessConfig zimbConf = SiteConfig.Zimbra.getConfig();
		
		debug("Zimbra     is" + (zimbConf != null ? "" : " NOT") + " configured" );
		
		SMSService.AccessConfig ssmsCfg = null;
		String smsErrInf = "";
		try
		{
			ssmsCfg = SiteConfig.SwisscomSMSAPI.getConfig();
		}
		catch (Exception e)
		{
			smsErrInf = " : "  + VNC.toShortString(e);
		}
		debug("SmsService is" + (ssmsCfg != null ? "" : " NOT") + " configured"+ smsErrInf);
		
		// Yields null when SiteConfig has no OwnCloudDB configured, which is what the null checks
		// in commit, rollBack, isOwnCloudConfigured and getOwnCloudDB rely on.
		OwnCloudDB ocDB = OwnCloudDB.defaultSingletonInstanceIfConfigured();
		
		debug("OwnCloud   is" + (ocDB != null ? "" : " NOT") + " configured"); 

		DirectoryDataStore dirDB = DirectoryDataStore.defaultSingletonInstance();
		
		SingletonInstance = new DirectoryData(dirDB, ocDB, zimbConf, ssmsCfg);
		
		// Both stores exist before this instance, so the back reference is attached afterwards.
		// For the OwnCloudDB, only persistence managers created from here on carry this instance
		// as a user object.
		dirDB.setUserObject(SingletonInstance);
		
		if (ocDB != null)
			ocDB.setUserObject(SingletonInstance);
	}
	
	
/////////////////////
// Constructors
/////////////////////
	
	private DirectoryData(DirectoryDataStore directoryDataStore, OwnCloudDB ownCloudDB, ZimbraInstance.AccessConfig zimbConf, SMSService.AccessConfig ssmsCfg)
	{
		// Java runs this class's field initializers, such as serviceOps and the getters built with
		// this, before this body. They therefore receive the object while m_directoryDB and the
		// subsystem fields are still unset.
		m_directoryDB = directoryDataStore;
		VNC.AssertNotNull(directoryDataStore,"dataStore");
		
		m_ownCloudDB	= ownCloudDB;

		// Create subsystem contexts
		if (zimbConf != null)
		{
			// The Has flags mirror whether the matching field was built, and the getters test the
			// flag rather than the field.
			m_zimbra = new ZimbraInstance(zimbConf, this);
			HasZimbra = true;
		}
		else
		{
			m_zimbra = null;
			HasZimbra = false;
		}

		if (ssmsCfg != null)
		{
			m_smsService = new SMSService(ssmsCfg);
			HasSMSService = true;
		}
		else
		{
			m_smsService = null;
			HasSMSService = false;
		}

	}
	
/////////////////////
// Service Operations
/////////////////////
	
	private final ZimbraInstance m_zimbra;
	public final boolean HasZimbra;
	
	/**
	 * Throws instead of returning null when no ZimbraInstance was configured. Code that can run
	 * without it should test HasZimbra first.
	 */
	public ZimbraInstance getZimbra()
	{ 
		if (HasZimbra)
			return m_zimbra;
		else
			throw new UnsupportedOperationException("Zimbra not configured");
	}
	
	/**
	 * Built with this before the constructor body runs, like the other final getter fields further
	 * down.
	 */
	public final ServiceOperations serviceOps = new ServiceOperations(this);
	
	private final SMSService m_smsService;
	public final boolean HasSMSService;

	/**
	 * Same rule as getZimbra: test HasSMSService first when SMS is optional.
	 */
	public SMSService getSMSService()
	{ 
		if (HasSMSService)
			return m_smsService;
		else
			throw new UnsupportedOperationException("SMS Service not configured");
	}
	
/////////////////////    
// Session Context 
/////////////////////
	
	public static class DirectoryContext
	{
		public DirectoryContext(WebServiceSession session)
		{	
			VNC.AssertNotNull(session, "session"); 
			Session = session; 
		}

		public final WebServiceSession Session;
	}

	/**
	 * Each DirectoryData has its own ThreadLocal. The constructor is private and only the static
	 * block calls it, so this amounts to one DirectoryContext per thread. Pooled threads keep the
	 * last context until clearThreadContext is called.
	 */
	private final ThreadLocal<DirectoryContext> threadContext = new ThreadLocal<DirectoryContext>();

	/**
	 * A null session is checked by VNC.AssertNotNull in the DirectoryContext constructor before
	 * anything is stored.
	 */
	public void setThreadContext(WebServiceSession session)
	{ 
		threadContext.set(new DirectoryContext(session));
	}
	
	public boolean hasThreadContext()
	{
		return threadContext.get() != null;
	}
		
	/**
	 * Stores null. After this, hasThreadContext returns false and getThreadContext throws.
	 */
	public void clearThreadContext()
	{
		threadContext.set(null);
	}
		
	/**
	 * Throws UnsupportedOperationException when this thread has no context. Code that may run
	 * outside a session should call hasThreadContext first. getThreadContextSession and
	 * getThreadContextAccount pass through here and throw the same way.
	 */
	public DirectoryContext getThreadContext()
	{
		DirectoryContext ctx = threadContext.get();
		if (ctx == null) throw new UnsupportedOperationException("No session context in this thread.");
		
		return ctx;
	}
	
	public WebServiceSession getThreadContextSession() 
	{
		return getThreadContext().Session;
	}
	
	public UserAccount getThreadContextAccount()
	{
		return getThreadContextSession().getAccount();
	}

/////////////////////    
// Data Repository root
/////////////////////

	private final DirectoryDataStore m_directoryDB;

	public DirectoryDataStore getDataStore()
	{ 
		return m_directoryDB;
	}

	private final OwnCloudDB m_ownCloudDB;

	public OwnCloudDB getOwnCloudDB() throws UnsupportedOperationException
	{ 
		if (m_ownCloudDB == null) throw new UnsupportedOperationException("OwnCloud DB is not configured");
		
		return m_ownCloudDB;
	}
	
	

/////////////////////    
// Other
/////////////////////

	/**
	 * A convenience method to re-query a persistent object by its id.
	 * Returns null if no such object exists.
	 */
	public AutoIntIdObject getByTypeAndKey(ObjectTypes targetType, int targetID)
	{
		// A targetType with no entry in enumToImplTypeMap ends in InvalidArgumentException before
		// any database access.
		Class<?> t = ObjectTypes.enumToImplTypeMap.get(targetType);
		
		if (t == null) throw new InvalidArgumentException("Invalid taget type: '" + targetType +"'");
		
		PersistenceManager pm = getDataStore().getOrCreatePersistenceManager();
		
		try
		{
			// For example, if targetType maps to class C and targetID is 7, this calls
			// getObjectById(C, Integer 7). A missing object raises JDOObjectNotFoundException,
			// which is turned into null. A found object that is not an AutoIntIdObject fails the
			// cast with ClassCastException.
			Object o = pm.getObjectById(t, Integer.valueOf(targetID));
			return (AutoIntIdObject)o; 
		}
		catch (JDOObjectNotFoundException e)
		{
			return null;
		}
	}
	
	
/////////////////////    
// Repositories
/////////////////////
	
	public final EMailAddressGetter EMailAddresses = new EMailAddressGetter(this);

	/**
	 * Getters exposed through a method are created on first call and then reused. Unlike the final
	 * fields, they are built after construction, when the data store and subsystems are already
	 * set.
	 */
	private ObjectRelationGetter m_relations;
	public  ObjectRelationGetter Relations()
	{ 
		if (m_relations == null) m_relations = new ObjectRelationGetter(this);
		return m_relations;
	}
	
	public final ObjectRelationTypeGetter RelationTypes = new ObjectRelationTypeGetter(this);

	public final AuditLogGetter AuditLog = new AuditLogGetter(this);

	public final EventGetter Events = new EventGetter(this);
	
	public final VNCTalkConferenceFacade VNCTalkConferences = new VNCTalkConferenceFacade(this);


	private UserAccountGetter m_userAccounts;
	public  UserAccountGetter UserAccounts()
	{ 
		if (m_userAccounts == null) m_userAccounts = new UserAccountGetter(this);
		return m_userAccounts;
	}

	private PropertyDefinitionGetter m_propertyDefinitions;
	/**
	 * This is the only lazy accessor that holds the instance lock during its check and creation.
	 */
	synchronized public PropertyDefinitionGetter PropertyDefinitions()
	{ 
		if (m_propertyDefinitions == null) m_propertyDefinitions = new PropertyDefinitionGetter(this);
		return m_propertyDefinitions;
	}

	private PropertyValueGetter m_propertyValues;
	public PropertyValueGetter PropertyValues()
	{ 
		if (m_propertyValues == null) m_propertyValues = new PropertyValueGetter(this);
		return m_propertyValues;
	}

	private MailServerConfigGetter m_mailServerConfigs;
	public  MailServerConfigGetter MailServerConfigs()
	{ 
		if (m_mailServerConfigs == null) m_mailServerConfigs = new MailServerConfigGetter(this);
		return m_mailServerConfigs;
	}

	private ActivationCodeGetter m_activationCodes;
	public  ActivationCodeGetter ActivationCodes()
	{ 
		if (m_activationCodes == null) m_activationCodes = new ActivationCodeGetter(this);
		return m_activationCodes;
	}
	
	private OrgUnitGetter m_orgUnits;
	public  OrgUnitGetter OrgUnits()
	{ 
		if (m_orgUnits == null) m_orgUnits = new OrgUnitGetter(this);
		return m_orgUnits;
	}

	private FolderGetter m_folders;
	public  FolderGetter Folders()
	{ 
		if (m_folders == null) m_folders = new FolderGetter(this);
		return m_folders;
	}
	
	private DnsDomainGetter m_dnsDomains;
	public  DnsDomainGetter DnsDomains()
	{ 
		if (m_dnsDomains == null) m_dnsDomains = new DnsDomainGetter(this);
		return m_dnsDomains;
	}

    public boolean isOwnCloudConfigured( )
    {
        return m_ownCloudDB != null;
    }
	
	private OCAppConfigGetter m_ocAppConfig;
	public  OCAppConfigGetter OwnCloudAppConfig()
	{ 
		if (m_ocAppConfig == null) m_ocAppConfig = new OCAppConfigGetter(this);
		return m_ocAppConfig;
	}
	
	public final PreferencesGetter Preferences = new PreferencesGetter(this);

/////////////////////    
// Output
/////////////////////
	
	private static void info( String msg )	{ Log.info("DirectoryData", msg);		}
	private static void debug( String msg )	{ Log.debug("DirectoryData", msg);		}
	private static void warn( String msg )	{ Log.warning("DirectoryData", msg);	}
	private static void error( String msg )	{ Log.error("DirectoryData", msg);		}
	

/////////////////////
// Functionality
/////////////////////
	public void commit()
	{
		// The directory store is committed first; if it throws, the OwnCloudDB commit is not
		// attempted. The two commits are separate, so a failure in the second leaves the first
		// committed.
		getDataStore().commit();

		if (m_ownCloudDB != null) m_ownCloudDB.commit();
	}

	public void rollBack()
	{
		// Same order as commit. OwnCloudDB.rollback, inherited from NucleusDataStore, closes its
		// persistence manager and does not rethrow a failing transaction rollback.
		getDataStore().rollback();
		
		if (m_ownCloudDB != null) m_ownCloudDB.rollback();
	}
	
/////////////////////
// Licensing
/////////////////////
	
	public final LicensesManager LicensesManager = new LicensesManager();
	
}
