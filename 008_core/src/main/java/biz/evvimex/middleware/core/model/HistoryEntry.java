/*
 * HistoryEntry holds one history record: a HistoryEntryClass category, a key, a long timestamp,
 * optional text content and an optional UserAccount. The public getters and setters pass through
 * the DataNucleus StateManager when one is attached, so the persistence layer handles lazy loading
 * and change tracking; otherwise they read and write the m_ fields through the dn-prefixed
 * accessors. A detached instance keeps its object id, version and two BitSets in dnDetachedState:
 * slot 2 marks which field numbers were detached and slot 3 which were changed since. Field
 * numbers 0 to 4 follow the alphabetical dnFieldNames order (content, historyClass, key,
 * timeStamp, userAccount), and the accessors, dnProvideField, dnReplaceField and dnCopyField all
 * use that numbering.
 */
package biz.evvimex.middleware.core.model;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.model.HistoryEntryClass;

import java.util.BitSet;

import javax.jdo.JDODetachedFieldAccessException;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.Index;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

import org.datanucleus.enhancement.Detachable;
import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;

/**
 * With nondurable identity there are no key fields, so the key-copy methods below are empty and
 * dnNewObjectIdInstance returns null.
 */
@PersistenceCapable(identityType = IdentityType.NONDURABLE, detachable = "true")
public class HistoryEntry extends BaseObject implements Detachable, Persistable {
    /**
     * Leaves content and userAccount null; toString reports such an entry as "global".
     */
    public HistoryEntry(HistoryEntryClass entryClass, String key, long timeStamp) {
        this(entryClass, key, timeStamp, null, null);
    }

    /**
     * Each value goes through its public setter; on a freshly built object there is no state
     * manager, so the values land in the fields via the dn setters, where entryClass and key pass
     * VNC assertions.
     */
    public HistoryEntry(HistoryEntryClass entryClass, String key, long timeStamp, String content, UserAccount userAccount) {
        setHistoryClass(entryClass);
        setKey(key);
        setTimeStamp(timeStamp);
        setContent(content);
        setUserAccount(userAccount);
    }


    @Persistent
    public HistoryEntryClass getHistoryClass() {
        // Field number 1 is historyClass; when the object is managed and the field is not loaded
        // yet, the state manager supplies the value, receiving the current field value.
        if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 1)) {
            return (HistoryEntryClass) this.dnStateManager.getObjectField(this, 1, dnGethistoryClass());
        }
        // A detached copy may read a field only if its bit is set in the detached set, slot 2 of
        // dnDetachedState.
        if (dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(1)) {
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"historyClass\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        }
        return dnGethistoryClass();
    }

    public HistoryEntryClass dnGethistoryClass() {
        return this.m_class;
    }

    /**
     * When managed, the change goes through the state manager so it is recorded; otherwise the
     * field is written directly and, on a detached copy, bit 1 of the modified set (slot 3) is set
     * so the change is seen when the object is attached again.
     */
    public void setHistoryClass(HistoryEntryClass entryClass) {
        if (this.dnFlags != 0 && this.dnStateManager != null) {
            this.dnStateManager.setObjectField(this, 1, dnGethistoryClass(), entryClass);
        } else {
            dnSethistoryClass(entryClass);
            if (dnIsDetached()) {
                ((BitSet) this.dnDetachedState[3]).set(1);
            }
        }
    }

    /**
     * Values loaded by the state manager in dnReplaceField are assigned to m_class directly and do
     * not pass this assertion; it applies to the constructor, the public setter's direct path and
     * dnCopyField.
     */
    public void dnSethistoryClass(HistoryEntryClass entryClass) {
        VNC.AssertNotNull(entryClass, "historyClass");

        this.m_class = entryClass;
    }




    @Persistent
    public String getKey() {
        // Field number 2 is key.
        if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 2)) {
            return this.dnStateManager.getStringField(this, 2, dnGetkey());
        }
        if (dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(2)) {
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"key\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        }
        return dnGetkey();
    }

    public String dnGetkey() {
        return this.m_key;
    }

    public void setKey(String key) {
        if (this.dnFlags != 0 && this.dnStateManager != null) {
            this.dnStateManager.setStringField(this, 2, dnGetkey(), key);
        } else {
            dnSetkey(key);
            if (dnIsDetached()) {
                ((BitSet) this.dnDetachedState[3]).set(2);
            }
        }
    }

    /**
     * As with historyClass, dnReplaceField assigns m_key directly, so only the constructor,
     * setKey's direct path and dnCopyField reach this check.
     */
    public void dnSetkey(String key) {
        VNC.AssertNotNullOrEmpty(key, "key");

        this.m_key = key;
    }



    /**
     * Stored as a LONGVARCHAR column; field number 0, and dnSetcontent accepts null without
     * checks.
     */
    @Persistent
    @Column(sqlType = "LONGVARCHAR")
    public String getContent() {
        if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 0)) {
            return this.dnStateManager.getStringField(this, 0, dnGetcontent());
        }
        if (dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(0)) {
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"content\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        }
        return dnGetcontent();
    }

    public String dnGetcontent() {
        return this.m_content;
    }

    public void setContent(String content) {
        if (this.dnFlags != 0 && this.dnStateManager != null) {
            this.dnStateManager.setStringField(this, 0, dnGetcontent(), content);
        } else {
            dnSetcontent(content);
            if (dnIsDetached()) {
                ((BitSet) this.dnDetachedState[3]).set(0);
            }
        }
    }

    public void dnSetcontent(String content) {
        this.m_content = content;
    }

    /**
     * The timestamp column is indexed; field number 3.
     */
    @Index
    @Persistent
    public long getTimeStamp() {
        if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 3)) {
            return this.dnStateManager.getLongField(this, 3, dnGettimeStamp());
        }
        if (dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(3)) {
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"timeStamp\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        }
        return dnGettimeStamp();
    }

    public long dnGettimeStamp() {
        return this.m_timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        if (this.dnFlags != 0 && this.dnStateManager != null) {
            this.dnStateManager.setLongField(this, 3, dnGettimeStamp(), timeStamp);
        } else {
            dnSettimeStamp(timeStamp);
            if (dnIsDetached()) {
                ((BitSet) this.dnDetachedState[3]).set(3);
            }
        }
    }

    public void dnSettimeStamp(long timeStamp) {
        this.m_timeStamp = timeStamp;
    }

    @Persistent
    public UserAccount getUserAccount() {
        // Unlike the other getters, this one does not test dnFlags, so any attached state manager
        // that reports field 4 as unloaded is asked for the value.
        if (this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 4)) {
            return (UserAccount) this.dnStateManager.getObjectField(this, 4, dnGetuserAccount());
        }
        // A detached copy may also read userAccount if it was set after detaching (bit 4 of the
        // modified set), not only if it was detached with the object.
        if (dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(4) && !((BitSet) this.dnDetachedState[3]).get(4)) {
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"userAccount\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        }
        return dnGetuserAccount();
    }

    public UserAccount dnGetuserAccount() {
        return this.m_userAccount;
    }

    /**
     * Unlike the other setters, this ignores dnFlags and checks the detached state after either
     * path; since dnIsDetached is false while a state manager is attached, the modified bit is
     * only set on the direct path.
     */
    public void setUserAccount(UserAccount userAccount) {
        if (this.dnStateManager == null) {
            dnSetuserAccount(userAccount);
        } else {
            this.dnStateManager.setObjectField(this, 4, dnGetuserAccount(), userAccount);
        }
        if (dnIsDetached()) {
            ((BitSet) this.dnDetachedState[3]).set(4);
        }
    }

    public void dnSetuserAccount(UserAccount userAccount) {
        this.m_userAccount = userAccount;
    }

    /**
     * Builds "class::key@timeStamp", then appends " for " and the account, or " global" when there
     * is none; for example key "a", timestamp 5 and no account gives "<class>::a@5 global". Every
     * part goes through the public getters, so a detached copy lacking one of these fields throws
     * JDODetachedFieldAccessException.
     */
    public String toString() {
        String res = getHistoryClass() + "::" + getKey() + "@" + getTimeStamp();

        if (getUserAccount() != null) {
            res += " for " + getUserAccount();
        } else {
            res += " global";
        }

        return res;
    }



    /**
     * The backing fields are marked not persistent because persistence is declared on the getter
     * properties instead.
     */
    @NotPersistent
    private HistoryEntryClass m_class;

    @NotPersistent
    private String m_key;

    @NotPersistent
    private long m_timeStamp;

    @NotPersistent
    private UserAccount m_userAccount;

    @NotPersistent
    private String m_content;



    /**
     * These static arrays are indexed by field number and are passed to the runtime in the static
     * block below.
     */
    private static final String[] dnFieldNames = __dnFieldNamesInit();
    private static final Class[] dnFieldTypes = __dnFieldTypesInit();
    private static final byte[] dnFieldFlags = __dnFieldFlagsInit();
    /**
     * Zero because there is no persistable superclass, so this class's field numbers start at 0.
     */
    private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();
    private static final Class dnPersistableSuperclass = __dnPersistableSuperclassInit();

    // Registers this class's field metadata with the enhancer runtime.
    static {
        // Registers the metadata together with an instance built by the protected no-argument
        // constructor, which skips the asserting setters.
        EnhancementHelper.registerClass(___dn$loadClass("biz.evvimex.middleware.core.model.HistoryEntry"), dnFieldNames,
                dnFieldTypes, dnFieldFlags, dnPersistableSuperclass, new HistoryEntry());
    }

    private static final String[] __dnFieldNamesInit() {
        return new String[]{"content", "historyClass", "key", "timeStamp", "userAccount"};
    }

    private static final Class[] __dnFieldTypesInit() {
        return new Class[]{___dn$loadClass("java.lang.String"), ___dn$loadClass("biz.evvimex.middleware.model.HistoryEntryClass"), ___dn$loadClass("java.lang.String"), Long.TYPE, ___dn$loadClass("biz.evvimex.middleware.core.model.UserAccount")};
    }

    private static final byte[] __dnFieldFlagsInit() {
        return new byte[]{21, 21, 21, 21, 10};
    }

    protected static int __dnGetInheritedFieldCount() {
        return 0;
    }

    protected static int dnGetManagedFieldCount() {
        return 5;
    }

    private static Class __dnPersistableSuperclassInit() {
        return null;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, so a failed lookup during static
     * initialisation surfaces as an Error.
     */
    public static Class ___dn$loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }



    /**
     * The state manager and flags are transient, while dnDetachedState is not, so detached id,
     * version and field bits survive serialization.
     */
    protected transient StateManager dnStateManager;
    protected transient byte dnFlags;
    protected Object[] dnDetachedState;

    /**
     * Leaves every field unset (m_class and m_key null) until a state manager fills them through
     * dnReplaceField.
     */
    protected HistoryEntry() {
    }



    public void dnCopyKeyFieldsFromObjectId(Persistable.ObjectIdFieldConsumer fc, Object oid) {
    }

    protected void dnCopyKeyFieldsFromObjectId(Object oid) {
    }

    public void dnCopyKeyFieldsToObjectId(Object oid) {
    }

    public void dnCopyKeyFieldsToObjectId(Persistable.ObjectIdFieldSupplier fs, Object oid) {
    }

    /**
     * An attached state manager takes priority; a transient object that was never detached has no
     * id; a detached copy returns slot 0 of its detached state.
     */
    public final Object dnGetObjectId() {
        if(this.dnStateManager != null) {
            return (this.dnStateManager.getObjectId(this));
        } else if(!this.dnIsDetached()) {
            return null;
        } else {
            return this.dnDetachedState[0];
        }
    }

    /**
     * Same order of checks as dnGetObjectId, with the version kept in slot 1.
     */
    public final Object dnGetVersion() {
        if(this.dnStateManager != null) {
            return (this.dnStateManager.getVersion(this));
        } else if(!this.dnIsDetached()) {
            return null;
        } else {
            return this.dnDetachedState[1];
        }
    }

    protected final void dnPreSerialize() {
        if(this.dnStateManager != null) {
            this.dnStateManager.preSerialize(this);
        }

    }

    public final ExecutionContextReference dnGetExecutionContext() {
        return this.dnStateManager != null?this.dnStateManager.getExecutionContext(this):null;
    }

    public final Object dnGetTransactionalObjectId() {
        return this.dnStateManager != null?this.dnStateManager.getTransactionalObjectId(this):null;
    }

    public final boolean dnIsDeleted() {
        return this.dnStateManager != null?this.dnStateManager.isDeleted(this):false;
    }

    /**
     * A detached copy counts as dirty when any bit of its modified set (slot 3) is set.
     */
    public final boolean dnIsDirty() {
        if(this.dnStateManager != null) {
            return this.dnStateManager.isDirty(this);
        } else if(!this.dnIsDetached()) {
            return false;
        } else {
            return ((BitSet)this.dnDetachedState[3]).length() > 0;
        }
    }

    public final boolean dnIsNew() {
        return this.dnStateManager != null?this.dnStateManager.isNew(this):false;
    }

    public final boolean dnIsPersistent() {
        return this.dnStateManager != null?this.dnStateManager.isPersistent(this):false;
    }

    public final boolean dnIsTransactional() {
        return this.dnStateManager != null?this.dnStateManager.isTransactional(this):false;
    }

    /**
     * The state manager is told first; on a detached copy only the part after the last occurrence
     * of character code 46 is compared with dnFieldNames, a matching field that was not detached
     * throws, and an unknown name is ignored.
     */
    public void dnMakeDirty(String fieldName) {
        if(this.dnStateManager != null) {
            this.dnStateManager.makeDirty(this, fieldName);
        }

        if(this.dnIsDetached() && fieldName != null) {
            String fldName = null;
            if(fieldName.indexOf(46) >= 0) {
                fldName = fieldName.substring(fieldName.lastIndexOf(46) + 1);
            } else {
                fldName = fieldName;
            }

            for(int i = 0; i < dnFieldNames.length; ++i) {
                if(dnFieldNames[i].equals(fldName)) {
                    if(((BitSet)this.dnDetachedState[2]).get(i + dnInheritedFieldCount)) {
                        ((BitSet)this.dnDetachedState[3]).set(i + dnInheritedFieldCount);
                    } else {
                        throw new JDODetachedFieldAccessException("You have just attempted to access a field/property that hasn\'t been detached. Please detach it first before performing this operation");
                    }
                    break;
                }
            }
        }

    }

    public Object dnNewObjectIdInstance() {
        return null;
    }

    public Object dnNewObjectIdInstance(Object key) {
        return null;
    }

    /**
     * Provides fields from the last index back to the first; an empty array does nothing.
     */
    public final void dnProvideFields(int[] argIndices) {
        if(argIndices == null) {
            throw (new IllegalArgumentException("argment is null"));
        } else {
            int i = argIndices.length - 1;
            if(i >= 0) {
                do {
                    this.dnProvideField(argIndices[i]);
                } while(--i >= 0);
            }
        }
    }

    /**
     * Unlike dnProvideFields, replaces fields in array order, first index first.
     */
    public final void dnReplaceFields(int[] argIndices) {
        if(argIndices == null) {
            throw (new IllegalArgumentException("argument is null"));
        } else {
            int i = argIndices.length;
            if(i > 0) {
                int j = 0;
                do {
                    this.dnReplaceField(argIndices[j]);
                } while(++j < i);
            }
        }
    }

    public final void dnReplaceFlags() {
        if(this.dnStateManager != null) {
            this.dnFlags = this.dnStateManager.replacingFlags(this);
        }
    }

    /**
     * The first attach checks that the state manager is authorised and sets dnFlags to 1; later
     * replacements let the current manager decide which manager to keep.
     */
    public final synchronized void dnReplaceStateManager(StateManager stateManager) {
        if(this.dnStateManager != null) {
            this.dnStateManager = this.dnStateManager.replacingStateManager(this, stateManager);
        } else {
            EnhancementHelper.checkAuthorizedStateManager(stateManager);
            this.dnStateManager = stateManager;
            this.dnFlags = 1;
        }
    }

    /**
     * Needs an attached state manager, which returns the detached state array to keep.
     */
    public final synchronized void dnReplaceDetachedState() {
        if(this.dnStateManager == null) {
            throw new IllegalStateException("state manager is null");
        } else {
            this.dnDetachedState = this.dnStateManager.replacingDetachedState(this, this.dnDetachedState);
        }
    }

    /**
     * Detached means no state manager but a detached state present; a new transient object has
     * neither and so counts as not detached.
     */
    public boolean dnIsDetached() {

        return this.dnStateManager == null && this.dnDetachedState != null;
    }

    /**
     * New instances start with dnFlags 1, so the getters ask the state manager for fields it
     * reports as unloaded.
     */
    public Persistable dnNewInstance(StateManager stateManager) {
        HistoryEntry result = new HistoryEntry();
        result.dnFlags = 1;
        result.dnStateManager = stateManager;
        return result;
    }

    /**
     * The key has no effect here because dnCopyKeyFieldsFromObjectId is empty.
     */
    public Persistable dnNewInstance(StateManager stateManager, Object key) {
        HistoryEntry result = new HistoryEntry();
        result.dnFlags = 1;
        result.dnStateManager = stateManager;
        result.dnCopyKeyFieldsFromObjectId(key);
        return result;
    }

    /**
     * Pulls each value from the state manager by field number; content, timeStamp and userAccount
     * go through their dn setters, while historyClass and key are assigned to the fields directly.
     */
    public void dnReplaceField(int index) {
        if(this.dnStateManager == null) {
            throw new IllegalStateException("state manager is null");
        } else {
            switch(index) {
                case 0:
                    this.dnSetcontent(this.dnStateManager.replacingStringField(this, index));
                    return;
                case 1:
                    this.m_class = (HistoryEntryClass)this.dnStateManager.replacingObjectField(this, index);
                    return;
                case 2:
                    this.m_key = this.dnStateManager.replacingStringField(this, index);
                    return;
                case 3:
                    this.dnSettimeStamp(this.dnStateManager.replacingLongField(this, index));
                    return;
                case 4:
                    this.dnSetuserAccount((UserAccount)this.dnStateManager.replacingObjectField(this, index));
                    return;
                default:
                    throw new IllegalArgumentException((new StringBuffer("out of field index :")).append(index).toString());
            }
        }
    }

    /**
     * Hands the raw field values to the state manager, using the same field numbers as
     * dnReplaceField.
     */
    public void dnProvideField(int index) {
        if(this.dnStateManager == null) {
            throw new IllegalStateException("state manager is null");
        } else {
            switch(index) {
                case 0:
                    this.dnStateManager.providedStringField(this, index, this.dnGetcontent());
                    return;
                case 1:
                    this.dnStateManager.providedObjectField(this, index, this.dnGethistoryClass());
                    return;
                case 2:
                    this.dnStateManager.providedStringField(this, index, this.dnGetkey());
                    return;
                case 3:
                    this.dnStateManager.providedLongField(this, index, this.dnGettimeStamp());
                    return;
                case 4:
                    this.dnStateManager.providedObjectField(this, index, this.dnGetuserAccount());
                    return;
                default:
                    throw new IllegalArgumentException((new StringBuffer("out of field index :")).append(index).toString());
            }
        }
    }

    /**
     * Copies through the dn setters, so a source with a null class or a null or empty key reaches
     * the VNC assertions.
     */
    protected final void dnCopyField(HistoryEntry source, int index) {
        switch(index) {
            case 0:
                this.dnSetcontent(source.dnGetcontent());
                return;
            case 1:
                this.dnSethistoryClass(source.dnGethistoryClass());
                return;
            case 2:
                this.dnSetkey(source.dnGetkey());
                return;
            case 3:
                this.dnSettimeStamp(source.dnGettimeStamp());
                return;
            case 4:
                this.dnSetuserAccount(source.dnGetuserAccount());
                return;
            default:
                throw new IllegalArgumentException((new StringBuffer("out of field index :")).append(index).toString());
        }
    }

    /**
     * Both objects must share the same state manager; fields are copied from the last listed index
     * back to the first.
     */
    public void dnCopyFields(Object obj, int[] argIndices) {

        if(this.dnStateManager == null) {
            throw new IllegalStateException("state manager is null");
        } else if(argIndices == null) {
            throw new IllegalStateException("fieldNumbers is null");
        } else if(!(obj instanceof HistoryEntry)) {
            throw new IllegalArgumentException("object is not an object of type biz.evvimex.middleware.core.model.HistoryEntry");
        } else {
            HistoryEntry other = (HistoryEntry)obj;
            if(this.dnStateManager != other.dnStateManager) {
                throw new IllegalArgumentException("state managers do not match");
            } else {
                int i = argIndices.length - 1;
                if(i >= 0) {
                    do {
                        this.dnCopyField(other, argIndices[i]);
                    } while(--i >= 0);
                }
            }
        }
    }

    /**
     * The copy is cut loose from the state manager, and dnFlags 0 makes its accessors work on the
     * fields directly.
     */
    private Object dnSuperClone() throws CloneNotSupportedException {
        HistoryEntry copy = (HistoryEntry)super.clone();
        copy.dnFlags = 0;
        copy.dnStateManager = null;
        return copy;
    }
}
