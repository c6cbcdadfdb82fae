/*
 * Provides one process-wide DirectoryData that ties together the directory database, an optional
 * OwnCloud database, optional OwnCloud WebDAV, SMS and Zimbra access, per-thread session context
 * and a set of getter objects for directory entities. The static initializer reads site
 * configuration, creates the directory data store, builds SingletonInstance and registers it as
 * user object on each store, so persistence managers created later carry it. Optional back ends
 * are exposed through Has flags and getters that throw UnsupportedOperationException when the back
 * end is absent. Callers set a thread context before session-dependent work and end data access
 * with commit or rollBack, which act on both stores.
 */
package biz.evvimex.middleware.core.datarepository;

import biz.evvimex.common.VNC;
import biz.evvimex.common.exceptions.InvalidArgumentException;
import biz.evvimex.middleware.core.ServiceOperations;
import biz.evvimex.middleware.core.axf.AXFRequestHandler;
import biz.evvimex.middleware.core.axf.AXFTree;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.common.WebServiceSession;
import biz.evvimex.middleware.core.common.WebServiceSessionManager;
import biz.evvimex.middleware.core.dataaccess.OwnCloud;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.middleware.core.dataaccess.swisscomSMS.SMSService;
import biz.evvimex.middleware.core.datarepository.getters.ActivationCodeGetter;
import biz.evvimex.middleware.core.datarepository.getters.AuditLogGetter;
import biz.evvimex.middleware.core.datarepository.getters.ChecksumHistoryGetter;
import biz.evvimex.middleware.core.datarepository.getters.DnsDomainGetter;
import biz.evvimex.middleware.core.datarepository.getters.EMailAddressGetter;
import biz.evvimex.middleware.core.datarepository.getters.EventGetter;
import biz.evvimex.middleware.core.datarepository.getters.FolderGetter;
import biz.evvimex.middleware.core.datarepository.getters.IDMUserGetter;
import biz.evvimex.middleware.core.datarepository.getters.MailServerConfigGetter;
import biz.evvimex.middleware.core.datarepository.getters.MigrationHistoryGetter;
import biz.evvimex.middleware.core.datarepository.getters.OCAppConfigGetter;
import biz.evvimex.middleware.core.datarepository.getters.ObjectRelationGetter;
import biz.evvimex.middleware.core.datarepository.getters.ObjectRelationTypeGetter;
import biz.evvimex.middleware.core.datarepository.getters.OdooUserGetter;
import biz.evvimex.middleware.core.datarepository.getters.OrgUnitGetter;
import biz.evvimex.middleware.core.datarepository.getters.OwncloudUserGetter;
import biz.evvimex.middleware.core.datarepository.getters.PloneUserGetter;
import biz.evvimex.middleware.core.datarepository.getters.PreferencesGetter;
import biz.evvimex.middleware.core.datarepository.getters.PropertyDefinitionGetter;
import biz.evvimex.middleware.core.datarepository.getters.PropertyValueGetter;
import biz.evvimex.middleware.core.datarepository.getters.RedmineUserGetter;
import biz.evvimex.middleware.core.datarepository.getters.UserAccountGetter;
import biz.evvimex.middleware.core.datarepository.getters.VNCTalkConferenceFacade;
import biz.evvimex.middleware.core.datarepository.getters.VncAppConfigGetter;
import biz.evvimex.middleware.core.datarepository.getters.ZimbraUserGetter;
import biz.evvimex.middleware.core.licensing.LicensesManager;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.AutoIntIdObject;
import biz.evvimex.middleware.core.model.ObjectTypes;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.model.exceptions.SessionException;

import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.PersistenceManager;

public class DirectoryData {

	/**
	 * Assigned once in the static initializer, after the configs have been read; every getter
	 * object built here receives this instance.
	 */
	public static final DirectoryData SingletonInstance;

	/**
	 * Store for directory entities; getByTypeAndKey, commit and rollBack all go through it via
	 * getDataStore.
	 */
	private final DirectoryDataStore m_directoryDB;
	/**
	 * May be null when the OwnCloud DB is not configured; isOwnCloudConfigured, getOwnCloudDB,
	 * commit and rollBack each test for null.
	 */
	private final OwnCloudDB m_ownCloudDB;

	/**
	 * Set only by setZimbraInstance; until that method runs with a Zimbra config, HasZimbra stays
	 * false and getZimbra throws.
	 */
	private ZimbraInstance m_zimbra;
	/**
	 * True if a Zimbra instance is configured and "Zimbra" is accessible through {@link #getZimbra()} 
	 */
	public boolean HasZimbra;
	
	/**
	 * Final and set in the constructor from the WebDAV access config; the OwnCloud object is given
	 * this DirectoryData.
	 */
	private final OwnCloud m_owncloudWebdav;
	/**
	 * True if OwnCloud WebDAV is configured and "OwnCloud" is accessible through {@link #getOwnCloud()} 
	 */
	public final boolean HasOwnCloud;


	/**
	 * Private, so SingletonInstance from the static initializer is the only instance built. The
	 * getter fields, serviceOps and LicensesManager are initialized before this body runs, so
	 * objects given this receive it while m_directoryDB and the Has flags are still unset.
	 */
	private DirectoryData(DirectoryDataStore dataStore,
			OwnCloudDB ownCloudDB,
			SMSService.AccessConfig smsServiceAccessConfig,
			OwnCloud.AccessConfig ownCloudWebdavAccessConfig) {

		// dataStore is required and asserted; ownCloudDB may be null and is stored as is.
		m_directoryDB = dataStore; VNC.AssertNotNull(dataStore, "dataStore");
		m_ownCloudDB = ownCloudDB;

		// Both final fields are assigned on each branch, so HasOwnCloud is true exactly when a
		// WebDAV config was supplied.
		if (ownCloudWebdavAccessConfig != null) {
			m_owncloudWebdav = new OwnCloud(ownCloudWebdavAccessConfig, this);
			HasOwnCloud = true;
		}
		else {
			m_owncloudWebdav = null;
			HasOwnCloud = false;
		}

		// Same pattern for SMS: a null config leaves m_smsService null and HasSMSService false,
		// and getSMSService then throws.
		if (smsServiceAccessConfig != null) {
			m_smsService = new SMSService(smsServiceAccessConfig);
			HasSMSService = true;
		}
		else {
			m_smsService = null;
			HasSMSService = false;
		}
	}

	/**
	 * Reads the Zimbra config at call time rather than in the constructor; calling it again
	 * rebuilds the ZimbraInstance and, when configured, replaces the static AXFTree and
	 * AXFRequestHandler.
	 */
	public void setZimbraInstance() {
		ZimbraInstance.AccessConfig zimbraConfig = SiteConfig.Zimbra.getConfig();
		
		debug("Zimbra     is" + ((zimbraConfig != null) ? "" : " NOT") + " configured");
		
		if (zimbraConfig != null) {
			m_zimbra = new ZimbraInstance(zimbraConfig, this);
			HasZimbra = true;
			// The handler is built on the tree assigned just before, so these two assignments must
			// stay in this order; both are static and shared by all code using DirectoryData.
			AXFTree = new AXFTree(SiteConfig.Settings.ProductHostName());
			AXFRequestHandler = new AXFRequestHandler(AXFTree);
		}
		else {
			// Without a config the AXF statics keep whatever values they already had.
			m_zimbra = null;
			HasZimbra = false;
		}
	}

	/**
	 * The Zimbra {@link ZimbraInstance} configured for this {@link DirectoryData}
	 * @throws UnsupportedOperationException if Zimbra not configured
	 */
	public ZimbraInstance getZimbra() {
		if (HasZimbra)
			return m_zimbra;
		else throw new UnsupportedOperationException("Zimbra not configured");
	}

	/**
	 * The OwnCloud WebDAV {@link OwnCloud} configured for this {@link DirectoryData}
	 * @throws UnsupportedOperationException if OwnCloud not configured
	 */
	public OwnCloud getOwnCloud() {
		if (HasOwnCloud)
			return m_owncloudWebdav;
		else throw new UnsupportedOperationException("OwnCloud not configured");
	}

	/**
	 * Created during construction, before the constructor body, with this DirectoryData passed in.
	 */
	@SuppressWarnings("synthetic-access")
	public final ServiceOperations serviceOps = new ServiceOperations(this);

	//=============================================================================================
	// Session Management
	//=============================================================================================

	public static final WebServiceSessionManager Sessions;
	//=============================================================================================
	// SMS Service
	//=============================================================================================

	private final SMSService m_smsService;
	/**
	 * True if the SMS Service is configured and accessible through {@link #getSMSService()} 
	 */	public final boolean HasSMSService;

	/**
	 * Access to the SMS Service
	 * @throws UnsupportedOperationException if the service was not configured
	 */
	public SMSService getSMSService() {
		if (HasSMSService)
			return m_smsService;
		else throw new UnsupportedOperationException("SMS Service not configured");
	}

	//=============================================================================================
	// AXF
	//=============================================================================================

	public static AXFTree AXFTree;
	/**
	 * Both stay null until setZimbraInstance finds a Zimbra config.
	 */
	public static AXFRequestHandler AXFRequestHandler;
	
	//=============================================================================================
	// SESSIONS etc
	//=============================================================================================

	public static class DirectoryContext {
		/**
		 * Wraps one session for one thread; the session is required and cannot be replaced
		 * afterwards.
		 */
		public DirectoryContext(WebServiceSession session) {
			VNC.AssertNotNull(session, "session");
			Session = session;
		}
		public final WebServiceSession Session;
	}

	/**
	 * With a single DirectoryData instance, this gives each thread one slot for its session
	 * context, independent of other threads.
	 */
	private final ThreadLocal<DirectoryContext> threadContext = new ThreadLocal<DirectoryContext>();

	public void setThreadContext(WebServiceSession session) {
		// Replaces any context the thread already had.
		threadContext.set(new DirectoryContext(session));
	}

	public boolean hasThreadContext() {
		if (threadContext.get() != null)
			return true;
		return false;
	}

	/**
	 * Reused threads keep their last context until this is called; afterwards getThreadContext
	 * throws SessionException.
	 */
	public void clearThreadContext() {
		threadContext.set(null);
	}

	/**
	 * Get session data for the current thread. Must always be set
	 * via {@link #setThreadContext(WebServiceSession)} before using this method.
	 * @throws SessionException if no session data have been set
	 */
	public DirectoryContext getThreadContext() {
		DirectoryContext ctx = threadContext.get();
		if (ctx == null)
			throw new SessionException("No session context in this thread.");
		return ctx;
	}

	/**
	 * This and getThreadContextAccount both throw SessionException through getThreadContext when
	 * the thread has no context.
	 */
	public WebServiceSession getThreadContextSession() {
		return getThreadContext().Session;
	}

	public UserAccount getThreadContextAccount() {
		return getThreadContextSession().getAccount();
	}


	//=============================================================================================
	// Persistence
	//=============================================================================================

	/**
	 * Access to the underlying persistence framework
	 */
	public DirectoryDataStore getDataStore() {
		return m_directoryDB;
	}

	/**
	 * Get the OWNCLOUD database (not OwnCloud WebDAV). Throws an exception
	 * if not configured.
	 * @throws UnsupportedOperationException if OwnCloud DB not configured
	 */
	public OwnCloudDB getOwnCloudDB() throws UnsupportedOperationException {
		if (m_ownCloudDB == null)
			throw new UnsupportedOperationException("OwnCloud DB is not configured");
		return m_ownCloudDB;
	}
	
	@SuppressWarnings("synthetic-access")
	public AutoIntIdObject getByTypeAndKey(ObjectTypes type, int key) {
		// Maps the enum value to its persistent implementation class; a type missing from the map
		// is rejected before any database access.
		Class<?> targetClass = ObjectTypes.enumToImplTypeMap.get(type);
		if (targetClass == null) throw new InvalidArgumentException("Invalid taget type: '" + type + "'");
		// Uses the thread's PersistenceManager and begins a transaction if none is active, so the
		// caller must later call commit or rollBack to close it.
		PersistenceManager pm = getDataStore().getOrCreatePersistenceManager();
		try {
			return (AutoIntIdObject)pm.getObjectById(targetClass, key);
		} catch (JDOObjectNotFoundException notFound) { }
		return null;
	}


	//=============================================================================================
	// Services
	//=============================================================================================

	/**
	 * EMailAddress Getter
	 */
	@SuppressWarnings("synthetic-access")
	public final EMailAddressGetter EMailAddresses = new EMailAddressGetter(this);
	
	private ObjectRelationGetter m_relations;
	/**
	 * Created on first call and cached in m_relations, so later calls return the same getter; the
	 * other accessor methods below follow this lazy pattern, while the final getter fields are
	 * built during construction.
	 */
	public ObjectRelationGetter Relations() {
		if (m_relations == null)
			m_relations = new ObjectRelationGetter(this);
		return m_relations;
	}
	
	/**
	 * Built eagerly while the singleton is constructed, like the other final getter fields in this
	 * class.
	 */
	@SuppressWarnings("synthetic-access")
	public final ObjectRelationTypeGetter RelationTypes = new ObjectRelationTypeGetter(this);
	
	@SuppressWarnings("synthetic-access")
	public final AuditLogGetter AuditLog = new AuditLogGetter(this);
	
	@SuppressWarnings("synthetic-access")
	public final EventGetter Events = new EventGetter(this);
	
	@SuppressWarnings("synthetic-access")
	public final VNCTalkConferenceFacade VNCTalkConferences = new VNCTalkConferenceFacade(this);
	
	private VncAppConfigGetter m_config;
	public VncAppConfigGetter VncAppAccessConfigs() {
		if (m_config == null)
			m_config = new VncAppConfigGetter(this);
		return m_config;
	}
	
	private IDMUserGetter m_iDMUsers;
	public IDMUserGetter IDMUsers() {
		if (m_iDMUsers == null)
			m_iDMUsers = new IDMUserGetter(this);
		return m_iDMUsers;
	}
	
	private ZimbraUserGetter m_zimbraUsers;
	public ZimbraUserGetter ZimbraUsers() {
		if (m_zimbraUsers == null)
			m_zimbraUsers = new ZimbraUserGetter(this);
		return m_zimbraUsers;
	}
	
	private RedmineUserGetter m_redmineUsers;
	public RedmineUserGetter RedmineUsers() {
		if (m_redmineUsers == null)
			m_redmineUsers = new RedmineUserGetter(this);
		return m_redmineUsers;
	}
	
	private PloneUserGetter m_ploneUsers;
	public PloneUserGetter PloneUsers() {
		if (m_ploneUsers == null)
			m_ploneUsers = new PloneUserGetter(this);
		return m_ploneUsers;
	}
	
	private OwncloudUserGetter m_owncloudUsers;
	public OwncloudUserGetter OwncloudUsers() {
		if (m_owncloudUsers == null)
			m_owncloudUsers = new OwncloudUserGetter(this);
		return m_owncloudUsers;
	}

	private OdooUserGetter m_odooUsers;
	public OdooUserGetter OdooUsers() {
		if (m_odooUsers == null)
			m_odooUsers = new OdooUserGetter(this);
		return m_odooUsers;
	}

	private MigrationHistoryGetter m_migrationHistory;
	public MigrationHistoryGetter MigrationHistory() {
		if (m_migrationHistory == null)
			m_migrationHistory = new MigrationHistoryGetter(this);
		return m_migrationHistory;
	}

	private ChecksumHistoryGetter m_checksumHistory;
	public ChecksumHistoryGetter ChecksumHistory() {
		if (m_checksumHistory == null)
			m_checksumHistory = new ChecksumHistoryGetter(this);
		return m_checksumHistory;
	}

	private UserAccountGetter m_userAccounts;
	public UserAccountGetter UserAccounts() {
		if (m_userAccounts == null)
			m_userAccounts = new UserAccountGetter(this);
		return m_userAccounts;
	}

	private PropertyDefinitionGetter m_propertyDefinitions;
	/**
	 * Synchronized on this DirectoryData, so concurrent first calls build a single
	 * PropertyDefinitionGetter.
	 */
	public synchronized PropertyDefinitionGetter PropertyDefinitions() {
		if (m_propertyDefinitions == null)
			m_propertyDefinitions = new PropertyDefinitionGetter(this);
		return m_propertyDefinitions;
	}

	private PropertyValueGetter m_propertyValues;
	public PropertyValueGetter PropertyValues() {
		if (m_propertyValues == null)
			m_propertyValues = new PropertyValueGetter(this);
		return m_propertyValues;
	}

	private MailServerConfigGetter m_mailServerConfigs;
	public MailServerConfigGetter MailServerConfigs() {
		if (m_mailServerConfigs == null)
			m_mailServerConfigs = new MailServerConfigGetter(this);
		return m_mailServerConfigs;
	}

	private ActivationCodeGetter m_activationCodes;
	public ActivationCodeGetter ActivationCodes() {
		if (m_activationCodes == null)
			m_activationCodes = new ActivationCodeGetter(this);
		return m_activationCodes;
	}

	private OrgUnitGetter m_orgUnits;
	public OrgUnitGetter OrgUnits() {
		if (m_orgUnits == null)
			m_orgUnits = new OrgUnitGetter(this);
		return m_orgUnits;
	}

	private FolderGetter m_folders;
	public FolderGetter Folders() {
		if (m_folders == null)
			m_folders = new FolderGetter(this);
		return m_folders;
	}

	private DnsDomainGetter m_dnsDomains;
	public DnsDomainGetter DnsDomains() {
		if (m_dnsDomains == null)
			m_dnsDomains = new DnsDomainGetter(this);
		return m_dnsDomains;
	}
	
	/**
	 * True if the OwnCloud DB is configured.
	 * Use {@link #HasOwnCloud} to know if the data can be accessed via WebDAV,
	 * and use {@link #getOwnCloudDB()} to access the DB if it is configured.
	 */
	public boolean isOwnCloudConfigured() {
		// Tests only the database; WebDAV access (HasOwnCloud) comes from a separate config, so
		// either can be present without the other.
		if (m_ownCloudDB != null) return true;
		return false;
	}

	private OCAppConfigGetter m_ocAppConfig;
	/**
	 * Caches an OCAppConfigGetter created on first call, whether or not the OwnCloud DB is
	 * configured.
	 */
	public OCAppConfigGetter OwnCloudAppConfig() {
		if (m_ocAppConfig == null)
			m_ocAppConfig = new OCAppConfigGetter(this);
		return m_ocAppConfig;
	}

	@SuppressWarnings("synthetic-access")
	public final PreferencesGetter Preferences = new PreferencesGetter(this);

	// ============================================================================================
	// ==== Logging ===============================================================================
	// ============================================================================================

	static private void info(String message) { Log.info(DirectoryData.class.getSimpleName(), message); }
	/**
	 * Static so the static initializer can log before SingletonInstance exists; each message is
	 * tagged with the simple class name.
	 */
	static private void debug(String message) { Log.debug(DirectoryData.class.getSimpleName(), message); }
	static private void warn(String message) { Log.warning(DirectoryData.class.getSimpleName(), message);  }
	static private void error(String message) { Log.error(DirectoryData.class.getSimpleName(), message); }
	
	
	// ============================================================================================
	// ==== Commit etc. ===========================================================================
	// ============================================================================================

	public void commit() {
		// Commits the directory store first, then the OwnCloud DB if present; each store closes
		// its thread's PersistenceManager afterwards. The two are separate transactions, so if the
		// directory commit throws, the OwnCloud DB commit is not reached.
		getDataStore().commit();
		if (m_ownCloudDB != null)
			m_ownCloudDB.commit();
	}
	
	public void rollBack() {
		// Same order as commit; each store only logs rollback failures and still closes and clears
		// the thread's PersistenceManager.
		getDataStore().rollback();
		if (m_ownCloudDB != null)
			m_ownCloudDB.rollback();
	}
	
	
	// ============================================================================================
	// ==== Static initialization =================================================================
	// ============================================================================================

	public final LicensesManager LicensesManager = new LicensesManager();

	/**
	 * Runs once at class load, in order: read the SMS config, find the OwnCloud DB, read the
	 * WebDAV config, create the directory store, build SingletonInstance, register it on the
	 * stores, then create Sessions. An exception not caught here fails class initialization, and
	 * later uses of DirectoryData then fail as well.
	 */
	static
	{
		//=============================================================================================
		// Initialize the SMS Service
		//=============================================================================================

		SMSService.AccessConfig smsServiceConfig = null;
		// Holds the failure text for the debug line below; a failing SMS config read is caught and
		// leaves smsServiceConfig null, so SMS is treated as not configured.
		String smsConfigError = "";
		try {
			smsServiceConfig = SiteConfig.SwisscomSMSAPI.getConfig();
		}
		catch(Exception e)
		{
			smsConfigError = " : " + VNC.toShortString(e);
		}

		debug("SmsService is" + ((smsServiceConfig != null) ? "" : " NOT") + " configured" + smsConfigError);

		//=============================================================================================
		// Initialize the OwnCloud DB
		//=============================================================================================

		OwnCloudDB ownCloudDB = OwnCloudDB.defaultSingletonInstanceIfConfigured();

		// Null when the site has no OwnCloud DB; the null is passed to the constructor and skipped
		// when registering user objects.
		debug("OwnCloud   is" + ((ownCloudDB != null) ? "" : " NOT") + " configured");

		//=========================================================================================
		// Read OwnCloud WebDAV access config
		//=========================================================================================

		final OwnCloud.AccessConfig ownCloudWebdavAccessConfig = SiteConfig.OwnCloudWebDAV.getConfig();
		
		// The WebDAV config read above is not wrapped like the SMS one, so an exception from it
		// propagates out of the static initializer.
		debug("OwnCloud webDAV  is" + ((ownCloudWebdavAccessConfig != null) ? "" : " NOT") + " configured");

		//=============================================================================================
		// Creating and assigning singleton
		//=============================================================================================

		final DirectoryDataStore directoryStore = DirectoryDataStore.defaultSingletonInstance();
		// Constructing here also runs the instance field initializers, so the eager getters,
		// serviceOps and LicensesManager are built now while Sessions is still null.
		SingletonInstance = new DirectoryData(directoryStore, ownCloudDB, smsServiceConfig, ownCloudWebdavAccessConfig);

		// The stores were created with a null user object, so the singleton is attached
		// afterwards; only PersistenceManagers created after this call carry it, stored under the
		// DirectoryData class name.
		directoryStore.setUserObject(SingletonInstance);
		if (ownCloudDB != null)
			ownCloudDB.setUserObject(SingletonInstance);
		
		//=============================================================================================

		Sessions = new WebServiceSessionManager();
	}

}
