/*
 * Models an organisational unit with a short name, an optional description and a type, persisted
 * through DataNucleus JDO on top of ContainerObject, and turns itself into a CompanyInfo view. The
 * public constructors validate input before calling the setters. The protected no-arg constructor
 * serves the runtime, which fills fields later through dnReplaceField. Each getter or setter goes
 * through the StateManager when one is attached, checks the detached bit sets when detached, and
 * otherwise uses the dn accessors directly. toViewModel reads extra property values and child
 * accounts from a DirectoryData context rather than from this object's fields.
 */
package biz.evvimex.middleware.core.model;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.model.CompanyInfo;

import java.util.BitSet;
import java.util.Collection;

import javax.jdo.JDODetachedFieldAccessException;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

import org.datanucleus.enhancement.Detachable;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;

/**
 * Represents an organisational unit in a directory (e.g. a company or a
 * division).
 */
@PersistenceCapable(detachable="true")
public class OrgUnit extends ContainerObject implements Detachable, Persistable {
	
	//CHECKSTYLE:OFF
	
	@NotPersistent
	private String m_shortName;
	
	/**
	 * Local field numbers follow the alphabetical dnFieldNames order, description 0, shortName 1,
	 * type 2, each offset by dnInheritedFieldCount.
	 */
	@NotPersistent
	private String m_description;
	
	/**
	 * Held as an object field, so the StateManager calls for it use the object variants and a
	 * cast.
	 */
	@NotPersistent
	private OrgUnitType m_type;
	
	private static final byte[] dnFieldFlags;
	private static final Class dnPersistableSuperclass;
	private static final Class[] dnFieldTypes;
	private static final String[] dnFieldNames = __dnFieldNamesInit();
	private static final int dnInheritedFieldCount;

	static {
		dnFieldTypes = __dnFieldTypesInit();
		dnFieldFlags = __dnFieldFlagsInit();
		// Must be set before registerClass and before any accessor runs, since every field number
		// adds it.
		dnInheritedFieldCount = __dnGetInheritedFieldCount();
		dnPersistableSuperclass = __dnPersistableSuperclassInit();
		// The prototype comes from the protected no-arg constructor, which skips the checks in the
		// public constructors.
		EnhancementHelper.registerClass
			(___dn$loadClass("biz.evvimex.middleware.core.model.OrgUnit"),
				dnFieldNames,dnFieldTypes,dnFieldFlags, 
				dnPersistableSuperclass, new OrgUnit());
	}
	
	/**
	 * Delegates with a null description.
	 */
	public OrgUnit(OrgUnitType type, String shortName)
	{
		this(type,shortName,null);
	}
	
	public OrgUnit(OrgUnitType type, String shortName,String description)
	{
		// shortName goes through VNC.AssertNotNullOrEmpty before any field is set; of the type
		// values, this code refuses only UNDEFINED.
		VNC.AssertNotNullOrEmpty(shortName, "shortName");
		if(type == OrgUnitType.UNDEFINED)
			throw new IllegalArgumentException("type is UNDEFINED");
		setShortName(shortName);
		setDescription(description);
		setType(type);
	}
		
	@Override
	public String toString() {
		// Formats as type:id shortName (description); a null description prints as null, and a
		// getter throws for a detached object lacking that field.
		return
			getType()+":"+AutoIntIdObject.dnGetId(this)+
			" "+getShortName()+ " ("+getDescription()+")" 
		; 
	}
	
	
	
	@Persistent
	public String getShortName()
	{
		// An unloaded field on a managed object is fetched through the StateManager instead of the
		// local value.
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 1 + dnInheritedFieldCount))
			return dnStateManager.getStringField(this, 1 + dnInheritedFieldCount, dnGetshortName());
		// Reading a field that was not detached throws; dnDetachedState[2] records the detached
		// ones.
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(1 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException("You have just attempted to access property \"shortName\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetshortName();
	}
	public String dnGetshortName()
	{return m_shortName ;}
	public void setShortName(String val)
	{
		if (dnFlags != 0 && dnStateManager != null)
			dnStateManager.setStringField(this, 1 + dnInheritedFieldCount, dnGetshortName(), val);
		else {
			dnSetshortName(val);
			if (dnIsDetached())
				((BitSet) dnDetachedState[3]).set(1 + dnInheritedFieldCount);
		}
	}
	public void dnSetshortName(String val){m_shortName=val;}
	
	
	@Persistent
	public String getDescription()
	{
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 0 + dnInheritedFieldCount))
			return dnStateManager.getStringField(this, 0 + dnInheritedFieldCount, dnGetdescription());
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(0 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException("You have just attempted to access property \"description\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetdescription();
	}
	public String dnGetdescription()
	{return m_description ;}
	public void setDescription(String val)
	{
		if (dnFlags != 0 && dnStateManager != null)
			dnStateManager.setStringField(this, 0 + dnInheritedFieldCount, dnGetdescription(), val);
		else {
			dnSetdescription(val);
			if (dnIsDetached())
				((BitSet) dnDetachedState[3]).set(0 + dnInheritedFieldCount);
		}
	}
	public void dnSetdescription(String val){m_description=val;}
	
	
	@Persistent
	public OrgUnitType getType()
	{
		// The StateManager returns Object for object fields, hence the cast to OrgUnitType.
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 2 + dnInheritedFieldCount))
			return (OrgUnitType) dnStateManager.getObjectField(this, 2 + dnInheritedFieldCount, dnGettype());
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(2 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException("You have just attempted to access property \"type\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGettype();
	}
	public OrgUnitType dnGettype()
	{return m_type ;}
	public void setType(OrgUnitType val)
	{
		// Changes go through setObjectField when managed; otherwise the field is written and
		// flagged in dnDetachedState[3] if detached.
		if (dnFlags != 0 && dnStateManager != null)
			dnStateManager.setObjectField(this, 2 + dnInheritedFieldCount, dnGettype(), val);
		else {
			dnSettype(val);
			if (dnIsDetached())
				((BitSet) dnDetachedState[3]).set(2 + dnInheritedFieldCount);
		}
	}
	public void dnSettype(OrgUnitType t){m_type=t;}
	
	/**
	 * Used by the runtime and dnNewInstance; it leaves every field null and bypasses validation.
	 */
	protected OrgUnit() {
		//required for JDO
	}

	/**
	 * Name and description come from this unit. The postal address and e-mail naming rule are
	 * looked up as this unit's property values in dataContext.
	 */
	public CompanyInfo toViewModel(DirectoryData dataContext) {
		CompanyInfo result=new CompanyInfo();
		result.Description=getDescription();
		result.PostalAddress=dataContext.PropertyValues().getString(this,
						dataContext.PropertyDefinitions().StandardProperties.AllTypes_Contact_postal());
		result.EMailNamingRule=dataContext.PropertyValues().getString(this,
				dataContext.PropertyDefinitions().StandardProperties.OrgUnit_defaultEMailNaming());
		result.Name = getShortName();
		// getChildObjects returns results grouped by type, and only the UserAccount group is read;
		// a missing group leaves the state counts as they are.
		Collection<AutoIntIdObject> accountsInCompany = (Collection)
				dataContext.Relations().OrgUnitStructure.getChildObjects(this,
					ObjectTypes.UserAccount).get(ObjectTypes.UserAccount);
		if(accountsInCompany!=null)
			for(AutoIntIdObject o:accountsInCompany)
				if(o instanceof UserAccount){
					UserAccount a=(UserAccount)o;
					// Accounts hidden from the UI are not counted.
					if(!a.isUIVisible()) continue;
					// Counts accounts per state: visible accounts in states A, A and B give A=2
					// and B=1.
					if(!result.AccountStates.containsKey(a.getAccountState()))
						result.AccountStates.put(a.getAccountState(),1);
					else result.AccountStates.put(a.getAccountState(),
							result.AccountStates.get(a.getAccountState())+1);
				}
		return result;
	}

	@Override
	public void dnMakeDirty(String fieldName) {
		if (dnStateManager != null)
			dnStateManager.makeDirty(this,fieldName);
		// A qualified name is cut after its last dot. A loaded field of a detached object is
		// marked modified and returns; an unloaded one throws.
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
		// Unmatched names and objects that are not detached go to ContainerObject.
		super.dnMakeDirty(fieldName);
	}

	@Override
	public boolean dnIsDetached() {
		// Detached means no StateManager but detached-state data present.
		if (dnStateManager == null && dnDetachedState != null)
			return true;
		else
			return false;
	}

	@Override
	public Persistable dnNewInstance(StateManager sm) {
		OrgUnit result = new OrgUnit();
		// A dnFlags of 1 makes the getters consult the StateManager for unloaded fields.
		result.dnFlags = 1;
		result.dnStateManager = sm;
		return result;
	}

	@Override
	public Persistable dnNewInstance(StateManager sm, Object obj) {
		OrgUnit result = new OrgUnit();
		result.dnFlags = 1;
		result.dnStateManager = sm;
		result.dnCopyKeyFieldsFromObjectId(obj);
		return result;
	}

	@Override
	public void dnReplaceField(int index) {
		if (dnStateManager == null)
			throw new IllegalStateException("state manager is null");
		// Subtracting the inherited count picks the local field; 0 to 2 are handled here, and the
		// rest go to the superclass.
		switch (index - dnInheritedFieldCount) {
		case 0:
			dnSetdescription(dnStateManager.replacingStringField(this,index));
			break;
		case 1:
			dnSetshortName(dnStateManager.replacingStringField(this,index));
			break;
		case 2:
			// The replacement arrives as Object and is cast back to OrgUnitType.
			dnSettype((OrgUnitType) dnStateManager.replacingObjectField(this,index));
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
			dnStateManager.providedStringField(this,index,dnGetdescription());
			break;
		case 1:
			dnStateManager.providedStringField(this,index,dnGetshortName());
			break;
		case 2:
			// The type is handed over as an object value rather than a string.
			dnStateManager.providedObjectField(this,index,dnGettype());
			break;
		default:
			super.dnProvideField(index);
		}
	}

	protected final void dnCopyField(OrgUnit obj, int index) {
		switch (index - dnInheritedFieldCount) {
		case 0:
			dnSetdescription(obj.dnGetdescription());
			break;
		case 1:
			dnSetshortName(obj.dnGetshortName());
			break;
		case 2:
			dnSettype(obj.dnGettype());
			break;
		default:
			super.dnCopyField(obj,index);
			break;
		}
	}

	@Override
	public void dnCopyFields(Object obj, int[] indices) {
		if (dnStateManager == null)
			throw new IllegalStateException("state manager is null");
		if (indices == null)
			throw new IllegalStateException("fieldNumbers is null");
		if (!(obj instanceof OrgUnit))
			throw new IllegalArgumentException("object is not an object of type biz.evvimex.middleware.core.model.OrgUnit");
		OrgUnit other = (OrgUnit) obj;
		// Copying is only allowed between objects sharing one StateManager.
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
		{"description", "shortName", "type"};}
	private final static Class[] __dnFieldTypesInit() {return new Class[]
		{___dn$loadClass("java.lang.String"),
			___dn$loadClass("java.lang.String"),
			___dn$loadClass("biz.evvimex.middleware.core.model.OrgUnitType")};}
	private final static byte[] __dnFieldFlagsInit() {return new byte[]
		{21, 21, 21};}
	protected static int __dnGetInheritedFieldCount() {
		return ContainerObject.dnGetManagedFieldCount();}
	/**
	 * Three local fields plus ContainerObject's total, the offset a subclass would start from.
	 */
	protected static int dnGetManagedFieldCount() {
		return 3 + ContainerObject.dnGetManagedFieldCount();}
	private static Class __dnPersistableSuperclassInit() {
		return ___dn$loadClass("biz.evvimex.middleware.core.model.ContainerObject");}

	/**
	 * Turns a missing class into NoClassDefFoundError so the static initialiser needs no
	 * checked-exception handling.
	 */
	public static Class ___dn$loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * The clone has zeroed flags and no StateManager, so it reads and writes its fields directly.
	 */
	private Object dnSuperClone() throws CloneNotSupportedException {
		OrgUnit o = (OrgUnit)super.clone();
		o.dnFlags = 0;
		o.dnStateManager = null;
		return o;
	}

	//CHECKSTYLE:ON
	
}
