/*
 * Process-wide entry point to directory data, built once in the static initializer from site
 * configuration and registered on the shared DirectoryDataStore as the user object that new
 * PersistenceManagers carry. It exposes one getter object per entity kind, some created eagerly as
 * final fields and some lazily on first call, each given this instance. A per-thread
 * DirectoryContext holds the web-service session of the request being served. Callers set it
 * before using the getThreadContext* accessors and clear it afterwards. commit and rollBack end
 * the calling thread's transaction through the data store.
 */
package biz.evvimex.middleware.core.datarepository;

import biz.evvimex.common.VNC;
import biz.evvimex.common.exceptions.InvalidArgumentException;
import biz.evvimex.middleware.core.ServiceOperations;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.common.WebServiceSession;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.middleware.core.datarepository.getters.EventGetter;
import biz.evvimex.middleware.core.datarepository.getters.HistoryEntryGetter;
import biz.evvimex.middleware.core.datarepository.getters.KeyValue_SS_EntryGetter;
import biz.evvimex.middleware.core.datarepository.getters.ObjectRelationGetter;
import biz.evvimex.middleware.core.datarepository.getters.ObjectRelationTypeGetter;
import biz.evvimex.middleware.core.datarepository.getters.PreferencesGetter;
import biz.evvimex.middleware.core.datarepository.getters.PropertyDefinitionGetter;
import biz.evvimex.middleware.core.datarepository.getters.PropertyValueGetter;
import biz.evvimex.middleware.core.datarepository.getters.UserAccountGetter;
import biz.evvimex.middleware.core.datarepository.getters.VNCTalkConferenceFacade;
import biz.evvimex.middleware.core.datarepository.getters.WhiteBoardDataGetter;
import biz.evvimex.middleware.core.licensing.LicensesManager;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.AutoIntIdObject;
import biz.evvimex.middleware.core.model.ObjectTypes;
import biz.evvimex.middleware.core.model.UserAccount;

import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.PersistenceManager;

public class DirectoryData {
	
	public final static DirectoryData SingletonInstance;
	
	static {
		// A null config means no Zimbra access: the constructor then leaves m_zimbra null and
		// HasZimbra false.
		final ZimbraInstance.AccessConfig zimbraConfig = SiteConfig.Zimbra.getConfig();
		debug("Zimbra     is" + (zimbraConfig != null ? "" : " NOT") + " configured");
		final DirectoryDataStore dataStore = DirectoryDataStore.defaultSingletonInstance();
		SingletonInstance = new DirectoryData(dataStore, zimbraConfig);
		// Set only after construction, so a PersistenceManager created on this thread before this
		// line does not carry the user object.
		dataStore.setUserObject(SingletonInstance);
	}

	/**
	 * Immutable holder for one thread's session; a null session is rejected at construction.
	 */
	public static class DirectoryContext {
		public final WebServiceSession Session;
		public DirectoryContext(WebServiceSession session) {
			VNC.AssertNotNull(session, "session");
			Session = session;
		}
	}

	private final ZimbraInstance m_zimbra;
	public final boolean HasZimbra;

	/**
	 * Throws instead of returning null when Zimbra is not configured, so callers that can run
	 * without it should test HasZimbra first.
	 */
	public ZimbraInstance getZimbra() {
		if (HasZimbra)
			return m_zimbra;
		throw new UnsupportedOperationException("Zimbra not configured");
	}

	private final DirectoryDataStore m_directoryDB;

	/**
	 * Instance field initializers such as serviceOps and the getter fields run before this body,
	 * so those objects are constructed while m_directoryDB and m_zimbra are still unset.
	 */
	private DirectoryData(DirectoryDataStore dataStore, ZimbraInstance.AccessConfig zimbraConfig) {
		m_directoryDB = dataStore;
		VNC.AssertNotNull(dataStore, "dataStore");
		if (zimbraConfig != null) {
			m_zimbra = new ZimbraInstance(zimbraConfig, this);
			HasZimbra = true;
		} else {
			m_zimbra = null;
			HasZimbra = false;
		}
	}

	public final ServiceOperations serviceOps = new ServiceOperations(this);

	/**
	 * Each thread sees only its own context; setThreadContext replaces any earlier one, and
	 * clearing stores null so hasThreadContext turns false.
	 */
	private final ThreadLocal<DirectoryContext> threadContext = new ThreadLocal<DirectoryContext>();
	
	public void setThreadContext(WebServiceSession session) {
		threadContext.set(new DirectoryContext(session));
	}
	
	public boolean hasThreadContext() {
		return threadContext.get() != null;
	}

	public void clearThreadContext() {
		threadContext.set(null);
	}

	/**
	 * Throws rather than returning null, so the getThreadContext* accessors below fail fast on a
	 * thread that has no session set.
	 */
	public DirectoryContext getThreadContext() {
		DirectoryContext dc = threadContext.get();
		if (dc == null)
			throw new UnsupportedOperationException("No session context in this thread.");
		return dc;
	}
	
	public WebServiceSession getThreadContextSession() {
		return getThreadContext().Session;
	}

	public UserAccount getThreadContextAccount() {
		return getThreadContextSession().getAccount();
	}

	public  DirectoryDataStore getDataStore() {
		return m_directoryDB;
	}

	/**
	 * The enum is mapped to its implementation class through ObjectTypes.enumToImplTypeMap. An
	 * unmapped type throws, and a missing row returns null. The lookup uses the thread's manager,
	 * so it leaves a transaction open until commit or rollBack.
	 */
	public AutoIntIdObject getByTypeAndKey(ObjectTypes type, int id) {
		final Class<?> implClass = ObjectTypes.enumToImplTypeMap.get(type);
		if (implClass == null)
			throw new InvalidArgumentException("Invalid taget type: '"+type+"'");
		PersistenceManager pm = getDataStore().getOrCreatePersistenceManager();
		try {
			return (AutoIntIdObject) pm.getObjectById(implClass, id);
		} catch (JDOObjectNotFoundException e) {
			return null;
		}
	}

	/**
	 * Created on first call and then reused; only PropertyDefinitions below is synchronized, so
	 * the other lazy accessors do no locking.
	 */
	private ObjectRelationGetter m_relations = null;
	public ObjectRelationGetter Relations() {
		if (m_relations == null)
			m_relations = new ObjectRelationGetter(this);
		return m_relations;
	}
	
	public final ObjectRelationTypeGetter RelationTypes = new ObjectRelationTypeGetter(this);
	
	public final EventGetter Events = new EventGetter(this);
	
	public final VNCTalkConferenceFacade VNCTalkConferences = new VNCTalkConferenceFacade(this);

	private UserAccountGetter m_userAccounts;
	public UserAccountGetter UserAccounts() {
		if (m_userAccounts == null)
			m_userAccounts = new UserAccountGetter(this);
		return m_userAccounts;
	}
	private PropertyDefinitionGetter m_propertyDefinitions;
	public synchronized  PropertyDefinitionGetter PropertyDefinitions() {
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

	public final PreferencesGetter Preferences = new PreferencesGetter(this);

	public final WhiteBoardDataGetter WhiteBoardData = new WhiteBoardDataGetter(this);
		
	public final HistoryEntryGetter HistoryEntries = new HistoryEntryGetter(this);
		
	public final KeyValue_SS_EntryGetter KeyValueEntries_SS = new KeyValue_SS_EntryGetter(this);

	private static void info(String message) {
		Log.info("DirectoryData", message);
	}

	private static void debug(String message) {
		Log.debug("DirectoryData", message);
	}

	@SuppressWarnings("unused")
	private static void warn(String message) {
		Log.warning("DirectoryData", message);
	}

	@SuppressWarnings("unused")
	private static void error(String message) {
		Log.error("DirectoryData", message);
	}
	
	/**
	 * Commits and then closes and unbinds the thread's PersistenceManager. The next data access on
	 * the thread starts a new one.
	 */
	public void commit() {
		getDataStore().commit();
	}

	public void rollBack() {
		getDataStore().rollback();
	}

	public final LicensesManager LicensesManager = new LicensesManager();

}//--------- class DirectoryData ---------//
