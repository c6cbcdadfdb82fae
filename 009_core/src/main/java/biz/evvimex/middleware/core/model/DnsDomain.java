/*
 * Holds one DNS domain label as a node in a parent-linked tree, with an optional owning account
 * and organisational unit, a domain type and a registration type, and persists it through
 * DataNucleus JDO. Each public getter and setter goes through the StateManager when one is
 * attached; otherwise it uses the plain field and records loaded and modified fields in the
 * detached-state bit sets. toString, getFullName and isSubDomainOfPublicShared walk the parent
 * chain upward. Each managed field is addressed by a relative number, 0 domainType to 5
 * registrationType, plus the superclass's managed field count.
 */
package biz.evvimex.middleware.core.model;

import biz.evvimex.common.StrUtil;

import java.util.BitSet;

import javax.jdo.JDODetachedFieldAccessException;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

import org.apache.commons.lang3.StringUtils;
import org.datanucleus.enhancement.Detachable;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;

@PersistenceCapable(detachable = "true")
public class DnsDomain extends AutoIntIdObject implements Detachable, Persistable
{

	// Domain name label
	@NotPersistent
	private String m_label;
	/**
	 * The constructor allows this to be null only for the root domain, whose label is "." and
	 * whose type is System_Internal.
	 */
	@NotPersistent
	private DnsDomain m_parent;

	@NotPersistent
	private UserAccount m_ownerAccount;
	@NotPersistent
	private OrgUnit m_ownerOrgUnit;

	// Type
	@NotPersistent
	private DomainType m_type;
	/**
	 * May be null; dnGetregistrationType then reports Internal.
	 */
	@NotPersistent
	private DomainRegistrationType m_registrationType;

	/**
	 * @return the domain name label
	 */
	@Persistent
	public String getLabel()
	{
		// Lazy load: while the object is managed (dnFlags > 0) and label is not yet loaded, the
		// StateManager supplies the value, with the current field passed as the fallback.
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 1 + dnInheritedFieldCount))
		{
			return dnStateManager.getStringField(this, 1 + dnInheritedFieldCount, dnGetlabel());
		}
		// A detached copy keeps the numbers of its detached fields in dnDetachedState[2]; reading
		// a field that was not detached throws rather than returning the unset field.
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(1 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"label\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetlabel();
	}

	public String dnGetlabel()
	{
		return m_label;
	}

	/**
	 * @param val
	 *            the domain name label to set
	 */
	public void setLabel(String val)
	{
		// While managed, the StateManager performs the write so it can track the change; otherwise
		// the field is written directly and, if detached, its bit in dnDetachedState[3] marks it
		// as modified.
		if (dnFlags != 0 && dnStateManager != null)
		{
			dnStateManager.setStringField(this, 1 + dnInheritedFieldCount, dnGetlabel(), val);
		}
		else
		{
			dnSetlabel(val);
			if (dnIsDetached())
			{
				((BitSet) dnDetachedState[3]).set(1 + dnInheritedFieldCount);
			}
		}
	}

	// Empty labels are ignored; labels are stored in lower case
	public void dnSetlabel(String label)
	{
		// Because empty input is ignored, an empty or null value leaves the previous label in
		// place; "WWW" is stored as "www".
		if (!StrUtil.isEmpty(label))
		{
			m_label = label.toLowerCase();
		}
	}

	/**
	 * @param val
	 *            the parent domain
	 */
	private void setParent(DnsDomain val)
	{
		// Same routing as setLabel, for relative field number 4; private, so only this class can
		// change the parent.
		if (dnFlags != 0 && dnStateManager != null)
		{
			dnStateManager.setObjectField(this, 4 + dnInheritedFieldCount, dnGetparent(), val);
		}
		else
		{
			dnSetparent(val);
			if (dnIsDetached())
			{
				((BitSet) dnDetachedState[3]).set(4 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSetparent(DnsDomain parent)
	{
		this.m_parent = parent;
	}

	/** Returns the domain hierarchy parent. */
	@Persistent(defaultFetchGroup = "true", dependent = "false")
	public DnsDomain getParent()
	{
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 4 + dnInheritedFieldCount))
		{
			return (DnsDomain) dnStateManager.getObjectField(this, 4 + dnInheritedFieldCount, dnGetparent());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(4 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"parent\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetparent();
	}

	public DnsDomain dnGetparent()
	{
		return m_parent;
	}

	/**
	 * @param val
	 *            the owning user account
	 */
	public void setOwnerAccount(UserAccount val)
	{
		// Routes on the StateManager alone, without the dnFlags test, and sets the modified bit
		// whenever the object is detached, after either branch.
		if (dnStateManager == null)
		{
			dnSetownerAccount(val);
		}
		else
		{
			dnStateManager.setObjectField(this, 2 + dnInheritedFieldCount, dnGetownerAccount(), val);
		}
		if (dnIsDetached())
		{
			((BitSet) dnDetachedState[3]).set(2 + dnInheritedFieldCount);
		}
	}

	public void dnSetownerAccount(UserAccount ownerAccount)
	{
		this.m_ownerAccount = ownerAccount;
	}

	/** Returns the owning user account. */
	@Persistent(dependent = "false")
	public UserAccount getOwnerAccount()
	{
		// Lazy loading here depends only on a StateManager being present, not on dnFlags.
		if (dnStateManager != null && !dnStateManager.isLoaded(this, 2 + dnInheritedFieldCount))
		{
			return (UserAccount) dnStateManager.getObjectField(this, 2 + dnInheritedFieldCount, dnGetownerAccount());
		}
		// A detached object may read this field if its bit is set in either the loaded set [2] or
		// the modified set [3], so a value assigned after detaching can be read back.
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(2 + dnInheritedFieldCount)
				&& !((BitSet) dnDetachedState[3]).get(2 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"ownerAccount\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetownerAccount();
	}

	public UserAccount dnGetownerAccount()
	{
		return m_ownerAccount;
	}

	/**
	 * @param val
	 *            the owning organisational unit
	 */
	public void setOwnerOrgUnit(OrgUnit val)
	{
		// Same rules as setOwnerAccount, for relative field number 3.
		if (dnStateManager == null)
		{
			dnSetownerOrgUnit(val);
		}
		else
		{
			dnStateManager.setObjectField(this, 3 + dnInheritedFieldCount, dnGetownerOrgUnit(), val);
		}
		if (dnIsDetached())
		{
			((BitSet) dnDetachedState[3]).set(3 + dnInheritedFieldCount);
		}
	}

	public void dnSetownerOrgUnit(OrgUnit ownerOrgUnit)
	{
		this.m_ownerOrgUnit = ownerOrgUnit;
	}

	/** Returns the owning organisational unit. */
	@Persistent(dependent = "false")
	public OrgUnit getOwnerOrgUnit()
	{
		if (dnStateManager != null && !dnStateManager.isLoaded(this, 3 + dnInheritedFieldCount))
		{
			return (OrgUnit) dnStateManager.getObjectField(this, 3 + dnInheritedFieldCount, dnGetownerOrgUnit());
		}
		// As with the owner account, a field set after detaching passes this check through the
		// modified set.
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(3 + dnInheritedFieldCount)
				&& !((BitSet) dnDetachedState[3]).get(3 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"ownerOrgUnit\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetownerOrgUnit();
	}

	public OrgUnit dnGetownerOrgUnit()
	{
		return m_ownerOrgUnit;
	}

	/**
	 * @param val
	 *            the domain type to set
	 */
	public void setDomainType(DomainType val)
	{
		// Same routing as setLabel, for relative field number 0.
		if (dnFlags != 0 && dnStateManager != null)
		{
			dnStateManager.setObjectField(this, 0 + dnInheritedFieldCount, dnGetdomainType(), val);
		}
		else
		{
			dnSetdomainType(val);
			if (dnIsDetached())
			{
				((BitSet) dnDetachedState[3]).set(0 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSetdomainType(DomainType domainType)
	{
		this.m_type = domainType;
	}

	/** Returns the domain type. */
	@Persistent
	public DomainType getDomainType()
	{
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 0 + dnInheritedFieldCount))
		{
			return (DomainType) dnStateManager.getObjectField(this, 0 + dnInheritedFieldCount, dnGetdomainType());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(0 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"domainType\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetdomainType();
	}

	public DomainType dnGetdomainType()
	{
		return m_type;
	}

	/**
	 * @param val
	 *            the registration type to set
	 */
	public void setRegistrationType(DomainRegistrationType val)
	{
		if (dnFlags != 0 && dnStateManager != null)
		{
			dnStateManager.setObjectField(this, 5 + dnInheritedFieldCount, dnGetregistrationType(), val);
		}
		else
		{
			dnSetregistrationType(val);
			if (dnIsDetached())
			{
				((BitSet) dnDetachedState[3]).set(5 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSetregistrationType(DomainRegistrationType registrationType)
	{
		this.m_registrationType = registrationType;
	}

	/** Returns the registration type, Internal if none is set. */
	@Persistent
	public DomainRegistrationType getRegistrationType()
	{
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 5 + dnInheritedFieldCount))
		{
			return (DomainRegistrationType) dnStateManager.getObjectField(this, 5 + dnInheritedFieldCount,
					dnGetregistrationType());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(5 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"registrationType\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetregistrationType();
	}

	public DomainRegistrationType dnGetregistrationType()
	{
		// A null registration type is reported as Internal, so dnProvideField hands Internal to
		// the StateManager and dnCopyField copies Internal, never null.
		return (m_registrationType != null) ? m_registrationType : DomainRegistrationType.Internal;
	}

	/**
	 * Constructor for given parent
	 * 
	 * @param label
	 *            the label
	 * @param parent
	 *            the parent domain
	 */
	public DnsDomain(String label, DnsDomain parent, DomainType domainType, DomainRegistrationType registrationType)
	{
		// A null or empty label is rejected before any field is set.
		if (StrUtil.isEmpty(label))
			throw new IllegalArgumentException("Domain name label may not be empty.");
		// Only the root may lack a parent. For example ("com", null, Private_Company, ...) throws,
		// while (".", null, System_Internal, ...) passes.
		if (parent == null && (!".".equals(label) || domainType != DomainType.System_Internal))
			throw new NullPointerException("Domain must have a parent domain");

		// The label goes through setLabel, so it is lower-cased; the other three fields are
		// assigned directly, without the setters.
		setLabel(label);
		m_parent = parent;
		m_type = domainType;
		m_registrationType = registrationType;
	}

	public DnsDomain(String label, DnsDomain parent, DomainType domainType, DomainRegistrationType registrationType,
			OrgUnit ownerOrgUnit, UserAccount ownerAccount)
	{
		// Owners are set through the setters after the validating constructor has run; null owners
		// are stored as null.
		this(label, parent, domainType, registrationType);
		setOwnerOrgUnit(ownerOrgUnit);
		setOwnerAccount(ownerAccount);
	}

	/**
	 * Delivers the full domain with the type of each part.
	 */
	@Override
	public String toString()
	{
		// String.valueOf turns a null label into "null" instead of failing in the StringBuilder
		// constructor.
		StringBuilder builder = new StringBuilder(String.valueOf(getLabel())).append("(").append(getDomainType()).append(")");
		DnsDomain domain = this;
		// Walks up until there is no parent or the root "." is reached, so the root is never
		// printed. Example: www (Private_Company) under corp (Private_Company) under the root
		// gives "www(Private_Company).corp(Private_Company)".
		while ((domain = domain.getParent()) != null && !".".equals(domain.getLabel()))
		{
			builder.append(".").append(domain.getLabel()).append("(").append(domain.getDomainType()).append(")");
		}
		return builder.toString();
	}

	/**
	 * Delivers the full domain.
	 */
	public String getFullName()
	{
		if (getLabel() == ".")
		{
			return getLabel();
		}
		// Example: label "mail" under "corp" under the root yields "mail.corp"; the loop test
		// keeps the root's own label out.
		StringBuilder builder = new StringBuilder(getLabel());
		DnsDomain domain = this;
		// StringUtils.equals tolerates a null label on an ancestor.
		while ((domain = domain.getParent()) != null && !StringUtils.equals(domain.getLabel(), "."))
		{
			builder.append(".").append(domain.getLabel());
		}
		return builder.toString();
	}

	public boolean isSubDomainOfPublicShared()
	{
		// Recurses up the parent chain: true if this domain or any ancestor is
		// System_PublicShared, false once the chain ends without one.
		if (this.getDomainType() == DomainType.System_PublicShared)
		{
			return true;
		}
		else
		{
			DnsDomain parent = this.getParent();
			if (parent != null)
			{
				return parent.isSubDomainOfPublicShared();
			}
		}
		return false;
	}

	/**
	 * Empty constructor for persistence.
	 */
	protected DnsDomain()
	{
	}

	/**
	 * Accepts a plain or qualified field name; only the part after the last dot is matched, so
	 * "x.DnsDomain.label" resolves to label.
	 */
	@Override
	public void dnMakeDirty(String fieldName)
	{
		if (dnStateManager != null)
		{
			dnStateManager.makeDirty(this, fieldName);
		}
		if (dnIsDetached() && (fieldName != null))
		{
			String fldName = null;
			if (fieldName.indexOf('.') >= 0)
			{
				fldName = fieldName.substring(fieldName.lastIndexOf('.') + 1);
			}
			else
			{
				fldName = fieldName;
			}

			// Only this class's six names are searched; a name with no match falls through to the
			// superclass.
			for (int i = 0; i < dnFieldNames.length; i++)
			{
				if (dnFieldNames[i].equals(fldName))
				{
					// On a detached object, making dirty a field that was not detached throws;
					// otherwise its modified bit is set and the superclass is not called.
					if (((BitSet) dnDetachedState[2]).get(i + dnInheritedFieldCount))
					{
						((BitSet) dnDetachedState[3]).set(i + dnInheritedFieldCount);
						return;
					}
					else
					{
						throw new JDODetachedFieldAccessException(
								"You have just attempted to access a field/property that hasn't been detached. Please detach it first before performing this operation");
					}
				}
			}
		}
		super.dnMakeDirty(fieldName);
	}

	@Override
	public boolean dnIsDetached()
	{
		// Detached means no StateManager but a detached-state array present.
		if ((dnStateManager == null) && (dnDetachedState != null))
		{
			return true;
		}
		return false;
	}

	@Override
	public Persistable dnNewInstance(StateManager sm)
	{
		// The no-argument constructor skips validation, and dnFlags = 1 makes the accessors route
		// through sm.
		DnsDomain result = new DnsDomain();
		result.dnFlags = 1;
		result.dnStateManager = sm;
		return result;
	}

	@Override
	public Persistable dnNewInstance(StateManager sm, Object obj)
	{
		DnsDomain result = new DnsDomain();
		result.dnFlags = 1;
		result.dnStateManager = sm;
		// Also copies the key fields from the given object id into the new instance.
		result.dnCopyKeyFieldsFromObjectId(obj);
		return result;
	}

	@Override
	public void dnReplaceField(int index)
	{
		// A StateManager is required: on replace it supplies each value, on provide it receives
		// it.
		if (dnStateManager == null)
		{
			throw new IllegalStateException("state manager is null");
		}
		// Relative number = absolute number minus the superclass's field count; any number outside
		// 0 to 5 belongs to the superclass. For example, with 2 inherited fields, absolute 3 maps
		// to case 1, label.
		switch (index - dnInheritedFieldCount)
		{
		case 0:
			dnSetdomainType((DomainType) dnStateManager.replacingObjectField(this, index));
			break;
		case 1:
			// Loading goes through dnSetlabel, so a stored empty label does not overwrite the
			// current value and any label is lower-cased.
			dnSetlabel(dnStateManager.replacingStringField(this, index));
			break;
		case 2:
			dnSetownerAccount((UserAccount) dnStateManager.replacingObjectField(this, index));
			break;
		case 3:
			dnSetownerOrgUnit((OrgUnit) dnStateManager.replacingObjectField(this, index));
			break;
		case 4:
			dnSetparent((DnsDomain) dnStateManager.replacingObjectField(this, index));
			break;
		case 5:
			dnSetregistrationType((DomainRegistrationType) dnStateManager.replacingObjectField(this, index));
			break;
		default:
			super.dnReplaceField(index);
			break;
		}
	}

	@Override
	public void dnProvideField(int index)
	{
		if (dnStateManager == null)
		{
			throw new IllegalStateException("state manager is null");
		}
		switch (index - dnInheritedFieldCount)
		{
		case 0:
			dnStateManager.providedObjectField(this, index, dnGetdomainType());
			break;
		case 1:
			dnStateManager.providedStringField(this, index, dnGetlabel());
			break;
		case 2:
			dnStateManager.providedObjectField(this, index, dnGetownerAccount());
			break;
		case 3:
			dnStateManager.providedObjectField(this, index, dnGetownerOrgUnit());
			break;
		case 4:
			dnStateManager.providedObjectField(this, index, dnGetparent());
			break;
		case 5:
			dnStateManager.providedObjectField(this, index, dnGetregistrationType());
			break;
		default:
			super.dnProvideField(index);
			break;
		}
	}

	protected final void dnCopyField(DnsDomain obj, int index)
	{
		// Copies raw field values from another DnsDomain without going through the StateManager or
		// the detached bookkeeping; relative numbers follow the same mapping as dnReplaceField.
		switch (index - dnInheritedFieldCount)
		{
		case 0:
			dnSetdomainType(obj.dnGetdomainType());
			break;
		case 1:
			dnSetlabel(obj.dnGetlabel());
			break;
		case 2:
			dnSetownerAccount(obj.dnGetownerAccount());
			break;
		case 3:
			dnSetownerOrgUnit(obj.dnGetownerOrgUnit());
			break;
		case 4:
			dnSetparent(obj.dnGetparent());
			break;
		case 5:
			dnSetregistrationType(obj.dnGetregistrationType());
			break;
		default:
			super.dnCopyField(obj, index);
			break;
		}
	}

	@Override
	public void dnCopyFields(Object obj, int[] indices)
	{
		if (dnStateManager == null)
		{
			throw new IllegalStateException("state manager is null");
		}
		if (indices == null)
		{
			throw new IllegalStateException("fieldNumbers is null");
		}
		// Both objects must be DnsDomains sharing the same StateManager before any field is
		// copied.
		if (!(obj instanceof DnsDomain))
		{
			throw new IllegalArgumentException("object is not an object of type biz.evvimex.middleware.core.model.DnsDomain");
		}
		DnsDomain other = (DnsDomain) obj;
		if (dnStateManager != other.dnStateManager)
		{
			throw new IllegalArgumentException("state managers do not match");
		}
		// Replace all indicated fields with their respective values
		// from the other object
		for (int i = indices.length - 1; i >= 0; --i)
		{
			// Indices are handled from last to first; each one is copied on its own through
			// dnCopyField.
			dnCopyField(other, indices[i]);
		}
	}

	/**
	 * <b>This method should not be called and is an implementation detail that is subject to change.</b>
	 */
	private static final String[] __dnFieldNamesInit()
	{
		// This order fixes each field's relative number and must match the switch cases and the
		// types and flags arrays.
		return new String[] { "domainType", "label", "ownerAccount", "ownerOrgUnit", "parent", "registrationType" };
	}

	/**
	 * <b>This method should not be called and is an implementation detail that is subject to change.</b>
	 */
	private static final Class[] __dnFieldTypesInit()
	{
		return new Class[] { ___dn$loadClass("biz.evvimex.middleware.core.model.DomainType"),
				___dn$loadClass("java.lang.String"), ___dn$loadClass("biz.evvimex.middleware.core.model.UserAccount"),
				___dn$loadClass("biz.evvimex.middleware.core.model.OrgUnit"),
				___dn$loadClass("biz.evvimex.middleware.core.model.DnsDomain"),
				___dn$loadClass("biz.evvimex.middleware.core.model.DomainRegistrationType") };
	}

	/**
	 * <b>This method should not be called and is an implementation detail that is subject to change.</b>
	 */
	private static final byte[] __dnFieldFlagsInit()
	{
		// One flag byte per field, in the same order as the names.
		return new byte[] { 21, 21, 10, 10, 5, 21 };
	}

	/**
	 * <b>This method should not be called and is an implementation detail that is subject to change.</b>
	 */
	protected static int __dnGetInheritedFieldCount()
	{
		// Fields of this class are numbered after those of AutoIntIdObject, so its managed count
		// is the offset.
		return biz.evvimex.middleware.core.model.AutoIntIdObject.dnGetManagedFieldCount();
	}

	/**
	 * <b>This method should not be called and is an implementation detail that is subject to change.</b>
	 */
	protected static int dnGetManagedFieldCount()
	{
		// Six own fields plus all inherited ones.
		return 6 + AutoIntIdObject.dnGetManagedFieldCount();
	}

	/**
	 * <b>This method should not be called and is an implementation detail that is subject to change.</b>
	 */
	private static Class __dnPersistableSuperclassInit()
	{
		return ___dn$loadClass("biz.evvimex.middleware.core.model.AutoIntIdObject");
	}

	/**
	 * <b>This method should not be called and is an implementation detail that is subject to change.</b>
	 */
	public static Class ___dn$loadClass(String className)
	{
		try
		{
			// ClassNotFoundException becomes NoClassDefFoundError, an unchecked Error, so the
			// loader can be called from static field initialisers.
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Clones the object and resets its persistence state on the copy.
	 */
	private Object dnSuperClone() throws CloneNotSupportedException
	{
		DnsDomain o = (DnsDomain) super.clone();

		// The copy has no flags and no StateManager, so its accessors act on its plain fields.
		o.dnFlags = 0;
		o.dnStateManager = null;

		return o;
	}

	/**
	 * Static fields initialise in textual order, so these arrays and the count are set before the
	 * static block below registers them.
	 */
	private static final byte[] dnFieldFlags = __dnFieldFlagsInit();

	private static final Class dnPersistableSuperclass = __dnPersistableSuperclassInit();

	private static final Class[] dnFieldTypes = __dnFieldTypesInit();

	private static final String[] dnFieldNames = __dnFieldNamesInit();

	private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();
	static
	{
		// Registers the field metadata with EnhancementHelper, together with a prototype instance
		// made by the no-argument constructor.
		EnhancementHelper.registerClass(___dn$loadClass("biz.evvimex.middleware.core.model.DnsDomain"), dnFieldNames,
				dnFieldTypes, dnFieldFlags, dnPersistableSuperclass, new DnsDomain());
	}

}
