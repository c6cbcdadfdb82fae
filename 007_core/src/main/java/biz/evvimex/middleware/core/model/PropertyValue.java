/*
 * Holds one text value of a property definition for a target object, which is identified only by
 * its integer id and object type, and carries the JDO plumbing DataNucleus uses to manage it.
 * Public getters and setters go through the StateManager while the object is managed and use the
 * raw fields otherwise. Once detached, they track loaded and modified fields in the detached-state
 * array. The StateManager loads and flushes values through dnReplaceField and dnProvideField,
 * using field numbers 0 to 4 that follow the alphabetical order of dnFieldNames. The static
 * initializer registers the class's field metadata with EnhancementHelper when the class loads.
 */
package biz.evvimex.middleware.core.model;

import java.util.BitSet;

import javax.jdo.JDODetachedFieldAccessException;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

import org.datanucleus.enhancement.Detachable;
import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.Persistable.ObjectIdFieldConsumer;
import org.datanucleus.enhancement.Persistable.ObjectIdFieldSupplier;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;

/**
 * Nondurable identity gives instances no object-id key fields, so the key-copy methods below have
 * nothing to copy. Being detachable lets an instance leave its persistence context while keeping
 * loaded and modified bitsets in dnDetachedState.
 */
@PersistenceCapable(identityType=IdentityType.NONDURABLE,
        detachable="true")

public class PropertyValue extends BaseObject implements Detachable, Persistable {

    /**
     * Persistence is declared on the getters, so the fields themselves are not persistent and only
     * hold raw values for the dnGet/dnSet accessors; this one is field number 1.
     */
    @NotPersistent
    private PropertyDefinition m_propertyDefinition;
    /**
     * Field number 2; it stores the target's id rather than the target object.
     */
    @NotPersistent
    private int m_targetObjectId;
    /**
     * Field number 3.
     */
    @NotPersistent
    private ObjectTypes m_targetType;
    /**
     * Field number 0; the constructor never sets it, so it stays 0 until setOrderNumber is called.
     */
    @NotPersistent
    private int m_orderNumber;
    /**
     * Field number 4.
     */
    @NotPersistent
    private String m_valueText;

    /**
     * Checks the arguments, then stores the values through the public setters so the managed and
     * detached rules apply. A definition with target type AllTypes accepts any target; otherwise
     * the types must be equal. A mismatch throws IllegalArgumentException before any field is set.
     */
    public PropertyValue(
            PropertyDefinition propertyDefinition, 
            AutoIntIdObject targetObject,
            String valueText)
    {
        if (propertyDefinition == null)
            throw new NullPointerException("propertyDefinition is null");
        if (targetObject == null)
            throw new NullPointerException("targetObject is null");
        if (propertyDefinition.getTargetType() != ObjectTypes.AllTypes)
            if (targetObject.getObjectType() != propertyDefinition.getTargetType())
                throw new IllegalArgumentException("targetObject ("
                        +targetObject.getObjectType()+") is of different type than propertyDefinition ("
                        +propertyDefinition.getTargetType()+")");
        
        setPropertyDefinition(propertyDefinition);
        // Only the target's id and type are kept, so the value refers to its target by number
        // alone.
        setTargetObjectId(AutoIntIdObject.dnGetId(targetObject));
        setTargetType(targetObject.getObjectType());
        setValueText(valueText);
    }

    @Persistent(dependent="false", dependentElement="false")
    public PropertyDefinition getPropertyDefinition() {
        // While a StateManager is present and field 1 is not loaded, the value comes from the
        // StateManager, which is also given the current raw value.
        if (dnStateManager != null && !dnStateManager.isLoaded(this, 1)) {
            return (PropertyDefinition) dnStateManager.getObjectField(this, 1, dnGetpropertyDefinition());
        }
        // A detached copy may read this field only if it was detached with it (bit 1 of the loaded
        // set in slot 2) or was set afterwards (bit 1 of the modified set in slot 3).
        if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(1) && !((BitSet) dnDetachedState[3]).get(1)) {
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"propertyDefinition\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        }
        return dnGetpropertyDefinition();
    }

    /**
     * Raw accessor used by the StateManager callbacks and field copying; it skips every loading
     * and detachment check.
     */
    public PropertyDefinition dnGetpropertyDefinition() {
        return m_propertyDefinition;
    }

    /**
     * Without a StateManager the raw field is written; with one, the StateManager gets both old
     * and new values. On a detached object, bit 1 of the modified set is then marked, which makes
     * dnIsDirty return true.
     */
    public void setPropertyDefinition(PropertyDefinition val) {
        if (dnStateManager == null) {
            dnSetpropertyDefinition(val);
        } else {
            dnStateManager.setObjectField(this, 1, dnGetpropertyDefinition(), val);
        }
        if (dnIsDetached()) {
            ((BitSet) dnDetachedState[3]).set(1);
        }
    }

    public void dnSetpropertyDefinition(PropertyDefinition definition) {
        m_propertyDefinition=definition;
    }

    @Persistent
    public int getTargetObjectId() {
        // dnFlags is above zero only after a StateManager has set it, so the StateManager is
        // consulted only for a managed object whose field 2 is not loaded.
        if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 2)) {
            return dnStateManager.getIntField(this, 2, dnGettargetObjectId());
        }
        // Only the loaded bit is checked here, so a detached copy must have been detached with
        // field 2 to read it.
        if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(2)) {
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"targetObjectId\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        }
        return dnGettargetObjectId();
    }

    public int dnGettargetObjectId() {
        return m_targetObjectId;
    }

    /**
     * When dnFlags is non-zero and a StateManager is present, the write goes to the StateManager;
     * otherwise the raw field is set and, on a detached object, bit 2 of the modified set is
     * marked.
     */
    public void setTargetObjectId(int val) {
        if (dnFlags != 0 && dnStateManager != null) {
            dnStateManager.setIntField(this, 2, dnGettargetObjectId(), val);
        } else {
            dnSettargetObjectId(val);
            if (dnIsDetached()) {
                ((BitSet) dnDetachedState[3]).set(2);
            }
        }
    }

    public void dnSettargetObjectId(int id) {
        m_targetObjectId=id;
    }

    @Persistent
    public ObjectTypes getTargetType() {
        // Same routing as the other getters, using field number 3.
        if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 3)) {
            return (ObjectTypes) dnStateManager.getObjectField(this, 3, dnGettargetType());
        }
        if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(3)) {
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"targetType\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        }
        return dnGettargetType();
    }

    public ObjectTypes dnGettargetType() {
        return m_targetType;
    }

    /**
     * Same write routing as setTargetObjectId, marking bit 3 when detached.
     */
    public void setTargetType(ObjectTypes val) {
        if (dnFlags != 0 && dnStateManager != null) {
            dnStateManager.setObjectField(this, 3, dnGettargetType(), val);
        } else {
            dnSettargetType(val);
            if (dnIsDetached()) {
                ((BitSet) dnDetachedState[3]).set(3);
            }
        }
    }

    public void dnSettargetType(ObjectTypes t) {
        m_targetType=t;
    }

    @Persistent
    public int getOrderNumber() {
        // orderNumber is field 0, the first entry in the alphabetical field table.
        if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 0)) {
            return dnStateManager.getIntField(this, 0, dnGetorderNumber());
        }
        if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(0)) {
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"orderNumber\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        }
        return dnGetorderNumber();
    }

    public int dnGetorderNumber() {
        return m_orderNumber;
    }

    public void setOrderNumber(int val) {
        if (dnFlags != 0 && dnStateManager != null) {
            dnStateManager.setIntField(this, 0, dnGetorderNumber(), val);
        } else {
            dnSetorderNumber(val);
            if (dnIsDetached()) {
                ((BitSet) dnDetachedState[3]).set(0);
            }
        }
    }

    public void dnSetorderNumber(int n) {
        m_orderNumber=n;
    }

    @Persistent
    public String getValueText() {
        // Field number 4; the String form of the StateManager calls is used.
        if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 4)) {
            return dnStateManager.getStringField(this, 4, dnGetvalueText());
        }
        if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(4)) {
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"valueText\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        }
        return dnGetvalueText();
    }

    public String dnGetvalueText() {
        return m_valueText;
    }

    /**
     * Marks bit 4 of the modified set when the object is detached and unmanaged.
     */
    public void setValueText(String val) {
        if (dnFlags != 0 && dnStateManager != null) {
            dnStateManager.setStringField(this, 4, dnGetvalueText(), val);
        } else {
            dnSetvalueText(val);
            if (dnIsDetached()) {
                ((BitSet) dnDetachedState[3]).set(4);
            }
        }
    }

    public void dnSetvalueText(String t) {
        m_valueText=t;
    }


/**
 * These static tables are set in textual order before the static block near the end of the class,
 * which passes them to EnhancementHelper.registerClass. A block placed above them would register
 * nulls.
 */
private static final String[] dnFieldNames = PropertyValue.__dnFieldNamesInit();
private static final Class[] dnFieldTypes = PropertyValue.__dnFieldTypesInit();
private static final byte[] dnFieldFlags = PropertyValue.__dnFieldFlagsInit();
/**
 * Resolves a class by name for the field-type table and turns a missing class into
 * NoClassDefFoundError, so class initialization fails.
 */
public static Class ___dn$loadClass(String className) {
    try {
      return java.lang.Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

/**
 * Transient, so serialization never carries the StateManager link or flags; null means the object
 * is unmanaged or detached.
 */
protected transient StateManager dnStateManager;
protected transient byte dnFlags;
/**
 * When detached, slot 0 holds the object id and slot 1 the version, slot 2 the loaded-field bitset
 * and slot 3 the modified-field bitset. A non-null array with no StateManager is what dnIsDetached
 * counts as detached.
 */
protected Object dnDetachedState[];
  private static final Class dnPersistableSuperclass;
  /**
   * Set to zero in the static block, so field numbers equal positions in dnFieldNames.
   */
  private static final int dnInheritedFieldCount;

/**
 * Skips the constructor's argument checks; dnNewInstance and class registration use it, leaving
 * fields to be filled afterwards.
 */
protected PropertyValue() {}

/**
 * There are no key fields under nondurable identity, so nothing is copied in either direction.
 */
public void dnCopyKeyFieldsFromObjectId(Persistable.ObjectIdFieldConsumer fc, Object oid) {}
protected void dnCopyKeyFieldsFromObjectId(Object oid) {}
public void dnCopyKeyFieldsToObjectId(Object oid) {}
public void dnCopyKeyFieldsToObjectId(Persistable.ObjectIdFieldSupplier fs, Object oid) {}

/**
 * A managed object asks the StateManager and a detached one returns the id kept in slot 0. A plain
 * unmanaged object has no id and gets null.
 */
public final Object dnGetObjectId() {
    if (dnStateManager != null) {
        return dnStateManager.getObjectId(this);
    } else {
        if (!dnIsDetached()) return null;
        return dnDetachedState[0];
    }
}

public final Object dnGetVersion() {
    if (dnStateManager != null) {
        return dnStateManager.getVersion(this);
    } else {
        if (!dnIsDetached()) return null;
        return dnDetachedState[1];
    }
}

protected final void dnPreSerialize() {
    if (dnStateManager != null) {
        dnStateManager.preSerialize(this);
    }
}

public final ExecutionContextReference dnGetExecutionContext() {
    return dnStateManager != null ? dnStateManager.getExecutionContext(this) : null;
}

public final Object dnGetTransactionalObjectId() {
    return dnStateManager != null ? dnStateManager.getTransactionalObjectId(this) : null;
}

public final boolean dnIsDeleted() {
    return dnStateManager != null ? dnStateManager.isDeleted(this) : false;
}

/**
 * A detached object is dirty once any modified bit is set. For example, after setValueText marks
 * bit 4, the BitSet length is 5 and the result is true.
 */
public final boolean dnIsDirty() {
    if (dnStateManager != null) {
        return dnStateManager.isDirty(this);
    } else {
        if (!dnIsDetached()) {
          return false;
        } else {
          final BitSet dnMod = (BitSet)(dnDetachedState[3]);
          if (dnMod.length() > 0) return true; else return false;
        }
    }
}

public final boolean dnIsNew() {
    return dnStateManager != null ? dnStateManager.isNew(this) : false;
}

public final boolean dnIsPersistent() {
    return dnStateManager != null ? dnStateManager.isPersistent(this) : false;
}

public final boolean dnIsTransactional() {
    return dnStateManager != null ? dnStateManager.isTransactional(this) : false;
}

/**
 * Character 46 is '.', so a qualified name is cut to its last segment: "x.PropertyValue.valueText"
 * becomes "valueText" and matches index 4. Bit 4 is marked modified if it was loaded; otherwise an
 * exception is thrown. Names that match nothing are ignored.
 */
public void dnMakeDirty(String fieldName) {
    if (dnStateManager != null) {
        dnStateManager.makeDirty(this, fieldName);
    }
    if (dnIsDetached() && fieldName != null) {
        String fldName = null;
        if (fieldName.indexOf(46) >= 0) {
            fldName = fieldName.substring(fieldName.lastIndexOf(46) + 1);
        } else {
            fldName = fieldName;
        }
        for (int i = 0; i < dnFieldNames.length; i++) {
            if (dnFieldNames[i].equals(fldName)) {
                if (((BitSet)(dnDetachedState[2])).get(i + dnInheritedFieldCount)) {
                    ((BitSet)(dnDetachedState[3])).set(i + dnInheritedFieldCount);
                    return;
                } else {
                    throw new JDODetachedFieldAccessException("You have just attempted to access a field/property that hasn't been detached. Please detach it first before performing this operation");
                }
            }
        }
        return;
    }
}

/**
 * No object-id class exists for nondurable identity, so both forms return null.
 */
public Object dnNewObjectIdInstance() { return null; }
public Object dnNewObjectIdInstance(Object key) { return null; }


/**
 * Hands each listed field's raw value to the StateManager, walking the array from its end. A null
 * array is rejected and an empty one does nothing.
 */
public final void dnProvideFields(int[] indices) {
    if (indices == null) {
        throw new IllegalArgumentException("argment is null");
    }
    for (int i = indices.length - 1; i >= 0; --i) {
        dnProvideField(indices[i]);
    }
}

/**
 * Takes each listed field's value from the StateManager, in array order.
 */
public final void dnReplaceFields(int[] indices) {
    if (indices == null) {
        throw new IllegalArgumentException("argument is null");
    }
    final int i = indices.length;
    if (i > 0) {
        int j = 0;
        do {
            dnReplaceField(indices[j]);
        } while (++j < i);
    }
}

/**
 * Refreshes dnFlags from the StateManager; those flags decide whether getters and setters route
 * through it.
 */
public final void dnReplaceFlags() {
    if (dnStateManager != null) {
        dnFlags = dnStateManager.replacingFlags(this);
    }
}

/**
 * A first attachment is checked by EnhancementHelper.checkAuthorizedStateManager and sets dnFlags
 * to 1, so the accessors start routing through the manager. If a manager is already attached, it
 * decides what replaces it. Synchronized so that concurrent replacements do not interleave.
 */
public final synchronized void dnReplaceStateManager(StateManager sm) {
    if (dnStateManager != null) {
        dnStateManager = dnStateManager.replacingStateManager(this, sm);
    } else {
        EnhancementHelper.checkAuthorizedStateManager(sm);
        dnStateManager = sm;
        dnFlags = 1;
    }
}

/**
 * Only the StateManager builds the detached-state array, so calling this on an unmanaged object
 * throws.
 */
public final synchronized void dnReplaceDetachedState() {
    if (dnStateManager == null) throw new IllegalStateException("state manager is null");
    dnDetachedState = dnStateManager.replacingDetachedState(this, dnDetachedState);
}

public boolean dnIsDetached() {
    if (dnStateManager != null || dnDetachedState == null) return false;
    return true;
}

/**
 * Creates an instance already bound to the given StateManager with dnFlags 1, without the
 * validating constructor.
 */
public Persistable dnNewInstance(StateManager sm) {
    final PropertyValue result = new PropertyValue();
    result.dnFlags = (byte)1;
    result.dnStateManager = sm;
    return result;
}

public Persistable dnNewInstance(StateManager sm, Object obj) {
    final PropertyValue result = new PropertyValue();
    result.dnFlags = (byte)1;
    result.dnStateManager = sm;
    // Copying key fields from the id does nothing here, since there are no key fields.
    result.dnCopyKeyFieldsFromObjectId(obj);
    return result;
}

/**
 * Switch cases must match the field numbers in dnFieldNames; any other index throws.
 */
public void dnReplaceField(int index) {
    if (dnStateManager == null) {
        throw new IllegalStateException("state manager is null");
    }
    switch (index) {
        case 0: dnSetorderNumber(dnStateManager.replacingIntField(this, index)); break;
        case 1: dnSetpropertyDefinition((PropertyDefinition)dnStateManager.replacingObjectField(this, index)); break;
        case 2: dnSettargetObjectId(dnStateManager.replacingIntField(this, index)); break;
        case 3: dnSettargetType((ObjectTypes)dnStateManager.replacingObjectField(this, index)); break;
        case 4: dnSetvalueText(dnStateManager.replacingStringField(this, index)); break;
        default: throw new IllegalArgumentException(new StringBuffer("out of field index :").append(index).toString());
    }
}

/**
 * Counterpart of dnReplaceField: passes one field's raw value to the StateManager.
 */
public void dnProvideField(int index) {
    if (dnStateManager == null) {
        throw new IllegalStateException("state manager is null");
    }
    switch (index) {
        case 0: dnStateManager.providedIntField(this, index, dnGetorderNumber()); break;
        case 1: dnStateManager.providedObjectField(this, index, dnGetpropertyDefinition()); break;
        case 2: dnStateManager.providedIntField(this, index, dnGettargetObjectId()); break;
        case 3: dnStateManager.providedObjectField(this, index, dnGettargetType()); break;
        case 4: dnStateManager.providedStringField(this, index, dnGetvalueText()); break;
        default: throw new IllegalArgumentException(new StringBuffer("out of field index :").append(index).toString());
    }
}

/**
 * Copies raw values without notifying the StateManager or marking fields modified.
 */
protected final void dnCopyField(PropertyValue obj, int index) {
    switch (index) {
        case 0: dnSetorderNumber(obj.dnGetorderNumber()); break;
        case 1: dnSetpropertyDefinition(obj.dnGetpropertyDefinition()); break;
        case 2: dnSettargetObjectId(obj.dnGettargetObjectId()); break;
        case 3: dnSettargetType(obj.dnGettargetType()); break;
        case 4: dnSetvalueText(obj.dnGetvalueText()); break;
        default: throw new IllegalArgumentException(new StringBuffer("out of field index :").append(index).toString());
    }
}

/**
 * Both objects must share the same StateManager instance, checked by identity, before raw fields
 * are copied from the other one.
 */
public void dnCopyFields(Object obj, int[] indices) {
    if (dnStateManager == null) {
        throw new IllegalStateException("state manager is null");
    }
    if (indices == null) {
        throw new IllegalStateException("fieldNumbers is null");
    }
    if (!(obj instanceof PropertyValue)) {
        throw new IllegalArgumentException("object is not an object of type biz.evvimex.middleware.core.model.PropertyValue");
    }
    final PropertyValue other = (PropertyValue)obj;
    if (dnStateManager != other.dnStateManager) {
        throw new IllegalArgumentException("state managers do not match");
    }
    for (int i = indices.length - 1; i >= 0; --i) {
        dnCopyField(other, indices[i]);
    }
}

/**
 * This order defines field numbers 0 to 4, which every switch and BitSet above relies on.
 */
private static final String[] __dnFieldNamesInit() {
    return new String[] {"orderNumber","propertyDefinition","targetObjectId","targetType","valueText"};
}

private static final Class[] __dnFieldTypesInit() {
    return new Class[] {Integer.TYPE,___dn$loadClass("biz.evvimex.middleware.core.model.PropertyDefinition"),Integer.TYPE,___dn$loadClass("biz.evvimex.middleware.core.model.ObjectTypes"),___dn$loadClass("java.lang.String")};
}

private static final byte[] __dnFieldFlagsInit() { return new byte[] {21,10,21,21,21}; }

protected static int __dnGetInheritedFieldCount() { return 0; }
/**
 * Five managed fields, matching the three tables.
 */
protected static int dnGetManagedFieldCount() { return 5; }
static {
 // The inherited count is set before registration. The instance passed to registerClass comes from
 // the protected constructor, so no arguments are checked.
 dnInheritedFieldCount = __dnGetInheritedFieldCount();
 dnPersistableSuperclass = __dnPersistableSuperclassInit();
 EnhancementHelper.registerClass(___dn$loadClass("biz.evvimex.middleware.core.model.PropertyValue"), dnFieldNames, dnFieldTypes, dnFieldFlags, dnPersistableSuperclass, new PropertyValue());
}

/**
 * Null means no persistable superclass is recorded, so BaseObject contributes no managed fields.
 */
private static Class __dnPersistableSuperclassInit() { return null; }

/**
 * The clone has its flags cleared and its StateManager set to null, so it starts out unmanaged.
 */
private Object dnSuperClone() throws CloneNotSupportedException {
    final PropertyValue o = (PropertyValue)super.clone();
      o.dnFlags = 0;
      o.dnStateManager = null;
    return o;
}


}
