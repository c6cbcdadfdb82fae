/*
 * Maps a user record with four string properties (email, full name, ploneId and user name) to the
 * PloneUser table through JDO, and carries the DataNucleus enhancement contract that lets the
 * persistence layer load, track and detach them. Each public getter and setter first checks for an
 * attached state manager, then for the detached-state bit sets, and otherwise reads or writes the
 * backing field through its dn accessor. Each property's absolute field number is its position in
 * the alphabetical dnFieldNames list plus dnInheritedFieldCount. That same numbering drives
 * dnReplaceField, dnProvideField, dnCopyField and dnMakeDirty.
 */
package biz.evvimex.middleware.core.model;

import java.util.BitSet;

import javax.jdo.JDODetachedFieldAccessException;
import javax.jdo.annotations.Cacheable;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.Unique;

import org.apache.commons.lang3.StringUtils;
import org.datanucleus.enhancement.Detachable;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;

@PersistenceCapable (table = "PloneUser", detachable = "true")
@Cacheable ("false")
public class PloneUser extends AutoIntIdObject implements Detachable, Persistable {

	// Backing field marked @NotPersistent because persistence is declared on the getter, so the
	// mapping goes through the property accessors.
	@NotPersistent
	private String m_ploneId;	
	@NotPersistent
	private String m_fullName;
	@NotPersistent
	private String m_userName;
	@NotPersistent
	private String m_email;
	// Used by dnNewInstance and by the static registration block.
	public PloneUser() {
		
	}

	/**
	 * Creates a new user with the given property values.
	 * 
	 * @param ploneId
	 * @param fullName
	 * @param userName
	 * @param email
	 */
	public PloneUser(String ploneId, String fullName, String userName,
			String email) {
		// Goes through the public setters, so the same state-manager and detached checks apply as
		// for any later change.
		setPloneId(ploneId);
		setFullName(fullName);
		setUserName(userName);
		setEmail(email);
	}

	
	/**
	 * Gets the ploneId property.
	 * 
	 * @return the value of the ploneId property.
	 */
	@Persistent
	@Unique
	public String getPloneId() {
        // While managed and not yet loaded, the state manager supplies the value, with the current
        // field as default. ploneId's absolute number is 2 + dnInheritedFieldCount, e.g. 5 if the
        // superclass manages 3 fields.
        if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 2 + dnInheritedFieldCount))
            return dnStateManager.getStringField(this, 2 + dnInheritedFieldCount, dnGetploneId());            
        // dnDetachedState[2] marks which fields were detached. Reading a property that was not
        // detached throws instead of returning the unloaded field.
        if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(2 + dnInheritedFieldCount))
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"ploneId\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        return dnGetploneId();
	}

    public String dnGetploneId() {
        // Null becomes an empty string, so this accessor never returns null. fullName and userName
        // do the same, but email does not.
        return StringUtils.defaultString(m_ploneId);
    }
	/**
	 * Sets the ploneId property.
	 * 
	 * @param val
	 *            the new value of the ploneId property.
	 */
    public void setPloneId(String val) {
        // With no active state manager the value is stored directly, and a detached object records
        // the change in dnDetachedState[3]. Otherwise the state manager receives both the old and
        // the new value so it can track the change.
        if (dnFlags == 0 || dnStateManager == null) {
            dnSetploneId(val);
            if (dnIsDetached()) 
                ((BitSet) dnDetachedState[3]).set(2 + dnInheritedFieldCount);            
        } else dnStateManager.setStringField(this, 2 + dnInheritedFieldCount, dnGetploneId(), val);        
    }

    public void dnSetploneId(String val) {
        m_ploneId = val;
    }
	/**
	 * Gets the fullName property.
	 * 
	 * @return the value of the fullName property.
	 */
	@Persistent
	public String getFullName() {
        // fullName is field 1 + dnInheritedFieldCount, matching its place in dnFieldNames.
        if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 1 + dnInheritedFieldCount))
            return dnStateManager.getStringField(this, 1 + dnInheritedFieldCount, dnGetfullName());            
        if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(1 + dnInheritedFieldCount))
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"fullName\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        return dnGetfullName();
	}

    public String dnGetfullName() {
        return StringUtils.defaultString(m_fullName);
    }	
	/**
	 * Sets the fullName property.
	 * 
	 * @param val
	 *            the new value of the fullName property.
	 */
    public void setFullName(String val) {
        if (dnFlags == 0 || dnStateManager == null) {
            dnSetfullName(val);
            if (dnIsDetached()) 
                ((BitSet) dnDetachedState[3]).set(1 + dnInheritedFieldCount);            
        } else dnStateManager.setStringField(this, 1 + dnInheritedFieldCount, dnGetfullName(), val);        
    }

    public void dnSetfullName(String val) {
        m_fullName = val;
    }

	
	/**
	 * Gets the userName property.
	 * 
	 * @return the value of the userName property.
	 */
	@Persistent
	public String getUserName() {
        // userName is field 3 + dnInheritedFieldCount, the last local field.
        if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 3 + dnInheritedFieldCount))
            return dnStateManager.getStringField(this, 3 + dnInheritedFieldCount, dnGetuserName());            
        if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(3 + dnInheritedFieldCount))
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"userName\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        return dnGetuserName();
	}

    public String dnGetuserName() {
        return StringUtils.defaultString(m_userName);
    }	
	/**
	 * Sets the userName property.
	 * 
	 * @param val
	 *            the new value of the userName property.
	 */
    public void setUserName(String val) {
        if (dnFlags == 0 || dnStateManager == null) {
            dnSetuserName(val);
            if (dnIsDetached()) 
                ((BitSet) dnDetachedState[3]).set(3 + dnInheritedFieldCount);            
        } else dnStateManager.setStringField(this, 3 + dnInheritedFieldCount, dnGetuserName(), val);        
    }
    public void dnSetuserName(String val) {
        m_userName = val;
    }

	/**
	 * Gets the email property.
	 * 
	 * @return the value of the email property.
	 */
	@Persistent
	public String getEmail() {
        // email is local field 0, since dnFieldNames is ordered alphabetically.
        if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 0 + dnInheritedFieldCount))
            return dnStateManager.getStringField(this, 0 + dnInheritedFieldCount, dnGetemail());            
        if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(0 + dnInheritedFieldCount))
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"email\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        return dnGetemail();
	}

    public String dnGetemail() {
        // Unlike the other three accessors, this returns the stored value unchanged, so it may be
        // null.
        return m_email;
    }	

	/**
	 * Sets the email property.
	 * 
	 * @param val
	 *            the new value of the email property.
	 */
    public void setEmail(String val) {
        if (dnFlags == 0 || dnStateManager == null) {
            dnSetemail(val);
            if (dnIsDetached()) 
                ((BitSet) dnDetachedState[3]).set(0 + dnInheritedFieldCount);            
        } else dnStateManager.setStringField(this, 0 + dnInheritedFieldCount, dnGetemail(), val);        
    }
    public void dnSetemail(String val) {
        m_email = val;
    }

    /**
	 * Returns a string representation of this object.
	 * 
	 * @return String representation of this object.
	 */
	@Override
    public String toString() {
        // Joins the id and ploneId with "=", e.g. id 7 and ploneId "jdoe" give "7=jdoe". Because
        // getPloneId is used, this may fetch the value through the state manager, or throw on a
        // detached object without it.
        return new StringBuilder(String.valueOf(dnGetId(this))).append("=").append(getPloneId()).toString();
	}
	
    // These metadata arrays share one order: email, fullName, ploneId, userName. They are declared
    // before the static block, so they are initialised before registerClass reads them.
    private static final String[] dnFieldNames = __dnFieldNamesInit();
    private static final Class[] dnFieldTypes = __dnFieldTypesInit();
    private static final byte[] dnFieldFlags = __dnFieldFlagsInit();
    private static final Class dnPersistableSuperclass = __dnPersistableSuperclassInit();
    // Number of fields managed by the superclass; it is added to every local index to form the
    // absolute field number.
    private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();
    
    public void dnMakeDirty(String fieldName) {
       if (dnStateManager != null)
           dnStateManager.makeDirty(this, fieldName); 
       // On a detached object, a class-qualified name such as
       // "biz.evvimex.middleware.core.model.PloneUser.email" is cut to "email" and looked up in
       // dnFieldNames.
       if (dnIsDetached() && fieldName != null) {
           String fldName = null;
           if (fieldName.indexOf('.') >= 0)
               fldName = fieldName.substring(fieldName.lastIndexOf('.') + 1);
           else fldName = fieldName;
           
           for (int i = 0; i < dnFieldNames.length; i++) {
               if (dnFieldNames[i].equals(fldName)) {
                   // A matched field is flagged modified only if it was detached. A local match
                   // returns without reaching the superclass.
                   if (((BitSet) dnDetachedState[2]).get(i + dnInheritedFieldCount)) {
                       ((BitSet) dnDetachedState[3]).set(i + dnInheritedFieldCount);
                   } else 
                       throw new JDODetachedFieldAccessException("You have just attempted to access a field/property that hasn't been detached. Please detach it first before performing this operation");
                   return;
               }
           }
       }  
        // Names not found locally are passed to the superclass.
        super.dnMakeDirty(fieldName);
    }    

    static {
       // Registers names, types, flags, superclass and a prototype instance with the enhancement
       // helper once the static arrays exist.
       org.datanucleus.enhancer.EnhancementHelper.registerClass(___dn$loadClass("biz.evvimex.middleware.core.model.PloneUser"), dnFieldNames, dnFieldTypes, dnFieldFlags, dnPersistableSuperclass, new PloneUser());
       
    }
    
    // An object with a state manager never counts as detached, even if dnDetachedState is set.
    public boolean dnIsDetached() {
        if (dnStateManager == null && dnDetachedState != null)
           return true; 
           return false;
    }

    public Persistable dnNewInstance(StateManager sm) {
        PloneUser result = new PloneUser();
        // dnFlags 1 makes the getters ask sm for fields it has not loaded, and makes the setters
        // report changes to sm.
        result.dnFlags = 1;
        result.dnStateManager = sm;
        return result;
    }

    public Persistable dnNewInstance(StateManager sm, Object oid) {
        PloneUser result = new PloneUser();
        result.dnFlags = 1;
        result.dnStateManager = sm;
        // Also fills the identity fields from oid, so the new instance carries its object id.
        result.dnCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public void dnReplaceField(int index) {
        if (dnStateManager == null) throw new IllegalStateException("state manager is null");
        // Subtracting the inherited count gives the local index in dnFieldNames order. Any other
        // index is passed to the superclass.
        switch (index - dnInheritedFieldCount) {
            case 0: 
                // Uses the dn setter, which bypasses the public setter's state-manager call, so a
                // value replaced by the state manager is not reported back to it as a change.
                dnSetemail(dnStateManager.replacingStringField(this, index));
                break;
            case 1: 
                dnSetfullName(dnStateManager.replacingStringField(this, index));
                break;
            case 2: 
                dnSetploneId(dnStateManager.replacingStringField(this, index));
                break;
            case 3: 
                dnSetuserName(dnStateManager.replacingStringField(this, index));
                break;
            default:
                super.dnReplaceField(index);
        }
    }
    public void dnProvideField(int index) {
        if (dnStateManager == null) throw new IllegalStateException("state manager is null");
        switch (index - dnInheritedFieldCount) {
            case 0: 
                // Values come from the dn getters, so the state manager sees "" instead of null
                // for fullName, ploneId and userName, but may see null for email.
                dnStateManager.providedStringField(this, index, dnGetemail());
                break;
            case 1: 
                dnStateManager.providedStringField(this, index, dnGetfullName());
                break;
            case 2: 
                dnStateManager.providedStringField(this, index, dnGetploneId());
                break;
            case 3: 
                dnStateManager.providedStringField(this, index, dnGetuserName());
                break;
            default:
                super.dnProvideField(index);
        }
    }

    // Has no state-manager check of its own; dnCopyFields checks that both objects share one state
    // manager before calling it.
    protected final void dnCopyField(PloneUser obj, int index) {
        switch (index - dnInheritedFieldCount) {
            case 0: 
                dnSetemail(obj.dnGetemail());
                break;
            case 1: 
                dnSetfullName(obj.dnGetfullName());
                break;
            case 2: 
                dnSetploneId(obj.dnGetploneId());
                break;
            case 3: 
                dnSetuserName(obj.dnGetuserName());
                break;
            default:
                super.dnCopyField(obj, index);
        }
    }

    public void dnCopyFields(Object obj, int[] fieldNumbers) {
        if (dnStateManager == null) throw new IllegalStateException("state manager is null");
        if (fieldNumbers == null) throw new IllegalStateException("fieldNumbers is null");
        if (!(obj instanceof PloneUser)) throw new IllegalArgumentException("object is not an object of type biz.evvimex.middleware.core.model.PloneUser");
        PloneUser other = (PloneUser) obj;
        if (dnStateManager != other.dnStateManager) throw new IllegalArgumentException("state managers do not match");
        // Copies each listed field from other into this. The fields are independent, so the
        // reverse order gives the same result, and a repeated number just copies the same field
        // again.
        for (int i = fieldNumbers.length - 1; i >= 0; --i) {
            dnCopyField(other, fieldNumbers[i]);
        }
    }

    private static final String[] __dnFieldNamesInit() {
        return new String[] {
            "email", "fullName", "ploneId", "userName"
        };
    }

    private static final Class[] __dnFieldTypesInit() {
        return new Class[] {
            ___dn$loadClass("java.lang.String"), ___dn$loadClass("java.lang.String"), ___dn$loadClass("java.lang.String"), ___dn$loadClass("java.lang.String")
        };
    }

    // One flag byte per field, in dnFieldNames order.
    private static final byte[] __dnFieldFlagsInit() {
        return new byte[] {
            21, 21, 21, 21
        };
    }

    protected static int __dnGetInheritedFieldCount() {
        // The superclass's managed count, used as this class's field-number offset.
        return AutoIntIdObject.dnGetManagedFieldCount();
    }

    protected static int dnGetManagedFieldCount() {
        // Total managed fields including inherited ones, so a subclass's numbering would start
        // after these four.
        return 4 + AutoIntIdObject.dnGetManagedFieldCount();
    }

    private static Class __dnPersistableSuperclassInit() {
        return ___dn$loadClass("biz.evvimex.middleware.core.model.AutoIntIdObject");
    }

    // Turns a missing class into NoClassDefFoundError, so a failure during static initialisation
    // surfaces as an unchecked error.
    public static Class ___dn$loadClass(String className) {        
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // The clone starts unmanaged, with flags cleared and no state manager, so it does not share
    // the original's state manager.
    private Object dnSuperClone() throws CloneNotSupportedException {
        PloneUser o = (PloneUser) super.clone();
        o.dnFlags = 0;
        o.dnStateManager = null;
        return o;
    }		
}
