/*
 * Stores a preference, keyed by an application name, a preference name and an optional user
 * account, with string content, and reads and writes its fields through a DataNucleus JDO state
 * manager. Each public getter first asks an attached state manager for a field it has not yet
 * loaded. On a detached copy, it throws if that field was left out of detachment. Each public
 * setter goes through the state manager when one is attached, and otherwise writes the field
 * directly and marks it changed. The state manager loads and saves through dnReplaceField,
 * dnProvideField and dnCopyFields, which address fields by dnInheritedFieldCount plus the position
 * in dnFieldNames.
 */
package biz.evvimex.middleware.core.model;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.model.PreferenceView;

import java.util.BitSet;

import javax.jdo.JDODetachedFieldAccessException;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

import org.datanucleus.enhancement.Detachable;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;

@PersistenceCapable(detachable = "true")
public class Preference extends AutoIntIdObject implements Detachable, Persistable {

    /**
     * The backing fields are kept out of persistence here because the persisted properties are
     * declared on the getters; the state manager reaches them through the dnGet and dnSet
     * accessors.
     */
    @NotPersistent
    private String m_applicationName;

    @NotPersistent
    private String m_preferenceName;

    /**
     * Null makes the preference global rather than tied to one user, as toString and toViewModel
     * show.
     */
    @NotPersistent
    private UserAccount m_userAccount;

    @NotPersistent
    private String m_content;

    /**
     * Both names must be non-empty, while userAccount may be null and content is not checked. With
     * no state manager attached yet, the setters store directly, so "MyApp" is kept as "myapp".
     */
    public Preference(String applicationName, String preferenceName, UserAccount userAccount, String content)
    {
        VNC.AssertNotNullOrEmpty(applicationName, "appName");
        VNC.AssertNotNullOrEmpty(preferenceName, "preferenceName");

        setApplicationName(applicationName);
        setPreferenceName(preferenceName);
        setUserAccount(userAccount);

        setContent(content);
    }
    
	@Persistent
	public String getApplicationName() {
		// applicationName is relative field 0, its position in dnFieldNames; when an attached
		// manager has not loaded it, the value comes from the manager instead of the field.
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 0 + dnInheritedFieldCount))
			return dnStateManager.getStringField(this, 0 + dnInheritedFieldCount, dnGetapplicationName());
		// Index 2 of dnDetachedState marks the fields that were detached, so reading one left out
		// throws rather than returning the unloaded field value.
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(0 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"applicationName\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetapplicationName();
	}

	public String dnGetapplicationName() {
		return m_applicationName;
	}

	public void setApplicationName(String applicationName) {
		// With a manager attached, the change goes through it so it can track the update;
		// otherwise the field is written directly and, on a detached copy, flagged in index 3, the
		// fields changed while detached.
		if (dnFlags != 0 && dnStateManager != null) {
			dnStateManager.setStringField(this, 0 + dnInheritedFieldCount, dnGetapplicationName(), applicationName);
		} else {
			dnSetapplicationName(applicationName);
			if (dnIsDetached())
				((BitSet) dnDetachedState[3]).set(0 + dnInheritedFieldCount);
		}
	}

	public void dnSetapplicationName(String applicationName) {
		// Lower-casing happens here, so it also covers values loaded in dnReplaceField and copied
		// in dnCopyField; null stays null.
		m_applicationName = applicationName == null ? null : applicationName.toLowerCase();
	}
    
	@Persistent
	public String getPreferenceName() {
		// preferenceName is relative field 2 because dnFieldNames is alphabetical: applicationName
		// 0, content 1, preferenceName 2, userAccount 3.
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 2 + dnInheritedFieldCount))
			return dnStateManager.getStringField(this, 2 + dnInheritedFieldCount, dnGetpreferenceName());
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(2 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"preferenceName\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetpreferenceName();
	}

	public String dnGetpreferenceName() {
		return m_preferenceName;
	}

	public void setPreferenceName(String preferenceName) {
		if (dnFlags != 0 && dnStateManager != null) {
			dnStateManager.setStringField(this, 2 + dnInheritedFieldCount, dnGetpreferenceName(), preferenceName);
		} else {
			dnSetpreferenceName(preferenceName);
			if (dnIsDetached())
				((BitSet) dnDetachedState[3]).set(2 + dnInheritedFieldCount);
		}
	}

	public void dnSetpreferenceName(String preferenceName) {
		m_preferenceName = preferenceName == null ? null : preferenceName.toLowerCase();
	}

	@Persistent
	public UserAccount getUserAccount() {
		// Unlike the string getters, this consults the state manager without checking dnFlags.
		if (dnStateManager != null && !dnStateManager.isLoaded(this, 3 + dnInheritedFieldCount))
			return (UserAccount) dnStateManager.getObjectField(this, 3 + dnInheritedFieldCount, dnGetuserAccount());
		// A detached copy throws only if userAccount was neither detached nor set after detaching,
		// so a value assigned while detached can be read back.
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(3 + dnInheritedFieldCount)
				&& !((BitSet) dnDetachedState[3]).get(3 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"userAccount\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetuserAccount();
	}

	public UserAccount dnGetuserAccount() {
		return m_userAccount;
	}

	public void setUserAccount(UserAccount userAccount) {
		if (dnStateManager == null)
			dnSetuserAccount(userAccount);
		else
			dnStateManager.setObjectField(this, 3 + dnInheritedFieldCount, dnGetuserAccount(), userAccount);
		// Only the direct path reaches a true result here, since dnIsDetached is false whenever a
		// state manager is attached.
		if (dnIsDetached())
			((BitSet) dnDetachedState[3]).set(3 + dnInheritedFieldCount);
	}

	public void dnSetuserAccount(UserAccount userAccount) {
		this.m_userAccount = userAccount;
	}

	@Persistent
	public String getContent() {
		// content is relative field 1.
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 1 + dnInheritedFieldCount))
			return dnStateManager.getStringField(this, 1 + dnInheritedFieldCount, dnGetcontent());
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(1 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"content\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetcontent(); 
	}
	
    public String dnGetcontent() {
		return m_content;
	}

	public void setContent(String content) {
		if (dnFlags != 0 && dnStateManager != null) {
			dnStateManager.setStringField(this, 1 + dnInheritedFieldCount, dnGetcontent(), content);
		} else {
			dnSetcontent(content);
			if (dnIsDetached())
				((BitSet) dnDetachedState[3]).set(1 + dnInheritedFieldCount);
		}
	}
	
	public void dnSetcontent(String content) {
		// Content is kept as given, without the lower-casing applied to the two names.
		this.m_content = content;
	}
	
	/**
	 * Reads through the public getters, so on a detached copy any field left out of detachment
	 * throws here; IsUserSpecific is true exactly when a user account is set.
	 */
	public PreferenceView toViewModel()
	{
		PreferenceView ret = new PreferenceView();
		ret.ApplicationName = getApplicationName();
		ret.PreferenceName = getPreferenceName();
		ret.Content = getContent();
		ret.IsUserSpecific = getUserAccount() != null;
		return ret;
	}

    /**
     * Example: application "mail" and preference "layout" with no user give "mail/layout global";
     * with a user, " for " is followed by the account's own toString.
     */
    public String toString()
    {
    	String ret = getApplicationName() + "/" + getPreferenceName();
    	if (getUserAccount() != null)
    		ret += " for " + getUserAccount();
    	else
    		ret += " global";
        return ret;
    }
	
	/**
	 * Used by dnNewInstance and the static registration; it skips the name checks and leaves this
	 * class's fields null.
	 */
	protected Preference() {}

	@Override
	public void dnMakeDirty(String fieldName) {
		if (dnStateManager != null)
			dnStateManager.makeDirty(this, fieldName);
		if (dnIsDetached() && fieldName != null) {
			String fldName = null;
			// A qualified name such as "biz.evvimex.middleware.core.model.Preference.content" is
			// cut after the last dot to "content" before it is matched against dnFieldNames.
			if (fieldName.indexOf('.') >= 0) {
				fldName = fieldName.substring(fieldName.lastIndexOf('.') + 1);
			} else {
				fldName = fieldName;
			}
			String[] fieldNames = dnFieldNames;
			int count = fieldNames.length;
			for (int i = 0; i < count; i++) {
				if (fieldNames[i].equals(fldName)) {
					BitSet bs = (BitSet) dnDetachedState[3];
					// Only a field that was detached may be marked changed; its bit goes into
					// index 3.
					if (((BitSet) dnDetachedState[2]).get(
							i + dnInheritedFieldCount)) {
						bs.set(i + dnInheritedFieldCount);
					} else {
						throw new JDODetachedFieldAccessException(
								"You have just attempted to access a field/property that hasn't been detached. Please detach it first before performing this operation");
					}
					// A name found in this class ends here; a name not found, or a null name,
					// falls through to the superclass.
					return;
				}
			}
		}
		super.dnMakeDirty(fieldName);
	}

	@Override
	public boolean dnIsDetached() {
		// An attached object has a state manager, so only an object that holds detached state and
		// has no manager counts as detached.
		if ((dnStateManager == null) && (dnDetachedState != null)) {
			return true;
		}
		return false;
	}

	@Override
	public Persistable dnNewInstance(StateManager sm) {
		Preference result = new Preference();
		// A dnFlags value of 1 makes the string getters and setters route through the given
		// manager; dnSuperClone resets it to 0.
		result.dnFlags = 1;
		result.dnStateManager = sm;
		return result;
	}

	@Override
	public Persistable dnNewInstance(StateManager sm, Object obj) {
		Preference result = new Preference();
		result.dnFlags = 1;
		result.dnStateManager = sm;
		result.dnCopyKeyFieldsFromObjectId(obj);
		return result;
	}

	@Override
	public void dnReplaceField(int index) {
		if (dnStateManager == null)
			throw new IllegalStateException("state manager is null");
		// Subtracting dnInheritedFieldCount gives this class's position; absolute numbers that
		// belong to AutoIntIdObject fall to default. Example: with 2 inherited fields, number 4 is
		// case 2, preferenceName.
		switch (index - dnInheritedFieldCount) {
		case 0:
			dnSetapplicationName(dnStateManager.replacingStringField(this, index));
			break;
		case 1:
			dnSetcontent(dnStateManager.replacingStringField(this, index));
			break;
		case 2:
			dnSetpreferenceName(dnStateManager.replacingStringField(this, index));
			break;
		case 3:
			dnSetuserAccount((UserAccount) dnStateManager.replacingObjectField(this, index));
			break;
		default:
			super.dnReplaceField(index);
		}
	}

	@Override
	public void dnProvideField(int index) {
		if (dnStateManager == null)
			throw new IllegalStateException("state manager is null");
		switch (index - dnInheritedFieldCount) {
		case 0:
			dnStateManager.providedStringField(this, index, this.dnGetapplicationName());
			break;
		case 1:
			dnStateManager.providedStringField(this, index, this.dnGetcontent());
			break;
		case 2:
			dnStateManager.providedStringField(this, index, this.dnGetpreferenceName());
			break;
		case 3:
			dnStateManager.providedObjectField(this, index, this.dnGetuserAccount());
			break;
		default:
			super.dnProvideField(index);
		}
	}

	/**
	 * Values pass through the dnSet accessors, so the names are lower-cased again, which leaves
	 * lower-case values unchanged.
	 */
	protected final void dnCopyField(Preference obj, int index) {
		switch (index - dnInheritedFieldCount) {
		case 0:
			dnSetapplicationName(obj.dnGetapplicationName());
			break;
		case 1:
			dnSetcontent(obj.dnGetcontent());
			break;
		case 2:
			dnSetpreferenceName(obj.dnGetpreferenceName());
			break;
		case 3:
			dnSetuserAccount(obj.dnGetuserAccount());
			break;
		default:
			super.dnCopyField(obj, index);
		}
	}

	@Override
	public void dnCopyFields(Object obj, int[] indices) {
		if (dnStateManager == null)
			throw new IllegalStateException("state manager is null");
		if (indices == null)
			throw new IllegalStateException("fieldNumbers is null");
		if (!(obj instanceof Preference)) {
			throw new IllegalArgumentException("object is not an object of type biz.evvimex.middleware.core.model.Preference");
		}
		Preference other = (Preference) obj;
		// Both objects must be managed by the same state manager.
		if (dnStateManager != other.dnStateManager)
			throw new IllegalArgumentException("state managers do not match");
		// Copies from the last index down to the first; an empty array copies nothing.
		int i = indices.length - 1;
		if (i >= 0)
			do {
				dnCopyField(other, indices[i]);
				--i;
			} while (i >= 0);
	}

	/**
	 * Static initializers run in textual order, so these fields are set before the static block
	 * below registers the class.
	 */
	private static final String[] dnFieldNames = __dnFieldNamesInit();

	private static final Class[] dnFieldTypes = __dnFieldTypesInit();

	private static final byte[] dnFieldFlags = __dnFieldFlagsInit();

	private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();

	private static final Class dnPersistableSuperclass = __dnPersistableSuperclassInit();

	static {
		// Registers the field metadata together with a prototype built by the protected
		// constructor, which skips the name assertions.
		EnhancementHelper.registerClass(___dn$loadClass("biz.evvimex.middleware.core.model.Preference"), dnFieldNames, dnFieldTypes,
				dnFieldFlags, dnPersistableSuperclass, new Preference());
	}

	private static final String[] __dnFieldNamesInit() {
		// Positions 0 to 3 are the relative field numbers used by the getters, setters and switch
		// statements, so reordering this array renumbers every field.
		return new String[] { "applicationName", "content", "preferenceName",
				"userAccount" };
	}

	/**
	 * Types line up by position with dnFieldNames.
	 */
	private static final Class[] __dnFieldTypesInit() {
		return new Class[] { ___dn$loadClass("java.lang.String"), 
				___dn$loadClass("java.lang.String"),
				___dn$loadClass("java.lang.String"),
				___dn$loadClass("biz.evvimex.middleware.core.model.UserAccount") };
	}

	private static final byte[] __dnFieldFlagsInit() {
		return new byte[] { 21, 21, 21,
				10 };
	}

	protected static int __dnGetInheritedFieldCount() {
		// This class's field numbers start after AutoIntIdObject's managed fields.
		return AutoIntIdObject.dnGetManagedFieldCount();
	}

	protected static int dnGetManagedFieldCount() {
		// A subclass sees these 4 fields plus the inherited ones.
		return 4 + AutoIntIdObject.dnGetManagedFieldCount();
	}

	private static Class __dnPersistableSuperclassInit() {
		return ___dn$loadClass("biz.evvimex.middleware.core.model.AutoIntIdObject");
	}

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError, an Error, so the
	 * method can be called from static initializers.
	 */
	public static Class ___dn$loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	private Object dnSuperClone()
			throws CloneNotSupportedException {
		// The clone gets flags 0 and no state manager, so it is not managed by the original's
		// manager.
		Preference o = (Preference) super.clone();
		o.dnFlags = 0;
		o.dnStateManager = null;
		return o;
	}
}
