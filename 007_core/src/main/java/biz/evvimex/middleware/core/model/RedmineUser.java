/*
 * Holds a user record of seven string properties (an id declared unique, full, first and last
 * name, login, mail and last login) on top of AutoIntIdObject, and implements the DataNucleus
 * Persistable and Detachable contract itself. Each public getter and setter goes through the
 * StateManager while the object is managed, checks or marks the detached-state bit sets while it
 * is detached, and otherwise reads or writes its field through a dn accessor. A field's number is
 * its position in dnFieldNames plus dnInheritedFieldCount. dnReplaceField, dnProvideField and
 * dnCopyField all switch on that numbering, so they must stay in step with the names array.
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

@PersistenceCapable(table="RedmineUser",detachable= "true")
@Cacheable(value="false")
public class RedmineUser  extends AutoIntIdObject implements Detachable, Persistable
{
	/**
	 * The backing fields are marked NotPersistent because persistence is declared on the getters.
	 * The persistence methods in this class reach the fields through the dn accessors.
	 */
	@NotPersistent 
	private String m_redmineId;
	@NotPersistent 
	private String m_fullName;
	@NotPersistent 
	private String m_login;
	@NotPersistent 
	private String m_firstName;
	@NotPersistent 
	private String m_lastName;
	@NotPersistent 
	private String m_mail;
	@NotPersistent 
	private String m_last_login_on;
	
	/**
	 * Needed by dnNewInstance and by the static registration block, which both create blank
	 * instances.
	 */
	public RedmineUser() {
		super();
	}
	/**
	 * Values go through the public setters in the order shown. last_login_on is not a parameter
	 * and is left unset.
	 */
	public RedmineUser(String redmineId, String fullName, String firstName, String lastName,String login, String mail) {
		super();
		this.setRedmineId(redmineId);
		this.setFullName(fullName);
		this.setFirstName(firstName);
		this.setLastName(lastName);
		this.setMail(mail);
		this.setLogin(login);
	}
	/**
	 * redmineId is field 6 of this class. The getter asks the state manager when the object is
	 * managed and the field is not yet loaded. It throws JDODetachedFieldAccessException when the
	 * object is detached and the field's bit is missing from dnDetachedState[2]. Otherwise it
	 * returns the local value. Every other getter uses the same three-way pattern with its own
	 * field number.
	 */
	@Persistent
	@Unique
	public String getRedmineId()
	{
		if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 6 + dnInheritedFieldCount))
			return this.dnStateManager.getStringField(this, 6 + dnInheritedFieldCount, dnGetredmineId());
		if (dnIsDetached() && !((BitSet)this.dnDetachedState[2]).get(6 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException("You have just attempted to access property \"redmineId\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetredmineId();
	}

	/**
	 * Returns an empty string instead of null when the field is unset, so the local path never
	 * yields null. fullName, firstName and lastName do the same, while login, mail and
	 * last_login_on return the raw field.
	 */
	public String dnGetredmineId()
	{
		return StringUtils.defaultString(this.m_redmineId);
	}

	 
	/**
	 * While managed, the state manager receives the old and new value. The old value comes from
	 * dnGetredmineId, so an unset redmineId is reported as an empty string. Otherwise the field is
	 * written directly and, if detached, its bit in dnDetachedState[3] records it as changed.
	 * Every setter follows this pattern.
	 */
	public void setRedmineId(String val)
	{
		if (this.dnFlags != 0 && this.dnStateManager != null)
			this.dnStateManager.setStringField(this, 6 + dnInheritedFieldCount, dnGetredmineId(), val);
		else
		{
			dnSetredmineId(val);
			if (dnIsDetached())
				((BitSet)this.dnDetachedState[3]).set(6 + dnInheritedFieldCount);
		}
	}

	/**
	 * Raw write used by dnReplaceField and dnCopyField. A change made here is neither reported to
	 * the state manager nor marked in the detached-state bits.
	 */
	public void dnSetredmineId(String value)
	{
		this.m_redmineId = value;
	}

	/**
	 * fullName is field 1; the same offset selects it in the switch methods below.
	 */
	@Persistent
	public String getFullName()
	{
		if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 1 + dnInheritedFieldCount))
			return this.dnStateManager.getStringField(this, 1 + dnInheritedFieldCount, dnGetfullName());
		if (dnIsDetached() && !((BitSet)this.dnDetachedState[2]).get(1 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException("You have just attempted to access property \"fullName\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetfullName();
	}

	public String dnGetfullName()
	{
		return StringUtils.defaultString(this.m_fullName);
	}

	public void setFullName(String val)
	{
		if (this.dnFlags != 0 && this.dnStateManager != null)
			this.dnStateManager.setStringField(this, 1 + dnInheritedFieldCount, dnGetfullName(), val);
		else
		{
			dnSetfullName(val);
			if (dnIsDetached())
				((BitSet)this.dnDetachedState[3]).set(1 + dnInheritedFieldCount);
		}
	}

	public void dnSetfullName(String value)
	{
		this.m_fullName = value;
	}

	/**
	 * login is field 4. Unlike redmineId, its local value is returned as stored and can be null.
	 */
	@Persistent
	public String getLogin()
	{
		if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 4 + dnInheritedFieldCount))
			return this.dnStateManager.getStringField(this, 4 + dnInheritedFieldCount, dnGetlogin());
		if (dnIsDetached() && !((BitSet)this.dnDetachedState[2]).get(4 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException("You have just attempted to access property \"login\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetlogin();
	}

	public String dnGetlogin()
	{
		return this.m_login;
	}

	public void setLogin(String val)
	{
		if (this.dnFlags != 0 && this.dnStateManager != null)
			this.dnStateManager.setStringField(this, 4 + dnInheritedFieldCount, dnGetlogin(), val);
		else
		{
			dnSetlogin(val);
			if (dnIsDetached())
				((BitSet)this.dnDetachedState[3]).set(4 + dnInheritedFieldCount);
		}
	}

	public void dnSetlogin(String value)
	{
		this.m_login = value;
	}

	@Persistent
	public String getFirstName()
	{
		if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 0 + dnInheritedFieldCount))
			return this.dnStateManager.getStringField(this, 0 + dnInheritedFieldCount, dnGetfirstName());
		if (dnIsDetached() && !((BitSet)this.dnDetachedState[2]).get(0 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException("You have just attempted to access property \"firstName\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetfirstName();
	}

	public String dnGetfirstName()
	{
		return StringUtils.defaultString(this.m_firstName);
	}

	public void setFirstName(String value)
	{
		if (this.dnFlags != 0 && this.dnStateManager != null)
			this.dnStateManager.setStringField(this, 0 + dnInheritedFieldCount, dnGetfirstName(), value);
		else
		{
			dnSetfirstName(value);
			if (dnIsDetached())
				((BitSet)this.dnDetachedState[3]).set(0 + dnInheritedFieldCount);
		}
	}

	public void dnSetfirstName(String value)
	{
		this.m_firstName = value;
	}

	@Persistent
	public String getLastName()
	{
		if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 2 + dnInheritedFieldCount))
			return this.dnStateManager.getStringField(this, 2 + dnInheritedFieldCount, dnGetlastName());
		if (dnIsDetached() && !((BitSet)this.dnDetachedState[2]).get(2 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException("You have just attempted to access property \"lastName\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetlastName();
	}

	public String dnGetlastName()
	{
		return StringUtils.defaultString(this.m_lastName);
	}

	public void setLastName(String val)
	{
		if (this.dnFlags != 0 && this.dnStateManager != null)
			this.dnStateManager.setStringField(this, 2 + dnInheritedFieldCount, dnGetlastName(), val);
		else
		{
			dnSetlastName(val);
			if (dnIsDetached())
				((BitSet)this.dnDetachedState[3]).set(2 + dnInheritedFieldCount);
		}
	}

	public void dnSetlastName(String value)
	{
		this.m_lastName = value;
	}

	/**
	 * mail is field 5 and, like login, can come back null.
	 */
	@Persistent
	public String getMail()
	{
		if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 5 + dnInheritedFieldCount))
			return this.dnStateManager.getStringField(this, 5 + dnInheritedFieldCount, dnGetmail());
		if (dnIsDetached() && !((BitSet)this.dnDetachedState[2]).get(5 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException("You have just attempted to access property \"mail\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetmail();
	}

	public String dnGetmail()
	{
		return this.m_mail;
	}

	public void setMail(String val)
	{
		if (this.dnFlags != 0 && this.dnStateManager != null)
			this.dnStateManager.setStringField(this, 5 + dnInheritedFieldCount, dnGetmail(), val);
		else
		{
			dnSetmail(val);
			if (dnIsDetached())
				((BitSet)this.dnDetachedState[3]).set(5 + dnInheritedFieldCount);
		}
	}

	public void dnSetmail(String value)
	{
		this.m_mail = value;
	}

	/**
	 * last_login_on is field 3; the property name keeps its underscores to match its entry in
	 * dnFieldNames.
	 */
	@Persistent
	public String getLast_login_on()
	{
		if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 3 + dnInheritedFieldCount))
			return this.dnStateManager.getStringField(this, 3 + dnInheritedFieldCount, dnGetlast_login_on());
		if (dnIsDetached() && !((BitSet)this.dnDetachedState[2]).get(3 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException("You have just attempted to access property \"last_login_on\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetlast_login_on();
	}

	public String dnGetlast_login_on()
	{
		return this.m_last_login_on;
	}

	public void setLast_login_on(String val)
	{
		if (this.dnFlags != 0 && this.dnStateManager != null)
			this.dnStateManager.setStringField(this, 3 + dnInheritedFieldCount, dnGetlast_login_on(), val);
		else
		{
			dnSetlast_login_on(val);
			if (dnIsDetached())
				((BitSet)this.dnDetachedState[3]).set(3 + dnInheritedFieldCount);
		}
	}

	public void dnSetlast_login_on(String value)
	{
		this.m_last_login_on = value;
	}

	/**
	 * Goes through getRedmineId, so on a detached copy that left redmineId out this throws
	 * JDODetachedFieldAccessException.
	 */
	public String toString() {
		return dnGetId(this)+"="+getRedmineId();
	}
	/**
	 * Copies the object with clone, then clears the flags and state manager so the copy starts
	 * unmanaged instead of sharing the original's state manager.
	 */
	private Object dnSuperClone() throws CloneNotSupportedException
	{
		RedmineUser localObject = (RedmineUser)super.clone();
		localObject.dnFlags = '\0';
		localObject.dnStateManager = null;
		return localObject;
	}

	/**
	 * Accepts a bare or qualified name and keeps the text after the last dot, e.g.
	 * "biz.evvimex.middleware.core.model.RedmineUser.mail" becomes "mail". On a detached object, a
	 * matching own field is marked in dnDetachedState[3] if it was detached with the object;
	 * otherwise JDODetachedFieldAccessException is thrown. Unmatched names, a null name and all
	 * calls on an attached object go on to the superclass.
	 */
	public void dnMakeDirty(String fieldName)
	{
		if (this.dnStateManager != null)
			this.dnStateManager.makeDirty(this, fieldName);
		if ((dnIsDetached()) && (fieldName != null))
		{
			String fldName = null;
			if (fieldName.indexOf('.') >= 0)
				fldName = fieldName.substring(1 + fieldName.lastIndexOf('.'));
			else
				fldName = fieldName;
			for (int i = 0; i < dnFieldNames.length; i++)
			{
				if (!dnFieldNames[i].equals(fldName))
					continue;
				if (((BitSet)this.dnDetachedState[2]).get(i + dnInheritedFieldCount))
				{
					((BitSet)this.dnDetachedState[3]).set(i + dnInheritedFieldCount);
					return;
				}
				throw new JDODetachedFieldAccessException("You have just attempted to access a field/property that hasn't been detached. Please detach it first before performing this operation");
			}
		}
		super.dnMakeDirty(fieldName);
	}

	/**
	 * Detached means there is no state manager but a detached-state array is present.
	 */
	public boolean dnIsDetached()
	{
		return (this.dnStateManager == null) && (this.dnDetachedState != null);
	}

	/**
	 * Creates a blank instance with its flags set and bound to the given state manager.
	 */
	public Persistable dnNewInstance(StateManager localStateManager)
	{
		RedmineUser localRedmineUser = new RedmineUser();
		localRedmineUser.dnFlags = '\001';
		localRedmineUser.dnStateManager = localStateManager;
		return localRedmineUser;
	}

	/**
	 * Same as the single-argument form, but also fills the key fields from the given object id
	 * through the inherited dnCopyKeyFieldsFromObjectId.
	 */
	public Persistable dnNewInstance(StateManager localStateManager, Object paramObject)
	{
		RedmineUser localRedmineUser = new RedmineUser();
		localRedmineUser.dnFlags = '\001';
		localRedmineUser.dnStateManager = localStateManager;
		localRedmineUser.dnCopyKeyFieldsFromObjectId(paramObject);
		return localRedmineUser;
	}

	/**
	 * Pulls a new value for one absolute field number from the state manager into the local field.
	 * Subtracting dnInheritedFieldCount gives the position in dnFieldNames. For example, if the
	 * superclass manages 1 field, number 6 gives case 5 and sets mail. Any result outside 0 to 6
	 * is passed to the superclass.
	 */
	public void dnReplaceField(int paramInt)
	{
		if (this.dnStateManager == null)
			throw new IllegalStateException("state manager is null");
		switch (paramInt - dnInheritedFieldCount)
		{
		case 0:
			dnSetfirstName(this.dnStateManager.replacingStringField(this, paramInt));
			break;
		case 1:
			dnSetfullName(this.dnStateManager.replacingStringField(this, paramInt));
			break;
		case 2:
			dnSetlastName(this.dnStateManager.replacingStringField(this, paramInt));
			break;
		case 3:
			dnSetlast_login_on(this.dnStateManager.replacingStringField(this, paramInt));
			break;
		case 4:
			dnSetlogin(this.dnStateManager.replacingStringField(this, paramInt));
			break;
		case 5:
			dnSetmail(this.dnStateManager.replacingStringField(this, paramInt));
			break;
		case 6:
			dnSetredmineId(this.dnStateManager.replacingStringField(this, paramInt));
			break;
		default:
			super.dnReplaceField(paramInt);
		}
	}

	/**
	 * Mirror of dnReplaceField: hands the field's current local value to the state manager.
	 * redmineId, fullName, firstName and lastName are handed over as empty strings when unset,
	 * because their dn getters default them.
	 */
	public void dnProvideField(int paramInt)
	{
		if (this.dnStateManager == null)
			throw new IllegalStateException("state manager is null");
		switch (paramInt - dnInheritedFieldCount)
		{
		case 0:
			this.dnStateManager.providedStringField(this, paramInt, dnGetfirstName());
			break;
		case 1:
			this.dnStateManager.providedStringField(this, paramInt, dnGetfullName());
			break;
		case 2:
			this.dnStateManager.providedStringField(this, paramInt, dnGetlastName());
			break;
		case 3:
			this.dnStateManager.providedStringField(this, paramInt, dnGetlast_login_on());
			break;
		case 4:
			this.dnStateManager.providedStringField(this, paramInt, dnGetlogin());
			break;
		case 5:
			this.dnStateManager.providedStringField(this, paramInt, dnGetmail());
			break;
		case 6:
			this.dnStateManager.providedStringField(this, paramInt, dnGetredmineId());
			break;
		default:
			super.dnProvideField(paramInt);
		}
	}

	/**
	 * Copies one field from another instance using the same numbering, with no state manager or
	 * detached checks.
	 */
	protected final void dnCopyField(RedmineUser paramRedmineUser, int paramInt)
	{
		switch (paramInt - dnInheritedFieldCount)
		{
		case 0:
			dnSetfirstName(paramRedmineUser.dnGetfirstName());
			break;
		case 1:
			dnSetfullName(paramRedmineUser.dnGetfullName());
			break;
		case 2:
			dnSetlastName(paramRedmineUser.dnGetlastName());
			break;
		case 3:
			dnSetlast_login_on(paramRedmineUser.dnGetlast_login_on());
			break;
		case 4:
			dnSetlogin(paramRedmineUser.dnGetlogin());
			break;
		case 5:
			dnSetmail(paramRedmineUser.dnGetmail());
			break;
		case 6:
			dnSetredmineId(paramRedmineUser.dnGetredmineId());
			break;
		default:
			super.dnCopyField(paramRedmineUser, paramInt);
		}
	}

	/**
	 * Both objects must share this object's state manager. The listed fields are copied from the
	 * last entry of the array to the first.
	 */
	public void dnCopyFields(Object paramObject, int[] paramArrayOfInt)
	{
		if (this.dnStateManager == null)
			throw new IllegalStateException("state manager is null");
		if (paramArrayOfInt == null)
			throw new IllegalStateException("fieldNumbers is null");
		if (!(paramObject instanceof RedmineUser))
			throw new IllegalArgumentException("object is not an object of type biz.evvimex.middleware.core.model.RedmineUser");
		RedmineUser localRedmineUser = (RedmineUser)paramObject;
		if (this.dnStateManager != localRedmineUser.dnStateManager)
			throw new IllegalArgumentException("state managers do not match");
		for (int i = paramArrayOfInt.length - 1; i >= 0; --i)
			dnCopyField(localRedmineUser, paramArrayOfInt[i]);
	}

	/**
	 * This order defines field numbers 0 to 6; reordering it without changing every switch would
	 * mismatch fields.
	 */
	private static final String[] __dnFieldNamesInit()
	{
		return new String[] { "firstName", "fullName", "lastName", "last_login_on", "login", "mail", "redmineId" };
	}

	private static final Class[] __dnFieldTypesInit()
	{
		return new Class[] { ___dn$loadClass("java.lang.String"), ___dn$loadClass("java.lang.String"), ___dn$loadClass("java.lang.String"), ___dn$loadClass("java.lang.String"), ___dn$loadClass("java.lang.String"), ___dn$loadClass("java.lang.String"), ___dn$loadClass("java.lang.String") };
	}

	/**
	 * One flag byte per field, in the same order as dnFieldNames.
	 */
	private static final byte[] __dnFieldFlagsInit()
	{
		return new byte[] { 21, 21, 21, 21, 21, 21, 21 };
	}

	protected static int __dnGetInheritedFieldCount()
	{
		return AutoIntIdObject.dnGetManagedFieldCount();
	}

	/**
	 * Seven own fields plus those managed by AutoIntIdObject.
	 */
	protected static int dnGetManagedFieldCount()
	{
		return 7 + AutoIntIdObject.dnGetManagedFieldCount();
	}

	private static Class __dnPersistableSuperclassInit()
	{
		return ___dn$loadClass("biz.evvimex.middleware.core.model.AutoIntIdObject");
	}

	/**
	 * Turns a missing class into NoClassDefFoundError, so a failure while the statics below are
	 * set up surfaces as an error when this class is initialized.
	 */
	public static Class ___dn$loadClass(String paramString)
	{
		try
		{
			return Class.forName(paramString);
		}
		catch (ClassNotFoundException localClassNotFoundException)
		{
			throw new NoClassDefFoundError(localClassNotFoundException.getMessage());
		}
	}

	/**
	 * These statics must be declared before the static block, because static initializers run in
	 * textual order and registerClass reads all of them. dnInheritedFieldCount must also be set
	 * before any field number is computed.
	 */
	private static final byte[] dnFieldFlags = __dnFieldFlagsInit();
	private static final Class dnPersistableSuperclass = __dnPersistableSuperclassInit();
	private static final Class[] dnFieldTypes = __dnFieldTypesInit();
	private static final String[] dnFieldNames = __dnFieldNamesInit();
	private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();

	/**
	 * Registers the names, types, flags, persistable superclass and a blank prototype instance
	 * with EnhancementHelper when the class is initialized.
	 */
	static
	{
		EnhancementHelper.registerClass(___dn$loadClass("biz.evvimex.middleware.core.model.RedmineUser"), dnFieldNames, dnFieldTypes, dnFieldFlags, dnPersistableSuperclass, new RedmineUser());
	}
}
