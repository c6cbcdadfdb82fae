/*
 * Holds a user record with a unique odooId plus name, login and email, and lets the DataNucleus
 * JDO runtime manage these four string fields on top of the ones inherited from AutoIntIdObject.
 * Each public getter or setter goes through the StateManager when one is attached. When the object
 * is detached, it checks the detached-state bit sets instead. Otherwise it reads or writes the
 * private field through its dn accessor. The runtime addresses fields by absolute number, the
 * local index in dnFieldNames plus dnInheritedFieldCount, and dnReplaceField, dnProvideField and
 * dnCopyField map those numbers back to the same accessors.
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

/**
 * Detachable, so instances can leave the persistence manager and still record which fields were
 * loaded and which were changed; caching is switched off for this class.
 */
@PersistenceCapable(table = "OdooUser", detachable = "true")
@Cacheable("false")
public class OdooUser extends AutoIntIdObject implements Detachable, Persistable {
	
	//CHECKSTYLE:OFF
	
	@NotPersistent
	private String m_odooId;
	
	/**
	 * The backing fields are not persistent themselves because persistence is declared on the
	 * getter properties; the runtime reaches their values through the dn accessors.
	 */
	@NotPersistent
	private String m_name;
	
	@NotPersistent
	private String m_login;
	
	@NotPersistent
	private String m_email;
	
	private static final byte[] dnFieldFlags;
	private static final Class dnPersistableSuperclass;
	private static final Class[] dnFieldTypes;
	/**
	 * Initialised at declaration, so it is ready before the static block runs. Its alphabetical
	 * order fixes the local numbers used by every switch and accessor: email 0, login 1, name 2,
	 * odooId 3.
	 */
	private static final String[] dnFieldNames = __dnFieldNamesInit();
	/**
	 * Count of managed fields owned by superclasses. Adding it to a local index gives the absolute
	 * field number; for example, if the superclass reported 2, odooId would be field 5.
	 */
	private static final int dnInheritedFieldCount;

	static {
		// These finals must be assigned before registerClass receives them, or it would be handed
		// null arrays and a zero count.
		dnFieldTypes = __dnFieldTypesInit();
		dnFieldFlags = __dnFieldFlagsInit();
		dnInheritedFieldCount = __dnGetInheritedFieldCount();
		dnPersistableSuperclass = __dnPersistableSuperclassInit();
		// Registers the field metadata with the runtime, together with a prototype instance built
		// by the no-arg constructor.
		EnhancementHelper.registerClass
			(___dn$loadClass("biz.evvimex.middleware.core.model.OdooUser"),
				dnFieldNames,dnFieldTypes,dnFieldFlags, 
				dnPersistableSuperclass, new OdooUser());
	}
	
	/**
	 * Used by the static registration and by dnNewInstance, which create empty instances and fill
	 * fields afterwards.
	 */
	public OdooUser() {
		//required for JDO:
	}

	/**
	 * With no StateManager attached, each setter takes its else branch and stores the value
	 * straight into the field.
	 */
	public OdooUser(String odooId, String name, String login, String email) {
		setOdooId(odooId);
		setName(name);
		setLogin(login);
		setEmail(email);
	}
	
	@Persistent
	@Unique
	public String getOdooId()
	{
		// When managed (dnFlags positive) and the field is not yet loaded, the StateManager
		// supplies the value, given the local one as the current value.
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 3 + dnInheritedFieldCount))
			return dnStateManager.getStringField(this, 3 + dnInheritedFieldCount, dnGetodooId());
		// A detached object keeps a loaded-fields bit set in dnDetachedState[2]. Reading a field
		// that was not detached throws rather than returning a default.
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(3 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException("You have just attempted to access property \"odooId\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetodooId();
	}
	/**
	 * Returns an empty string rather than null when m_odooId is unset.
	 */
	public String dnGetodooId()
	{return StringUtils.defaultString(m_odooId);}
	public void setOdooId(String val)
	{
		// With a StateManager the change goes through it so it can track the field. Otherwise the
		// field is written and, if detached, its bit in dnDetachedState[3] is set to mark it
		// modified.
		if (dnFlags != 0 && dnStateManager != null)
			dnStateManager.setStringField(this, 3 + dnInheritedFieldCount, dnGetodooId(), val);
		else {
			dnSetodooId(val);
			if (dnIsDetached())
				((BitSet) dnDetachedState[3]).set(3 + dnInheritedFieldCount);
		}
	}
	public void dnSetodooId(String val){m_odooId=val;}
	
	@Persistent
	public String getName()
	{
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 2 + dnInheritedFieldCount))
			return dnStateManager.getStringField(this, 2 + dnInheritedFieldCount, dnGetname());
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(2 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException("You have just attempted to access property \"name\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetname();
	}
	public String dnGetname()
	{return StringUtils.defaultString(m_name);}
	public void setName(String val)
	{
		if (dnFlags != 0 && dnStateManager != null)
			dnStateManager.setStringField(this, 2 + dnInheritedFieldCount, dnGetname(), val);
		else {
			dnSetname(val);
			if (dnIsDetached())
				((BitSet) dnDetachedState[3]).set(2 + dnInheritedFieldCount);
		}
	}
	public void dnSetname(String val){m_name=val;}
	
	@Persistent
	public String getLogin()
	{
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 1 + dnInheritedFieldCount))
			return dnStateManager.getStringField(this, 1 + dnInheritedFieldCount, dnGetlogin());
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(1 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException("You have just attempted to access property \"login\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetlogin();
	}
	public String dnGetlogin()
	{return StringUtils.defaultString(m_login);}
	public void setLogin(String val)
	{
		if (dnFlags != 0 && dnStateManager != null)
			dnStateManager.setStringField(this, 1 + dnInheritedFieldCount, dnGetlogin(), val);
		else {
			dnSetlogin(val);
			if (dnIsDetached())
				((BitSet) dnDetachedState[3]).set(1 + dnInheritedFieldCount);
		}
	}
	public void dnSetlogin(String val){m_login=val;}
	
	@Persistent
	public String getEmail()
	{
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 0 + dnInheritedFieldCount))
			return dnStateManager.getStringField(this, 0 + dnInheritedFieldCount, dnGetemail());
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(0 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException("You have just attempted to access property \"email\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetemail();
	}
	/**
	 * Unlike the other three raw getters, this returns m_email unchanged, so an unset email reads
	 * as null.
	 */
	public String dnGetemail()
	{return m_email ;}
	public void setEmail(String val)
	{
		if (dnFlags != 0 && dnStateManager != null)
			dnStateManager.setStringField(this, 0 + dnInheritedFieldCount, dnGetemail(), val);
		else {
			dnSetemail(val);
			if (dnIsDetached())
				((BitSet) dnDetachedState[3]).set(0 + dnInheritedFieldCount);
		}
	}
	public void dnSetemail(String val){m_email=val;}

	@Override
	public String toString() {
	  // Formats as id=odooId, e.g. an id of 7 and odooId abc give 7=abc. getOdooId throws for a
	  // detached object that lacks that field.
	  return AutoIntIdObject.dnGetId(this)+"="+getOdooId();
	}
	
	/**
	 * Four local fields plus AutoIntIdObject's total; a subclass would number its own fields after
	 * this.
	 */
	protected static int dnGetManagedFieldCount() {
	  return 4 + AutoIntIdObject.dnGetManagedFieldCount();
	}
	
	/**
	 * Turns a missing class into NoClassDefFoundError, so the static initialiser can call it
	 * without handling a checked exception.
	 */
	public static Class ___dn$loadClass(String className) {
		try {
			return Class.forName(className);
		 } catch (ClassNotFoundException ex) {
			 throw new NoClassDefFoundError(ex.getMessage());
		 }
	}
	
	  @Override
	  public void dnMakeDirty(String fieldName) {
		    if (dnStateManager != null)
		      dnStateManager.makeDirty(this,fieldName);
		    // For a detached object, a qualified name such as OdooUser.login is cut to login and
		    // matched against local names. A loaded match is marked modified and the method
		    // returns; an unloaded match throws.
		    if (dnIsDetached() && fieldName != null) {
		      String fldName = null;
		      if (fieldName.indexOf('.') >=0)
		        fldName = fieldName.substring(fieldName.lastIndexOf('.') + 1);
		      else
		        fldName = fieldName;
		      for (int i=0;i<dnFieldNames.length;i++) {
		        if (dnFieldNames[i].equals(fldName)) {
		          if (((BitSet) dnDetachedState[2]).get(i+dnInheritedFieldCount)) {
		            ((BitSet) dnDetachedState[3]).set(i+dnInheritedFieldCount);
		            return;
		          }
		          throw new JDODetachedFieldAccessException("You have just attempted to access a field/property that hasn't been detached. Please detach it first before performing this operation");
		        }
		      }
		    }  
		    // Names not owned by this class, and every call on an object that is not detached,
		    // continue to the superclass.
		    super.dnMakeDirty(fieldName);
		  }

		  @Override
		  public boolean dnIsDetached() {
		    // Detached means no StateManager but a detached-state array present; an object with
		    // neither counts as not detached.
		    if (dnStateManager == null && dnDetachedState != null)
		      return true;
		    else
		      return false;
		  }

		  @Override
		  public Persistable dnNewInstance(StateManager sm) {
		    OdooUser result = new OdooUser();
		    // A dnFlags of 1 makes the getters ask the StateManager for unloaded fields.
		    result.dnFlags = 1;
		    result.dnStateManager = sm;
		    return result;
		  }
		  
		  @Override
		  public Persistable dnNewInstance(StateManager sm, Object obj) {
		    OdooUser result = new OdooUser();
		    result.dnFlags = 1;
		    result.dnStateManager = sm;
		    // Copies key values from the supplied object id into the new instance.
		    result.dnCopyKeyFieldsFromObjectId(obj);
		    return result;
		  }

		  /**
		   * The clone has zeroed flags and no StateManager, so its accessors read and write fields
		   * directly.
		   */
		  private Object dnSuperClone() throws CloneNotSupportedException {
		    OdooUser o = (OdooUser)super.clone();
		    o.dnFlags = 0;
		    o.dnStateManager = null;
		    return o;
		  }

		  protected final void dnCopyField(OdooUser obj, int index) {
		    // Subtracting the inherited count selects the local field; numbers outside 0 to 3
		    // belong to a superclass.
		    switch (index - dnInheritedFieldCount) {
		    case 0:
		      dnSetemail(obj.dnGetemail());
		      break;
		    case 1:
		      dnSetlogin(obj.dnGetlogin());
		      break;
		    case 2:
		      dnSetname(obj.dnGetname());
		      break;
		    case 3:
		      dnSetodooId(obj.dnGetodooId());
		      break;
		    default:
		      super.dnCopyField(obj,index);
		      break;
		    }
		  }
		  
		  @Override
		  public void dnReplaceField(int index) {
		    // Called to push a value obtained from the StateManager into field index, so a
		    // StateManager is required.
		    if (dnStateManager == null)
		      throw new IllegalStateException("state manager is null");
		    switch (index - dnInheritedFieldCount) {
		    case 0:
		      dnSetemail(dnStateManager.replacingStringField(this,index));
		      break;
		    case 1:
		      dnSetlogin(dnStateManager.replacingStringField(this,index));
		      break;
		    case 2:
		      dnSetname(dnStateManager.replacingStringField(this,index));
		      break;
		    case 3:
		      dnSetodooId(dnStateManager.replacingStringField(this,index));
		      break;
		    default:
		      super.dnReplaceField(index);
		    }
		  }
		  
		  @Override
		  public void dnProvideField(int index) {
		    if (dnStateManager == null)
		      throw new IllegalStateException("state manager is null");
		    // Reverse of dnReplaceField. For example, index dnInheritedFieldCount+3 hands odooId
		    // to the StateManager, as an empty string if unset.
		    switch (index - dnInheritedFieldCount) {
		    case 0:
		      dnStateManager.providedStringField(this,index,dnGetemail());
		      break;
		    case 1:
		      dnStateManager.providedStringField(this,index,dnGetlogin());
		      break;
		    case 2:
		      dnStateManager.providedStringField(this,index,dnGetname());
		      break;
		    case 3:
		      dnStateManager.providedStringField(this,index,dnGetodooId());
		      break;
		    default:
		      super.dnProvideField(index);
		    }
		  }
		  
		  @Override
		  public void dnCopyFields(Object obj, int[] indices) {
			    if (dnStateManager == null)
			      throw new IllegalStateException("state manager is null");
			    if (indices == null)
			      throw new IllegalStateException("fieldNumbers is null");
			    if (!(obj instanceof OdooUser))
			      throw new IllegalArgumentException("object is not an object of type biz.evvimex.middleware.core.model.OdooUser");
			    OdooUser other = (OdooUser) obj;
			    // Copying is only allowed between objects managed by the same StateManager.
			    if (dnStateManager != other.dnStateManager)
			      throw new IllegalArgumentException("state managers do not match");
			    // Indices are applied from last to first; an empty array copies nothing.
			    int i = indices.length - 1;
			    if (i >= 0) {
			      do {
			        dnCopyField(other, indices[i]);
			      } while (--i >= 0);
			    }
			  }

	  private final static String[] __dnFieldNamesInit() {return new String[] 
	  		{"email", "login", "name", "odooId"};}
	  private final static Class[] __dnFieldTypesInit() {return new Class[]
	    {___dn$loadClass("java.lang.String"), 
			___dn$loadClass("java.lang.String"), 
			___dn$loadClass("java.lang.String"), 
			___dn$loadClass("java.lang.String")};}
	  private final static byte[] __dnFieldFlagsInit() {return new byte[] 
	    {21, 21, 21, 21};}
	  private static Class __dnPersistableSuperclassInit() {
	    return ___dn$loadClass("biz.evvimex.middleware.core.model.AutoIntIdObject");}
	  /**
	   * Read in the static block, so AutoIntIdObject's count is fixed when this class initialises.
	   */
	  protected static int __dnGetInheritedFieldCount() {
	    return AutoIntIdObject.dnGetManagedFieldCount();}
	  
	//CHECKSTYLE:ON
	
}
