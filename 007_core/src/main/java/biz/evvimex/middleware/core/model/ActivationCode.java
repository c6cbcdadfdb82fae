/*
 * Models an activation code stored through DataNucleus under JDO. It is keyed by its code string
 * and holds a remaining-use count, a last-change timestamp, an expiry date, an account id, and
 * extension data kept as JSON text. The public getters and setters do not touch the backing fields
 * directly: each first asks the attached StateManager, so values can be loaded on demand and
 * writes are tracked, and on a detached copy each checks the loaded and modified bitsets in
 * dnDetachedState. The constructor, setExtData and decreaseNumberOfUsesLeft all end with
 * changed(), which stamps lastChange. The lower half implements the Persistable and Detachable
 * calls the StateManager drives, and maps field numbers 0 to 5 onto the names in dnFieldNames.
 */
package biz.evvimex.middleware.core.model;

import biz.evvimex.common.StrUtil;

import java.util.BitSet;
import java.util.Date;

import javax.jdo.JDODetachedFieldAccessException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

import org.datanucleus.enhancement.Detachable;
import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.Persistable.ObjectIdFieldConsumer;
import org.datanucleus.enhancement.Persistable.ObjectIdFieldSupplier;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.datanucleus.identity.StringId;

/**
 * Application identity with a single String key: the object id is a StringId built from Code, and
 * detachable copies carry their id, version and field bitsets in dnDetachedState.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION, detachable = "true")
public class ActivationCode extends BaseObject implements Detachable, Persistable
{
    /**
     * The primary key is read straight from this field by dnGetCode and toString, with no load or
     * detach checks, and the public constructor rejects it empty.
     */
    @Persistent
    @PrimaryKey
    public String Code;
    @NotPersistent
    private int m_numberOfUsesLeft;
    @NotPersistent
    private Date m_lastChange;
    @NotPersistent
    private Date m_validUntil;
    @NotPersistent
    private int m_existingAccountId;

    /**
     * Parsed cache of extDataText; it is never stored itself and is rebuilt by getExtData when
     * null.
     */
    @NotPersistent
    private ExtensionData m_extData;
    
    /**
     * JSON form of the extension data, field number 2, read and written only through
     * dnGetextDataText and dnSetextDataText so that loading and change tracking apply.
     */
    @Persistent
    private String extDataText;
    
    /**
     * Plain holder of name, contact and auxiliary strings; the whole object is turned into one
     * JSON string in extDataText by setExtData.
     */
    public static class ExtensionData
    {
        public String FirstName;
        public String LastName;
        public String Title;
        public String CompanyName;
	public String Aux1;
	public String Aux2;
	public String ExternalMailAddress;
	public String MobileNumber;
        public String Creator;
            
	/**
	 * Leaves every field null.
	 */
	public ExtensionData()
	{

	}
        
        public ExtensionData(String title, String firstName, String lastName, String companyName,String externalEMailAddress, String mobileNumber, String aux1, String aux2)
        {
            // Delegates with a null creator, so the JSON written for such data has no creator
            // value set.
            this(title, firstName, lastName, companyName,externalEMailAddress,mobileNumber,aux1,aux2,null);
        }
        
        public ExtensionData(String title, String firstName, String lastName, String companyName,String externalEMailAddress, String mobileNumber, String aux1, String aux2,String creator)
        {
            this.Title          = title;
            this.FirstName      = firstName;
            this.LastName       = lastName;
            this.CompanyName    = companyName;
            this.ExternalMailAddress = externalEMailAddress;
            this.MobileNumber = mobileNumber;
	    this.Aux1 = aux1;
	    this.Aux2 = aux2;
            this.Creator = creator;
        }
    }
    
    public ActivationCode (String code, int numberOfUsesLeft, ExtensionData data, Date validUntil, int existingAccountId)
    {
    	// Any code that StrUtil.isEmpty reports as empty is refused before anything is assigned.
    	if (StrUtil.isEmpty(code))
            throw new IllegalArgumentException("code is null or empty");

        this.Code = code;
        // Values go through the setters; on a new object with no StateManager and no detached
        // state these write the backing fields directly.
        setNumberOfUsesLeft(numberOfUsesLeft);
        setExtData(data);
        setValidUntil(validUntil);
        setExistingAccountId(existingAccountId);
        // setExtData has already stamped lastChange; this final call restamps it once every value
        // is in place.
        changed();
    }

    /**
     * Stamps the current time through setLastChange, so a managed object records lastChange as
     * modified rather than only changing the field.
     */
    public void changed()
    {
        setLastChange (new Date());
    }

    @Persistent
    @Column(sqlType = "INTEGER")
    public int getNumberOfUsesLeft()
    {
        // Field 4: when the object is managed and the field is not loaded yet, the StateManager
        // supplies the value, which may mean a database read.
        if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 4))
            return this.dnStateManager.getIntField(this, 4, dnGetnumberOfUsesLeft());
        // A detached copy may only read fields whose bit is set in the loaded bitset at slot 2;
        // anything else throws instead of returning a stale default.
        if (dnIsDetached() && !((BitSet)this.dnDetachedState[2]).get(4))
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"numberOfUsesLeft\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        return dnGetnumberOfUsesLeft();
    }

    /**
     * Raw read with no load or detach checks, used by the StateManager callbacks and the guarded
     * getter.
     */
    public int dnGetnumberOfUsesLeft()
    {
        return m_numberOfUsesLeft;
    }

    public void setNumberOfUsesLeft (int val)
    {
        // When managed, the StateManager receives old and new values and performs the write, so
        // the change is tracked for the next flush.
        if (this.dnFlags != 0 && this.dnStateManager != null)
        {
            this.dnStateManager.setIntField(this, 4, dnGetnumberOfUsesLeft(), val);
        }
        else
        {
            dnSetnumberOfUsesLeft(val);
            // On a detached copy the field's bit in the modified bitset at slot 3 is set, so
            // dnIsDirty reports the copy and the change can be applied when it is reattached.
            if (dnIsDetached())
                ((BitSet)this.dnDetachedState[3]).set(4);
        }
    }

    public void dnSetnumberOfUsesLeft (int numberOfUses)
    {
        m_numberOfUsesLeft = numberOfUses;
    }

    public void decreaseNumberOfUsesLeft()
    {
        // The count is not clamped: reading 1 gives 0, and reading 0 gives -1. The getter is used
        // so that an unloaded managed value is fetched before subtracting.
        setNumberOfUsesLeft (getNumberOfUsesLeft() - 1);
        changed();
    }

    @Persistent
    @Column(sqlType = "timestamp")
    public Date getLastChange()
    {
        // Field 3, with the same lazy-load path as the other getters; the StateManager returns an
        // Object that is cast to Date.
        if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 3))
            return (Date)this.dnStateManager.getObjectField(this, 3, dnGetlastChange());
        if (dnIsDetached() && !((BitSet)this.dnDetachedState[2]).get(3))
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"lastChange\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        return dnGetlastChange();
    }

    public Date dnGetlastChange()
    {
        return m_lastChange;
    }

    /**
     * Private, so lastChange only moves through changed(); field 3 follows the same managed or
     * detached write path as the public setters.
     */
    private void setLastChange (Date val)
    {
        if (this.dnFlags != 0 && this.dnStateManager != null)
        {
            this.dnStateManager.setObjectField(this, 3, dnGetlastChange(), val);
        }
        else
        {
            dnSetlastChange(val);
            if (dnIsDetached())
                ((BitSet)this.dnDetachedState[3]).set(3);
        }
    }

    public void dnSetlastChange (Date lastChange)
    {
        m_lastChange = lastChange;
    }

    @Persistent
    @Column(sqlType = "timestamp")
    public Date getValidUntil()
    {
        // Field 5; it can be null, since the constructor and setValidUntil accept a null date.
        if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 5))
            return (Date)this.dnStateManager.getObjectField(this, 5, dnGetvalidUntil());
        if (dnIsDetached() && !((BitSet)this.dnDetachedState[2]).get(5))
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"validUntil\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        return dnGetvalidUntil();
    }

    public Date dnGetvalidUntil()
    {
        return m_validUntil;
    }

    public void setValidUntil (Date val)
    {
        // Routed through the StateManager when managed; on a detached copy this marks bit 5 as
        // modified.
        if (this.dnFlags != 0 && this.dnStateManager != null)
        {
            this.dnStateManager.setObjectField(this, 5, dnGetvalidUntil(), val);
        }
        else
        {
            dnSetvalidUntil(val);
            if (dnIsDetached())
                ((BitSet)this.dnDetachedState[3]).set(5);
        }
    }

    public void dnSetvalidUntil (Date validUntil)
    {
        m_validUntil = validUntil;
    }
    
    @Persistent
    @Column(sqlType = "INTEGER", allowsNull = "true")
    public int getExistingAccountId()
    {
        // Field 1; the column allows null, but a primitive int is returned, so an absent value
        // cannot be told apart here.
        if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 1))
            return this.dnStateManager.getIntField(this, 1, dnGetexistingAccountId());
        if (dnIsDetached() && !((BitSet)this.dnDetachedState[2]).get(1))
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"existingAccountId\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        return dnGetexistingAccountId();
    }

    public int dnGetexistingAccountId()
    {
        return m_existingAccountId;
    }

    public void setExistingAccountId (int val)
    {
        // Same write path as the other setters, using field number 1.
        if (this.dnFlags != 0 && this.dnStateManager != null)
        {
            this.dnStateManager.setIntField(this, 1, dnGetexistingAccountId(), val);
        }
        else
        {
            dnSetexistingAccountId(val);
            if (dnIsDetached())
                ((BitSet)this.dnDetachedState[3]).set(1);
        }
    }

    public void dnSetexistingAccountId (int accountId)
    {
        m_existingAccountId = accountId;
    }
    
    // Lazily parsed from the persisted JSON text; null if there is none
    @NotPersistent
    public ExtensionData getExtData()
    {
        // Parses at most once per instance: after that the cached object is returned, so changes
        // made to it reach extDataText only when it is passed back through setExtData.
        if (m_extData == null && !StrUtil.isEmpty(dnGetextDataText(this)))
        {
            m_extData                       = (ExtensionData) StrUtil.fromJson(dnGetextDataText(this), ExtensionData.class);
        }

        return m_extData;
    }
    
    @NotPersistent
    public void setExtData (ExtensionData d)
    {
        // Keeps the cache and the stored text in step; null clears both, so getExtData then
        // returns null.
        this.m_extData = d;
        
        if (d == null)
        	dnSetextDataText(this, null);
        else
        	dnSetextDataText(this, StrUtil.toJson(d));
        
        // Any change to the extension data also stamps lastChange.
        changed();
    }
    
    @Override
    public String toString()
    {
        // The getters used here can trigger loading on a managed object, or throw
        // JDODetachedFieldAccessException on a detached copy that lacks those fields.
        return "Code " + dnGetCode (this) + ", " + getNumberOfUsesLeft() + " left, last changed=" + getLastChange() + ", aId=" + getExistingAccountId();
    }
    
    // ------------------------------------- Enhanced Part Start -------------------------------------
    protected transient StateManager dnStateManager;
    /**
     * Zero when unmanaged; set to 1 when a StateManager is first attached or a managed instance is
     * created. The getters and setters only defer to the StateManager when this is nonzero.
     */
    protected transient byte dnFlags;
    /**
     * Slot layout as used here: 0 object id, 1 version, 2 bitset of fields present in the detached
     * copy, 3 bitset of fields modified since detaching. It is null unless the object is or was
     * detached.
     */
    protected Object[] dnDetachedState;

    private static final byte[] dnFieldFlags;
    private static final Class dnPersistableSuperclass;
    private static final Class[] dnFieldTypes;
    /**
     * Index order in this array defines the field numbers used throughout: 0 Code, 1
     * existingAccountId, 2 extDataText, 3 lastChange, 4 numberOfUsesLeft, 5 validUntil.
     */
    private static final String[] dnFieldNames = __dnFieldNamesInit();
    private static final int dnInheritedFieldCount;

    private static final String[] __dnFieldNamesInit() {
        return new String[]{"Code", "existingAccountId", "extDataText", "lastChange", "numberOfUsesLeft", "validUntil"};
    }

    private static final Class[] __dnFieldTypesInit() {
        // Types are listed in the same index order as dnFieldNames.
        return new Class[]{___dn$loadClass("java.lang.String"), int.class, ___dn$loadClass("java.lang.String"), ___dn$loadClass("java.util.Date"), int.class, ___dn$loadClass("java.util.Date")};
    }

    private static final byte[] __dnFieldFlagsInit() {
        return new byte[]{24, 21, 21, 21, 21, 21};
    }

    /**
     * No persistable superclass contributes fields, so field numbers start at 0 and the detached
     * bit index equals the local index.
     */
    protected static int __dnGetInheritedFieldCount() {
        return 0;
    }

    /**
     * Must match the length of dnFieldNames and the cases in the switch methods below.
     */
    protected static int dnGetManagedFieldCount() {
        return 6;
    }

    private static Class __dnPersistableSuperclassInit() {
        return null;
    }

    static {
        // dnFieldNames is already set by its initializer, which comes earlier in the class, so all
        // four metadata values exist before registration.
        dnFieldTypes = __dnFieldTypesInit();
        dnFieldFlags = __dnFieldFlagsInit();
        dnInheritedFieldCount = __dnGetInheritedFieldCount();
        dnPersistableSuperclass = __dnPersistableSuperclassInit();
        // Registers the metadata along with a prototype built by the protected no-arg constructor,
        // which skips the code validation.
        EnhancementHelper.registerClass(___dn$loadClass("biz.evvimex.middleware.core.model.ActivationCode"), dnFieldNames, dnFieldTypes, dnFieldFlags, dnPersistableSuperclass, new ActivationCode());
    }

    /**
     * Returns the object id through the same path as dnGetObjectId.
     */
    public Object dnGetObjectIdHolder() {
        return dnGetObjectId();
    }

    public void dnCopyKeyFieldsToObjectId(Object oid) {
        // With a single-field key there is no separate id object to fill, so both overloads
        // refuse.
        throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
    }

    public void dnCopyKeyFieldsToObjectId(ObjectIdFieldSupplier fs, Object oid) {
        throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
    }

    protected void dnCopyKeyFieldsFromObjectId(Object oid) {
        // Accepts only a StringId and copies its key into Code directly, bypassing dnSetCode and
        // change tracking.
        if (!(oid instanceof StringId)) {
            throw new ClassCastException("key class is not org.datanucleus.identity.StringId or null");
        }
        StringId o = (StringId)oid;
        this.Code = o.getKey();
    }

    public Object dnNewObjectIdInstance() {
        // Wraps the current Code; if Code is still null, the id carries a null key.
        return new StringId(getClass(), this.Code);
    }

    public Object dnNewObjectIdInstance(Object key) {
        // A null key is refused up front.
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }

        if (!(key instanceof String)) {
            return new StringId(getClass(), (String)key);
        }

        return new StringId(getClass(), (String)key);
    }

    /**
     * Used for registration and dnNewInstance; Code stays null until key fields are copied in.
     */
    protected ActivationCode() {
    }

    /**
     * Hands the key to the consumer as field 0, which is Code.
     */
    public void dnCopyKeyFieldsFromObjectId(ObjectIdFieldConsumer fc, Object oid) {
        if (fc == null) {
            throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
        }
        if (!(oid instanceof StringId)) {
            throw new ClassCastException("oid is not instanceof org.datanucleus.identity.StringId");
        }

        StringId o = (StringId)oid;
        fc.storeStringField(0, o.getKey());
    }

    public final Object dnGetObjectId() {
        // Managed objects ask the StateManager; detached copies return the id saved in slot 0; a
        // transient object has no id and returns null.
        if (this.dnStateManager != null) {
            return this.dnStateManager.getObjectId(this);
        } else {
            if (!this.dnIsDetached()) {
                return null;
            } else {
                return this.dnDetachedState[0];
            }
        }
    }

    public final Object dnGetVersion() {
        // Same three-way split as dnGetObjectId, taking slot 1 for detached copies.
        if (this.dnStateManager != null) {
            return this.dnStateManager.getVersion(this);
        } else {
            if (!this.dnIsDetached()) {
                return null;
            } else {
                return this.dnDetachedState[1];
            }
        }
    }

    protected final void dnPreSerialize() {
        // Only a managed object has anything to prepare before serialization; otherwise nothing
        // happens.
        if (this.dnStateManager != null) {
            this.dnStateManager.preSerialize(this);
        }
    }

    public final ExecutionContextReference dnGetExecutionContext() {
        // Without a StateManager this and the state queries below report null or false.
        return this.dnStateManager != null ? this.dnStateManager.getExecutionContext(this) : null;
    }

    public final Object dnGetTransactionalObjectId() {
        return this.dnStateManager != null ? this.dnStateManager.getTransactionalObjectId(this) : null;
    }

    public final boolean dnIsDeleted() {
        return this.dnStateManager != null ? this.dnStateManager.isDeleted(this) : false;
    }

    public final boolean dnIsDirty() {
        // A detached copy counts as dirty when any bit is set in its modified bitset (length() is
        // 0 only when no bit is set).
        if (this.dnStateManager != null) {
            return this.dnStateManager.isDirty(this);
        } else if (!this.dnIsDetached()) {
            return false;
        } else {
            return !(((BitSet)this.dnDetachedState[3]).length() <= 0);
        }
    }

    public final boolean dnIsNew() {
        return this.dnStateManager != null ? this.dnStateManager.isNew(this) : false;
    }

    public final boolean dnIsPersistent() {
        return this.dnStateManager != null ? this.dnStateManager.isPersistent(this) : false;
    }

    public final boolean dnIsTransactional() {
        return this.dnStateManager != null ? this.dnStateManager.isTransactional(this) : false;
    }

    public void dnMakeDirty(String fieldName) {
        // A detached object has no StateManager, so for a given object at most one of these two
        // branches runs.
        if (this.dnStateManager != null) {
            this.dnStateManager.makeDirty(this, fieldName);
        }

        if (this.dnIsDetached() && fieldName != null) {
            String fldName = null;

            // Keeps only the part after the last '.', so a qualified name such as a class-prefixed
            // field name matches the plain names in dnFieldNames.
            if (fieldName.indexOf(46) >= 0) {
                fldName = fieldName.substring(fieldName.lastIndexOf(46) + 1);
            } else {
                fldName = fieldName;
            }

            // Unknown names fall through the loop and are ignored without error.
            for(int i = 0; i < dnFieldNames.length; ++i) {
                if (dnFieldNames[i].equals(fldName)) {
                    // Marking a field that was not part of the detached copy throws instead of
                    // recording a change that has no value behind it.
                    if (!((BitSet)this.dnDetachedState[2]).get(i + dnInheritedFieldCount)) {
                        throw new JDODetachedFieldAccessException("You have just attempted to access a field/property that hasn't been detached. Please detach it first before performing this operation");
                    }

                    ((BitSet)this.dnDetachedState[3]).set(i + dnInheritedFieldCount);
                    return;
                }
            }
        }

    }

    public final void dnProvideFields(int[] fieldNumbers) {
        // Fields are provided from the last number to the first; an empty array does nothing.
        if (fieldNumbers == null) {
            throw new IllegalArgumentException("argment is null");
        } else {
            int i = fieldNumbers.length - 1;
            if (i >= 0) {
                do {
                    this.dnProvideField(fieldNumbers[i]);
                } while(--i >= 0);

            }
        }
    }

    public final void dnReplaceFields(int[] fieldNumbers) {
        // Fields are replaced in array order, first to last; an empty array does nothing.
        if (fieldNumbers == null) {
            throw new IllegalArgumentException("argument is null");
        } else {
            int i = fieldNumbers.length;
            if (i > 0) {
                int j = 0;

                do {
                    this.dnReplaceField(fieldNumbers[j]);
                } while(++j < i);

            }
        }
    }

    public final void dnReplaceFlags() {
        // Flags come from the StateManager; without one, dnFlags is left unchanged.
        if (this.dnStateManager != null) {
            this.dnFlags = this.dnStateManager.replacingFlags(this);
        }

    }

    /**
     * Synchronized so that two threads cannot attach different managers at once. An existing
     * manager decides its own replacement; a first manager must pass the authorization check and
     * switches dnFlags to 1.
     */
    public final synchronized void dnReplaceStateManager(StateManager sm) {
        if (this.dnStateManager != null) {
            this.dnStateManager = this.dnStateManager.replacingStateManager(this, sm);
        } else {
            EnhancementHelper.checkAuthorizedStateManager(sm);
            this.dnStateManager = sm;
            this.dnFlags = 1;
        }
    }

    public final synchronized void dnReplaceDetachedState() {
        // Only a StateManager may supply new detached state; slot meanings are given at
        // dnDetachedState.
        if (this.dnStateManager == null) {
            throw new IllegalStateException("state manager is null");
        } else {
            this.dnDetachedState = this.dnStateManager.replacingDetachedState(this, this.dnDetachedState);
        }
    }

    public boolean dnIsDetached() {
        // Detached means no StateManager and detached state present; a transient object has
        // neither and is not detached.
        if (this.dnStateManager == null && this.dnDetachedState != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates a managed blank instance with dnFlags 1, so its getters defer to the given manager.
     */
    public Persistable dnNewInstance(StateManager sm) {
        ActivationCode result = new ActivationCode();
        result.dnFlags = 1;
        result.dnStateManager = sm;
        return result;
    }

    /**
     * Like the one-argument form, but also takes the key from the id; a non-StringId id throws
     * ClassCastException.
     */
    public Persistable dnNewInstance(StateManager sm, Object obj) {
        ActivationCode result = new ActivationCode();
        result.dnFlags = 1;
        result.dnStateManager = sm;
        result.dnCopyKeyFieldsFromObjectId(obj);
        return result;
    }

    /**
     * Pulls each field's value from the StateManager by field number, writing the backing field
     * directly so no change is tracked.
     */
    public void dnReplaceField(int fieldNumber) {
        if (this.dnStateManager == null) {
            throw new IllegalStateException("state manager is null");
        } else {
            switch (fieldNumber) {
                case 0:
                    this.Code = this.dnStateManager.replacingStringField(this, fieldNumber);
                    return;
                case 1:
                    this.dnSetexistingAccountId(this.dnStateManager.replacingIntField(this, fieldNumber));
                    return;
                case 2:
                    this.extDataText = this.dnStateManager.replacingStringField(this, fieldNumber);
                    return;
                case 3:
                    this.dnSetlastChange((Date)this.dnStateManager.replacingObjectField(this, fieldNumber));
                    return;
                case 4:
                    this.dnSetnumberOfUsesLeft(this.dnStateManager.replacingIntField(this, fieldNumber));
                    return;
                case 5:
                    this.dnSetvalidUntil((Date)this.dnStateManager.replacingObjectField(this, fieldNumber));
                    return;
                default:
                    throw new IllegalArgumentException("out of field index :" + fieldNumber);
            }
        }
    }

    /**
     * Pushes the raw backing value for the given field number to the StateManager, without load or
     * detach checks.
     */
    public void dnProvideField(int fieldNumber) {
        if (this.dnStateManager == null) {
            throw new IllegalStateException("state manager is null");
        } else {
            switch (fieldNumber) {
                case 0:
                    this.dnStateManager.providedStringField(this, fieldNumber, this.Code);
                    return;
                case 1:
                    this.dnStateManager.providedIntField(this, fieldNumber, this.dnGetexistingAccountId());
                    return;
                case 2:
                    this.dnStateManager.providedStringField(this, fieldNumber, this.extDataText);
                    return;
                case 3:
                    this.dnStateManager.providedObjectField(this, fieldNumber, this.dnGetlastChange());
                    return;
                case 4:
                    this.dnStateManager.providedIntField(this, fieldNumber, this.dnGetnumberOfUsesLeft());
                    return;
                case 5:
                    this.dnStateManager.providedObjectField(this, fieldNumber, this.dnGetvalidUntil());
                    return;
                default:
                    throw new IllegalArgumentException("out of field index :" + fieldNumber);
            }
        }
    }

    /**
     * Raw copy between two instances by field number; the callers check that both share the same
     * manager.
     */
    protected final void dnCopyField(ActivationCode obj, int index) {
        switch (index) {
            case 0:
                this.Code = obj.Code;
                return;
            case 1:
                this.dnSetexistingAccountId(obj.dnGetexistingAccountId());
                return;
            case 2:
                this.extDataText = obj.extDataText;
                return;
            case 3:
                this.dnSetlastChange(obj.dnGetlastChange());
                return;
            case 4:
                this.dnSetnumberOfUsesLeft(obj.dnGetnumberOfUsesLeft());
                return;
            case 5:
                this.dnSetvalidUntil(obj.dnGetvalidUntil());
                return;
            default:
                throw new IllegalArgumentException("out of field index :" + index);
        }
    }

    /**
     * Refuses to copy between objects held by different StateManagers; fields are copied from the
     * last number to the first.
     */
    public void dnCopyFields(Object obj, int[] fieldNumbers) {
        if (this.dnStateManager == null) {
            throw new IllegalStateException("state manager is null");
        } else if (fieldNumbers == null) {
            throw new IllegalStateException("fieldNumbers is null");
        } else if (!(obj instanceof ActivationCode)) {
            throw new IllegalArgumentException("object is not an object of type biz.evvimex.middleware.core.model.ActivationCode");
        } else {
            ActivationCode other = (ActivationCode)obj;
            if (this.dnStateManager != other.dnStateManager) {
                throw new IllegalArgumentException("state managers do not match");
            } else {
                int i = fieldNumbers.length - 1;
                if (i >= 0) {
                    do {
                        this.dnCopyField(other, fieldNumbers[i]);
                    } while(--i >= 0);

                }
            }
        }
    }

    /**
     * The clone starts unmanaged, with dnFlags 0 and no StateManager, while any detached state
     * reference is kept from super.clone().
     */
    private Object dnSuperClone() throws CloneNotSupportedException {
        ActivationCode o = (ActivationCode)super.clone();
        o.dnFlags = 0;
        o.dnStateManager = null;
        return o;
    }

    /**
     * A missing class is turned into NoClassDefFoundError, so a failure during static
     * initialization is reported as a class loading error.
     */
    public static Class ___dn$loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Reads the key field directly; no loading is needed since the key is part of the id.
     */
    public static String dnGetCode(ActivationCode objPC) {
        return objPC.Code;
    }

    public static void dnSetCode(ActivationCode objPC, String val) {
        // A detached copy has no StateManager, so it takes the direct write and then marks bit 0
        // as modified below.
        if (objPC.dnStateManager == null) {
            objPC.Code = val;
        } else {
            objPC.dnStateManager.setStringField(objPC, 0, objPC.Code, val);
        }
        if (objPC.dnIsDetached()) {
            ((BitSet)objPC.dnDetachedState[3]).set(0);
        }
    }

    private static String dnGetextDataText(ActivationCode objPC) {
        // Same lazy-load and detach rules as the public getters, applied to field 2 for the JSON
        // text.
        if (objPC.dnFlags > 0 && objPC.dnStateManager != null && !objPC.dnStateManager.isLoaded(objPC, 2)) {
            return objPC.dnStateManager.getStringField(objPC, 2, objPC.extDataText);
        }
        if (objPC.dnIsDetached() && !((BitSet)objPC.dnDetachedState[2]).get(2)) {
            throw new JDODetachedFieldAccessException("You have just attempted to access field \"extDataText\" yet this field was not detached when you detached the object. Either dont access this field, or detach it when detaching the object.");
        }
        return objPC.extDataText;
    }

    private static void dnSetextDataText(ActivationCode objPC, String val) {
        // Same write rules as the public setters; on a detached copy, bit 2 is marked so the new
        // JSON is applied when it is reattached.
        if (objPC.dnFlags != 0 && objPC.dnStateManager != null) {
            objPC.dnStateManager.setStringField(objPC, 2, objPC.extDataText, val);
        } else {
            objPC.extDataText = val;
            if (objPC.dnIsDetached()) {
                ((BitSet)objPC.dnDetachedState[3]).set(2);
            }
        }
    }

    // ------------------------------------- Enhanced Part End ------------------------------------
}
