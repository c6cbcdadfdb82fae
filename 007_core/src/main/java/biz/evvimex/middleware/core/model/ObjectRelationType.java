/*
 * Persistent JDO entity that names one kind of relation between two ObjectTypes values, with a
 * relation class and an optional description; name, left type and right type are unique together
 * in the store. Each property keeps its value in a non-persistent field, and the persistent getter
 * decides where to read it. When a StateManager manages the object and the field is not loaded,
 * the value comes through the manager. On a detached copy, a field that was not detached throws,
 * and in every other case the field is read directly. Setters work the same way in reverse, and
 * the switch methods below map field numbers to these same fields.
 */
package biz.evvimex.middleware.core.model;

import biz.evvimex.common.VNC;

import java.util.BitSet;

import javax.jdo.JDODetachedFieldAccessException;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.Unique;
import javax.jdo.annotations.Uniques;

import org.datanucleus.enhancement.Detachable;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;

/**
 * Defines a type of relation between two objects.
 * ObjectRelations can be of a specific class.
 * 
 * @see ObjectRelation
 * @see ObjectTypes
 *
 */
@PersistenceCapable(detachable="true")
@Uniques({@Unique(columns = { @Column(name = "Name"), 
		                      @Column(name = "LeftType"), 
		                      @Column(name = "RightType") })})
public class ObjectRelationType extends AutoIntIdObject implements Detachable, Persistable
{

	    // Backing field for "name"; its managed field number is 2 plus dnInheritedFieldCount,
	    // matching its index in dnFieldNames.
	    @NotPersistent
	    private String m_name;
	    @Persistent
	    public String getName() {
	        // Managed and not yet loaded: the state manager supplies the value, and it is also
	        // given the current field value.
	        if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 2 + dnInheritedFieldCount)) {
	            return this.dnStateManager.getStringField(this, 2 + dnInheritedFieldCount, dnGetname());
	        }
	        // Slot 2 of dnDetachedState is the bitset of fields included at detach; reading any
	        // other field throws instead of returning a null that was never loaded.
	        if (dnIsDetached() && !((BitSet)this.dnDetachedState[2]).get(2 + dnInheritedFieldCount)) {
	            throw new JDODetachedFieldAccessException("You have just attempted to access property \"name\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
	        }
	        return dnGetname();
	    }
	    // Raw read with no checks; setters, dnProvideField and dnCopyField use it so they never
	    // trigger loading or detached checks.
	    public String dnGetname() {
	        return m_name;
	    }
	    // While managed, the state manager gets both the old and the new value; otherwise the
	    // field is written directly.
	    private void setName(String val) {
	        if (this.dnFlags != 0 && this.dnStateManager != null) {
	            this.dnStateManager.setStringField(this, 2 + dnInheritedFieldCount, dnGetname(), val);
	        } else {
	            dnSetname(val);
	            // Slot 3 of dnDetachedState is the modified bitset; setting the bit records the
	            // change on the detached copy.
	            if (dnIsDetached()) {
	                ((BitSet)this.dnDetachedState[3]).set(2 + dnInheritedFieldCount);
	            }
	        }
	    }
	    public void dnSetname(String name) {
	        m_name = name;
	    }

	   // Backing field for "leftType", field number 1 plus dnInheritedFieldCount.
	   @NotPersistent
	    private ObjectTypes m_leftType;
	    @Persistent
	    public ObjectTypes getLeftType() {
	        if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 1 + dnInheritedFieldCount)) {
	            return (ObjectTypes)this.dnStateManager.getObjectField(this, 1 + dnInheritedFieldCount, dnGetleftType());
	        }
	        if (dnIsDetached() && !((BitSet)this.dnDetachedState[2]).get(1 + dnInheritedFieldCount)) {
	            throw new JDODetachedFieldAccessException("You have just attempted to access property \"leftType\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
	        }
	        return dnGetleftType();
	    }
	    public ObjectTypes dnGetleftType() {
	        return m_leftType;
	    }
	    private void setLeftType(ObjectTypes val) {
	        if (this.dnFlags != 0 && this.dnStateManager != null) {
	            this.dnStateManager.setObjectField(this, 1 + dnInheritedFieldCount, dnGetleftType(), val);
	        } else {
	            dnSetleftType(val);
	            if (dnIsDetached()) {
	                ((BitSet)this.dnDetachedState[3]).set(1 + dnInheritedFieldCount);
	            }
	        }
	    }
	    public void dnSetleftType(ObjectTypes leftType) {
	        m_leftType = leftType;
	    }

	   // Backing field for "rightType", field number 4 plus dnInheritedFieldCount.
	   @NotPersistent
	    private ObjectTypes m_rightType;
	    @Persistent
	    public ObjectTypes getRightType() {
	        if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 4 + dnInheritedFieldCount)) {
	            return (ObjectTypes)this.dnStateManager.getObjectField(this, 4 + dnInheritedFieldCount, dnGetrightType());
	        }
	        if (dnIsDetached() && !((BitSet)this.dnDetachedState[2]).get(4 + dnInheritedFieldCount)) {
	            throw new JDODetachedFieldAccessException("You have just attempted to access property \"rightType\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
	        }
	        return dnGetrightType();
	    }
	    public ObjectTypes dnGetrightType() {
	        return m_rightType;
	    }
	    private void setRightType(ObjectTypes val) {
	        if (this.dnFlags != 0 && this.dnStateManager != null) {
	            this.dnStateManager.setObjectField(this, 4 + dnInheritedFieldCount, dnGetrightType(), val);
	        } else {
	            dnSetrightType(val);
	            if (dnIsDetached()) {
	                ((BitSet)this.dnDetachedState[3]).set(4 + dnInheritedFieldCount);
	            }
	        }
	    }
	    public void dnSetrightType(ObjectTypes rightType) {
	        m_rightType = rightType;
	    }
	    
	   // Backing field for "description", field number 0 plus dnInheritedFieldCount, the first
	   // entry in dnFieldNames.
	   @NotPersistent
	    private String m_description;
	    @Persistent
	    public String getDescription() {
	        if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 0 + dnInheritedFieldCount)) {
	            return this.dnStateManager.getStringField(this, 0 + dnInheritedFieldCount, dnGetdescription());
	        }
	        if (dnIsDetached() && !((BitSet)this.dnDetachedState[2]).get(0 + dnInheritedFieldCount)) {
	            throw new JDODetachedFieldAccessException("You have just attempted to access property \"description\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
	        }
	        return dnGetdescription();
	    }
	    public String dnGetdescription() {
	        return m_description;
	    }
	    // The only public setter here, so description is the only property outside code can change
	    // after construction.
	    public void setDescription(String val) {
	        if (this.dnFlags != 0 && this.dnStateManager != null) {
	            this.dnStateManager.setStringField(this, 0 + dnInheritedFieldCount, dnGetdescription(), val);
	        } else {
	            dnSetdescription(val);
	            if (dnIsDetached()) {
	                ((BitSet)this.dnDetachedState[3]).set(0 + dnInheritedFieldCount);
	            }
	        }
	    }
	    public void dnSetdescription(String description) {
	        m_description = description;
	    }
	    
	   // Backing field for "relationClass", field number 3 plus dnInheritedFieldCount.
	   @NotPersistent
	    private ObjectRelationClass m_relationClass;
	    @Persistent
	    public ObjectRelationClass getRelationClass() {
	        if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 3 + dnInheritedFieldCount)) {
	            return (ObjectRelationClass)this.dnStateManager.getObjectField(this, 3 + dnInheritedFieldCount, dnGetrelationClass());
	        }
	        if (dnIsDetached() && !((BitSet)this.dnDetachedState[2]).get(3 + dnInheritedFieldCount)) {
	            throw new JDODetachedFieldAccessException("You have just attempted to access property \"relationClass\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
	        }
	        return dnGetrelationClass();
	    }
	    public ObjectRelationClass dnGetrelationClass() {
	        return m_relationClass;
	    }
	    private void setRelationClass(ObjectRelationClass val) {
	        if (this.dnFlags != 0 && this.dnStateManager != null) {
	            this.dnStateManager.setObjectField(this, 3 + dnInheritedFieldCount, dnGetrelationClass(), val);
	        } else {
	            dnSetrelationClass(val);
	            if (dnIsDetached()) {
	                ((BitSet)this.dnDetachedState[3]).set(3 + dnInheritedFieldCount);
	            }
	        }
	    }
	    public void dnSetrelationClass(ObjectRelationClass relationClass) {
	        m_relationClass = relationClass;
	    }
	    
	    // Reads every property through its getter, so on a detached copy that lacks any of the
	    // five fields this throws JDODetachedFieldAccessException. The layout is relation class,
	    // colon, name, two spaces, left "<->" right, two spaces, then the description in
	    // parentheses; a null description prints as "(null)".
	    @Override
	    public String toString()
	    {
	        final StringBuilder sb = new StringBuilder("ObjectRelationType ");
	        sb.append(getRelationClass());
	        sb.append(":").append(getName()).append("  ");
	        sb.append(getLeftType());
	        sb.append("<->").append(getRightType()).append("  (");
	        sb.append(getDescription()).append(")");
	                
	        return sb.toString();
	    }

	    // Same as the full constructor with a null description.
	    public ObjectRelationType(ObjectRelationClass cls, 
                     String name, 
                     ObjectTypes left, 
                     ObjectTypes right)
	    {
	      this(cls, name, left, right, null);
	    }
	    
	    public ObjectRelationType(ObjectRelationClass cls, 
	                              String name, 
	                              ObjectTypes left, 
	                              ObjectTypes right, 
	                              String description)
	    {
	        super();
	        // Only the name is checked; cls, left, right and description may be null as far as
	        // this constructor goes.
	        VNC.AssertNotNullOrEmpty(name, "name");
	        setName(name);
	        setRelationClass(cls);
	        setLeftType(left);
	        setRightType(right);
	        setDescription(description);          
	    }
	    
	    // Leaves every property null; dnNewInstance and the static registration build instances
	    // through it.
	    protected ObjectRelationType()
	    {
	        super();
	    }

	  // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	  // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	  // + JDO enhanced methods now follows
	  // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	  // ++
	    

	  private static final String[] dnFieldNames = __dnFieldNamesInit();
	  // Parallel to dnFieldNames: entry i is the declared type of the field named at index i.
	  private static final Class[] dnFieldTypes = __dnFieldTypesInit();
	  // One flag byte per field, in the same order as dnFieldNames.
	  private static final byte[] dnFieldFlags;
	  // Number of fields managed by AutoIntIdObject; adding it to a local index gives the absolute
	  // field number. For example, if the superclass manages 1 field, name is field 3.
	  private static final int dnInheritedFieldCount;
	  // Persistable superclass passed to the registration in the static block.
	  private static final Class dnPersistableSuperclass;
	  @Override
	  public void dnMakeDirty(String fieldName)
	  {
	    if (this.dnStateManager != null) {
	      this.dnStateManager.makeDirty(this, fieldName);
	    }
	    if ((dnIsDetached()) && (fieldName != null)) {
	      int i = 0;
	      String fldName = null;
	      // A qualified name is cut after its last dot, so "a.b.ObjectRelationType.name" becomes
	      // "name".
	      if (fieldName.indexOf('.') >= 0) {
	        fldName = fieldName.substring(fieldName.lastIndexOf('.') + 1);
	      } else {
	        fldName = fieldName;
	      }
	      
	      for (; i < dnFieldNames.length; i++) {
	        if (dnFieldNames[i].equals(fldName)) {
	          // A field left out at detach cannot be marked dirty; this throws instead.
	          if (!((BitSet)this.dnDetachedState[2]).get(i + dnInheritedFieldCount)) {
	            throw new JDODetachedFieldAccessException("You have just attempted to access a field/property that hasn't been detached. Please detach it first before performing this operation");
	          }
	          ((BitSet)this.dnDetachedState[3]).set(i + dnInheritedFieldCount); return;
	        }
	      }
	    }
	    super.dnMakeDirty(fieldName);
	  }
	  @Override
	  public boolean dnIsDetached()
	  {
	    // Detached means no state manager but a detached-state array is present; a managed object
	    // is therefore never treated as detached.
	    return (this.dnStateManager == null) && (this.dnDetachedState != null);
	  }
	  @Override
	  public Persistable dnNewInstance(StateManager sm) {
	    ObjectRelationType result = new ObjectRelationType();
	    result.dnFlags = 1;
	    result.dnStateManager = sm;
	    return result;
	  }
	  @Override
	  public Persistable dnNewInstance(StateManager sm, Object oid) {
	    ObjectRelationType result = new ObjectRelationType();
	    result.dnFlags = 1;
	    result.dnStateManager = sm;
	    // Key fields are filled from the object id; the key belongs to the superclass.
	    result.dnCopyKeyFieldsFromObjectId(oid);
	    return result;
	  }
	  @Override
	  public void dnReplaceField(int index) {
	    if (this.dnStateManager == null) {
	      throw new IllegalStateException("state manager is null");
	    }
	    switch (index - dnInheritedFieldCount) {
	    case 0:
	      dnSetdescription(this.dnStateManager.replacingStringField(this, index));
	      break;
	    case 1:
	      dnSetleftType((ObjectTypes)this.dnStateManager.replacingObjectField(this, index));
	      break;
	    case 2:
	      dnSetname(this.dnStateManager.replacingStringField(this, index));
	      break;
	    case 3:
	      dnSetrelationClass((ObjectRelationClass)this.dnStateManager.replacingObjectField(this, index));
	      
	      break;
	    case 4:
	      dnSetrightType((ObjectTypes)this.dnStateManager.replacingObjectField(this, index));
	      break;
	    default:
	      super.dnReplaceField(index);
	    }
	  }
	  // Reverse of dnReplaceField: hands the raw value of one absolute field number to the state
	  // manager, with the same local mapping and superclass fallback.
	  @Override
	  public void dnProvideField(int index)
	  {
	    if (this.dnStateManager == null) {
	      throw new IllegalStateException("state manager is null");
	    }
	    switch (index - dnInheritedFieldCount) {
	    case 0:
	      this.dnStateManager.providedStringField(this, index, dnGetdescription());
	      break;
	    case 1:
	      this.dnStateManager.providedObjectField(this, index, dnGetleftType());
	      break;
	    case 2:
	      this.dnStateManager.providedStringField(this, index, dnGetname());
	      break;
	    case 3:
	      this.dnStateManager.providedObjectField(this, index, dnGetrelationClass());
	      break;
	    case 4:
	      this.dnStateManager.providedObjectField(this, index, dnGetrightType());
	      break;
	    default:
	      super.dnProvideField(index); }
	  }
	  // Copies a raw field value from obj with no state-manager notification or dirty marking.
	  protected final void dnCopyField(ObjectRelationType obj, int index) {
	    switch (index - dnInheritedFieldCount) {
	    case 0:
	      dnSetdescription(obj.dnGetdescription());
	      break;
	    case 1:
	      dnSetleftType(obj.dnGetleftType());
	      break;
	    case 2:
	      dnSetname(obj.dnGetname());
	      break;
	    case 3:
	      dnSetrelationClass(obj.dnGetrelationClass());
	      
	      break;
	    case 4:
	      dnSetrightType(obj.dnGetrightType());
	      break;
	    default:
	      super.dnCopyField(obj, index);
	    }
	  }
	  // Both objects must share one state manager. Fields are copied from the last listed number
	  // to the first, and since each field is independent the order does not change the result.
	  @Override
	  public void dnCopyFields(Object obj, int[] fieldNumbers) {
	    if (this.dnStateManager == null) {
	      throw new IllegalStateException("state manager is null");
	    }
	    if (fieldNumbers == null) {
	      throw new IllegalStateException("fieldNumbers is null");
	    }
	    if (!(obj instanceof ObjectRelationType)) {
	      throw new IllegalArgumentException("object is not an object of type biz.evvimex.middleware.core.model.ObjectRelationType");
	    }
	    ObjectRelationType other = (ObjectRelationType)obj;
	    if (this.dnStateManager != other.dnStateManager) {
	      throw new IllegalArgumentException("state managers do not match");
	    }
	    for (int i = fieldNumbers.length - 1; i >= 0; i--)
	      dnCopyField(other, fieldNumbers[i]);
	  }
	  // The order here sets each local field number. It must match the switch cases and the
	  // constants used in the getters and setters, so adding or reordering a field means changing
	  // all of them together.
	  private static final String[] __dnFieldNamesInit() {
	    return new String[] { "description", "leftType", "name", "relationClass", "rightType" };
	  }
	  private static final Class[] __dnFieldTypesInit() {
	    return new Class[] { ___dn$loadClass("java.lang.String"), ___dn$loadClass("biz.evvimex.middleware.core.model.ObjectTypes"), ___dn$loadClass("java.lang.String"), ___dn$loadClass("biz.evvimex.middleware.core.model.ObjectRelationClass"), ___dn$loadClass("biz.evvimex.middleware.core.model.ObjectTypes") };
	  }
	  private static final byte[] __dnFieldFlagsInit() {
	    return new byte[] { 21, 21, 21, 21, 21 };
	  }
	  // Offset for this class's field numbers; calling AutoIntIdObject's static method also
	  // ensures that class is initialized first.
	  protected static int __dnGetInheritedFieldCount() { return AutoIntIdObject.dnGetManagedFieldCount(); }
	  protected static int dnGetManagedFieldCount() {
	    // Five local fields plus the superclass's count; a persistable subclass would use this
	    // total as its own offset.
	    return 5 + AutoIntIdObject.dnGetManagedFieldCount();
	  }
	  private static Class __dnPersistableSuperclassInit() { return ___dn$loadClass("biz.evvimex.middleware.core.model.AutoIntIdObject"); }
	  
	  // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
	  // static field initializers can call this.
	  public static Class ___dn$loadClass(String className) {
	    try {
	      return Class.forName(className);
	    } catch (ClassNotFoundException e) {
	      throw new NoClassDefFoundError(e.getMessage());
	    }
	  }
	  // The clone gets dnFlags 0 and no state manager, so it starts out unmanaged and its getters
	  // read fields directly.
	  private Object dnSuperClone() throws CloneNotSupportedException {
	    ObjectRelationType o = (ObjectRelationType)super.clone();
	    o.dnFlags = 0;
	    o.dnStateManager = null;
	    return o;
	  }
	  
	 
	  // dnFieldNames and dnFieldTypes are set by their declarations, which run before this block
	  // in textual order. The flags, inherited count and superclass are filled next, because
	  // registration needs all of them; a prototype instance is built with the protected
	  // constructor.
	  static
	  {
	    dnFieldFlags = __dnFieldFlagsInit();
	    dnInheritedFieldCount = __dnGetInheritedFieldCount();
	    dnPersistableSuperclass = __dnPersistableSuperclassInit();
	    
	    EnhancementHelper.registerClass(___dn$loadClass("biz.evvimex.middleware.core.model.ObjectRelationType"), dnFieldNames, dnFieldTypes, dnFieldFlags, dnPersistableSuperclass, new ObjectRelationType());
	  }

}
