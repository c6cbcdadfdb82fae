/*
 * Maps a user account (names, titles, login name, password, state, recovery data and four
 * collections of related rows) to the USERACCOUNT table through JDO property access with
 * DataNucleus. Every persistent property follows the same pattern: the public getter asks the
 * attached StateManager for a field it has not loaded, refuses fields left out when the object was
 * detached, and otherwise reads the private field through its raw dn accessor. Setters route
 * changes through the StateManager when one is attached, and otherwise write the field directly
 * and mark it modified in the detached state. The static tables and the dnReplaceField,
 * dnProvideField and dnCopyField switches share one field numbering: the position in the field
 * name list plus the superclass's managed field count. The class also builds an AccountInfo view
 * model and classifies account states into UI-visible and active sets.
 */
package biz.evvimex.middleware.core.model;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.model.AccountInfo;
import biz.evvimex.middleware.model.AccountState;

import java.util.BitSet;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.jdo.JDODetachedFieldAccessException;
import javax.jdo.annotations.Column;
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
 * Persistence is declared on the getters, so the private m_ fields are marked NotPersistent and
 * are reached only through the dn accessors. Detachable instances keep loaded and modified field
 * bitsets so they can be changed after leaving the persistence manager and attached again later.
 */
@PersistenceCapable(table = "USERACCOUNT", detachable = "true")
public class UserAccount extends AutoIntIdObject implements Detachable, Persistable {

	/**
	 * Backing fields for the string properties; each is read and written only by its dnGet and
	 * dnSet pair so that the StateManager sees every access.
	 */
	@NotPersistent
	private String m_firstName;

	@NotPersistent
	private String m_lastName;

	@NotPersistent
	private String m_title;

	@NotPersistent
	private String m_displayName;

	@NotPersistent
	private String m_jobJobTitle;

	@NotPersistent
	private String m_userName;

	@NotPersistent
	private String m_password;

	/**
	 * No-argument constructor; it is also used to build the prototype instance registered in the
	 * static initializer and the instances made by dnNewInstance.
	 */
	public UserAccount() {
		super();
	}

	/**
	 * On a new instance no StateManager is attached yet, so each setter takes its direct-write
	 * branch and simply stores the value. Title, display name and job title are left null here and
	 * read back as empty strings.
	 */
	public UserAccount(final String userName, final String password, final String firstName, final String lastName,
			final AccountState state) {
		setFirstName(firstName);
		setLastName(lastName);
		setUserName(userName);
		setPassword(password);
		setAccountState(state);
	}

	/**
	 * Field number for firstName is 4 plus the inherited count; with, for example, 1 inherited
	 * field the StateManager sees it as absolute field 5.
	 */
	@Persistent
	public String getFirstName() {
		// Only when the object is managed and this field is not yet loaded does the StateManager
		// supply the value, which may trigger a load from the store; it receives the current raw
		// value as well.
		if (this.dnFlags > 0 && this.dnStateManager != null
				&& !this.dnStateManager.isLoaded(this, 4 + dnInheritedFieldCount))
			return this.dnStateManager.getStringField(this, 4 + dnInheritedFieldCount, dnGetfirstName());
		// Index 2 of the detached state holds the bits of fields that were loaded at detach time;
		// reading any other field of a detached object throws instead of returning a stale
		// default.
		if (this.dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(4 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"firstName\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetfirstName();
	}

	/**
	 * A null field is read back as an empty string, so callers of the getter never see null for
	 * this property.
	 */
	public String dnGetfirstName() {
		return StringUtils.defaultString(m_firstName);
	}

	/**
	 * A managed object reports the change to the StateManager, passing the old value from
	 * dnGetfirstName, which is the empty string rather than null when unset.
	 */
	public void setFirstName(final String val) {
		if (this.dnFlags != 0 && this.dnStateManager != null) {
			this.dnStateManager.setStringField(this, 4 + dnInheritedFieldCount, dnGetfirstName(), val);
		} else {
			// Without a StateManager the value is stored directly; if the object is detached, its
			// bit in the modified set at index 3 is raised so the change is written when it is
			// attached again.
			dnSetfirstName(val);
			if (this.dnIsDetached())
				((BitSet) this.dnDetachedState[3]).set(4 + dnInheritedFieldCount);
		}
	}

	public void dnSetfirstName(final String val) {
		m_firstName = val;
	}

	@Persistent
	public String getLastName() {
		if (this.dnFlags > 0 && this.dnStateManager != null
				&& !this.dnStateManager.isLoaded(this, 6 + dnInheritedFieldCount))
			return this.dnStateManager.getStringField(this, 6 + dnInheritedFieldCount, dnGetlastName());
		if (this.dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(6 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"lastName\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetlastName();
	}

	public String dnGetlastName() {
		return StringUtils.defaultString(m_lastName);
	}

	public void setLastName(final String val) {
		if (this.dnFlags != 0 && this.dnStateManager != null) {
			this.dnStateManager.setStringField(this, 6 + dnInheritedFieldCount, dnGetlastName(), val);
		} else {
			dnSetlastName(val);
			if (this.dnIsDetached())
				((BitSet) this.dnDetachedState[3]).set(6 + dnInheritedFieldCount);
		}
	}

	public void dnSetlastName(final String val) {
		m_lastName = val;
	}

	@Persistent
	public String getTitle() {
		if (this.dnFlags > 0 && this.dnStateManager != null
				&& !this.dnStateManager.isLoaded(this, 13 + dnInheritedFieldCount))
			return this.dnStateManager.getStringField(this, 13 + dnInheritedFieldCount, dnGettitle());
		if (this.dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(13 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"title\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGettitle();
	}

	public String dnGettitle() {
		return StringUtils.defaultString(m_title);
	}

	public void setTitle(final String val) {
		if (this.dnFlags != 0 && this.dnStateManager != null) {
			this.dnStateManager.setStringField(this, 13 + dnInheritedFieldCount, dnGettitle(), val);
		} else {
			dnSettitle(val);
			if (this.dnIsDetached())
				((BitSet) this.dnDetachedState[3]).set(13 + dnInheritedFieldCount);
		}
	}

	public void dnSettitle(final String val) {
		m_title = val;
	}

	/**
	 * The display name falls back to the first and last names in both the StateManager branch and
	 * the local branch.
	 */
	@Persistent
	public String getDisplayName() {
		if (this.dnFlags > 0 && this.dnStateManager != null
				&& !this.dnStateManager.isLoaded(this, 1 + dnInheritedFieldCount))
			return displayNameOrDefault(
					this.dnStateManager.getStringField(this, 1 + dnInheritedFieldCount, dnGetdisplayName()));
		if (this.dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(1 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"displayName\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return displayNameOrDefault(dnGetdisplayName());
	}

	/**
	 * Example: with display name empty, firstName "Ann" and lastName "Lee" the result is "Ann
	 * Lee"; with all three empty the result is a single space. The fallback calls the public
	 * getters, so on a detached object it can throw if firstName or lastName were not detached.
	 */
	private String displayNameOrDefault(final String val) {
		if (StringUtils.isEmpty(val))
			return getFirstName() + " " + getLastName();
		return val;
	}

	public String dnGetdisplayName() {
		return StringUtils.defaultString(m_displayName);
	}

	public void setDisplayName(final String val) {
		if (this.dnFlags != 0 && this.dnStateManager != null) {
			this.dnStateManager.setStringField(this, 1 + dnInheritedFieldCount, dnGetdisplayName(), val);
		} else {
			dnSetdisplayName(val);
			if (this.dnIsDetached())
				((BitSet) this.dnDetachedState[3]).set(1 + dnInheritedFieldCount);
		}
	}

	public void dnSetdisplayName(final String val) {
		m_displayName = val;
	}

	@Persistent
	public String getJobTitle() {
		if (this.dnFlags > 0 && this.dnStateManager != null
				&& !this.dnStateManager.isLoaded(this, 5 + dnInheritedFieldCount))
			return this.dnStateManager.getStringField(this, 5 + dnInheritedFieldCount, dnGetjobTitle());
		if (this.dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(5 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"jobTitle\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetjobTitle();
	}

	public String dnGetjobTitle() {
		return StringUtils.defaultString(m_jobJobTitle);
	}

	public void setJobTitle(final String val) {
		if (this.dnFlags != 0 && this.dnStateManager != null) {
			this.dnStateManager.setStringField(this, 5 + dnInheritedFieldCount, dnGetjobTitle(), val);
		} else {
			dnSetjobTitle(val);
			if (this.dnIsDetached())
				((BitSet) this.dnDetachedState[3]).set(5 + dnInheritedFieldCount);
		}
	}

	public void dnSetjobTitle(final String val) {
		m_jobJobTitle = val;
	}

	/**
	 * Unique adds a uniqueness constraint on the user name column, so two accounts storing the
	 * same name fail when persisted.
	 */
	@Persistent
	@Unique
	public String getUserName() {
		if (this.dnFlags > 0 && this.dnStateManager != null
				&& !this.dnStateManager.isLoaded(this, 14 + dnInheritedFieldCount))
			return this.dnStateManager.getStringField(this, 14 + dnInheritedFieldCount, dnGetuserName());
		if (this.dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(14 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"userName\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetuserName();
	}

	public String dnGetuserName() {
		return StringUtils.defaultString(m_userName);
	}

	public void setUserName(final String val) {
		if (this.dnFlags != 0 && this.dnStateManager != null) {
			this.dnStateManager.setStringField(this, 14 + dnInheritedFieldCount, dnGetuserName(), val);
		} else {
			dnSetuserName(val);
			if (this.dnIsDetached())
				((BitSet) this.dnDetachedState[3]).set(14 + dnInheritedFieldCount);
		}
	}

	public void dnSetuserName(final String val) {
		m_userName = val;
	}

	@Persistent
	public String getPassword() {
		if (this.dnFlags > 0 && this.dnStateManager != null
				&& !this.dnStateManager.isLoaded(this, 9 + dnInheritedFieldCount))
			return this.dnStateManager.getStringField(this, 9 + dnInheritedFieldCount, dnGetpassword());
		if (this.dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(9 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"password\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetpassword();
	}

	/**
	 * Unlike the name fields, the password is returned as stored, so it can be null.
	 */
	public String dnGetpassword() {
		return m_password;
	}

	public void setPassword(final String val) {
		if (this.dnFlags != 0 && this.dnStateManager != null) {
			this.dnStateManager.setStringField(this, 9 + dnInheritedFieldCount, dnGetpassword(), val);
		} else {
			dnSetpassword(val);
			if (this.dnIsDetached())
				((BitSet) this.dnDetachedState[3]).set(9 + dnInheritedFieldCount);
		}
	}

	public void dnSetpassword(final String val) {
		m_password = val;
	}

	/**
	 * recoveryType, accountState and lastStateChange are object fields and go through
	 * getObjectField and setObjectField, which need a cast on the way out.
	 */
	@Persistent
	public AccountRecoveryType getRecoveryType() {
		if (this.dnFlags > 0 && this.dnStateManager != null
				&& !this.dnStateManager.isLoaded(this, 12 + dnInheritedFieldCount))
			return (AccountRecoveryType) this.dnStateManager.getObjectField(this, 12 + dnInheritedFieldCount,
					dnGetrecoveryType());
		if (this.dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(12 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"recoveryType\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetrecoveryType();
	}

	public AccountRecoveryType dnGetrecoveryType() {
		return m_recoveryType;
	}

	public void setRecoveryType(final AccountRecoveryType val) {
		if (this.dnFlags != 0 && this.dnStateManager != null) {
			this.dnStateManager.setObjectField(this, 12 + dnInheritedFieldCount, dnGetrecoveryType(), val);
		} else {
			dnSetrecoveryType(val);
			if (this.dnIsDetached())
				((BitSet) this.dnDetachedState[3]).set(12 + dnInheritedFieldCount);
		}
	}

	public void dnSetrecoveryType(final AccountRecoveryType val) {
		m_recoveryType = val;
	}

	/**
	 * Field initializers give every new instance the Email recovery type and UNDEFINED state
	 * before any constructor body runs.
	 */
	@NotPersistent
	private AccountRecoveryType m_recoveryType = AccountRecoveryType.Email;

	@NotPersistent
	private AccountState m_state = AccountState.UNDEFINED;

	@NotPersistent
	private String m_recoveryCookie;

	@NotPersistent
	private Date m_lastStateChange;

	/**
	 * The four collections are owned by the related rows through mappedBy, and dependentElement
	 * makes JDO delete the elements together with this account.
	 */
	@NotPersistent
	private Set<EMailAddress> m_emailAddresses;

	@NotPersistent
	private Set<Event> m_ownedEvents;

	@NotPersistent
	private Set<EventToUser> m_eventAssociations;

	@NotPersistent
	private Set<Preference> m_preferences;

	/**
	 * accountState has relative field number 0, the first entry of the alphabetical field name
	 * list.
	 */
	@Persistent
	public AccountState getAccountState() {
		if (this.dnFlags > 0 && this.dnStateManager != null
				&& !this.dnStateManager.isLoaded(this, 0 + dnInheritedFieldCount))
			return (AccountState) this.dnStateManager.getObjectField(this, 0 + dnInheritedFieldCount,
					dnGetaccountState());
		if (this.dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(0 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"accountState\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetaccountState();
	}

	public AccountState dnGetaccountState() {
		return m_state;
	}

	public void setAccountState(final AccountState val) {
		if (this.dnFlags != 0 && this.dnStateManager != null) {
			this.dnStateManager.setObjectField(this, 0 + dnInheritedFieldCount, dnGetaccountState(), val);
		} else {
			dnSetaccountState(val);
			if (this.dnIsDetached())
				((BitSet) this.dnDetachedState[3]).set(0 + dnInheritedFieldCount);
		}
	}

	public void dnSetaccountState(final AccountState val) {
		m_state = val;
	}

	@Persistent
	public String getRecoveryCookie() {
		if (this.dnFlags > 0 && this.dnStateManager != null
				&& !this.dnStateManager.isLoaded(this, 11 + dnInheritedFieldCount))
			return this.dnStateManager.getStringField(this, 11 + dnInheritedFieldCount, dnGetrecoveryCookie());
		if (this.dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(11 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"recoveryCookie\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetrecoveryCookie();
	}

	/**
	 * The recovery cookie is returned as stored and may be null.
	 */
	public String dnGetrecoveryCookie() {
		return m_recoveryCookie;
	}

	public void setRecoveryCookie(final String val) {
		if (this.dnFlags != 0 && this.dnStateManager != null) {
			this.dnStateManager.setStringField(this, 11 + dnInheritedFieldCount, dnGetrecoveryCookie(), val);
		} else {
			dnSetrecoveryCookie(val);
			if (this.dnIsDetached())
				((BitSet) this.dnDetachedState[3]).set(11 + dnInheritedFieldCount);
		}
	}

	public void dnSetrecoveryCookie(final String val) {
		m_recoveryCookie = val;
	}

	/**
	 * The last state change is stored in a timestamp column, and the getter returns the Date
	 * object held in the field, not a copy.
	 */
	@Persistent
	@Column(sqlType = "timestamp")
	public Date getLastStateChange() {
		if (this.dnFlags > 0 && this.dnStateManager != null
				&& !this.dnStateManager.isLoaded(this, 7 + dnInheritedFieldCount))
			return (Date) this.dnStateManager.getObjectField(this, 7 + dnInheritedFieldCount, dnGetlastStateChange());
		if (this.dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(7 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"lastStateChange\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetlastStateChange();
	}

	public Date dnGetlastStateChange() {
		return m_lastStateChange;
	}

	public void setLastStateChange(final Date val) {
		if (this.dnFlags != 0 && this.dnStateManager != null) {
			this.dnStateManager.setObjectField(this, 7 + dnInheritedFieldCount, dnGetlastStateChange(), val);
		} else {
			dnSetlastStateChange(val);
			if (this.dnIsDetached())
				((BitSet) this.dnDetachedState[3]).set(7 + dnInheritedFieldCount);
		}
	}

	public void dnSetlastStateChange(final Date val) {
		m_lastStateChange = val;
	}

	/**
	 * Email addresses are outside the default fetch group, so they are not loaded with the account
	 * and are fetched on first access through the StateManager.
	 */
	@Persistent(dependentElement = "true", mappedBy = "ownerAccount", defaultFetchGroup = "false")
	public Set<EMailAddress> getEmailAddresses() {
		// This getter consults the StateManager whenever one is attached, without the dnFlags test
		// used by the default-fetch-group getters, so the lazy field is loaded on demand.
		if (this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 2 + dnInheritedFieldCount))
			return (Set) this.dnStateManager.getObjectField(this, 2 + dnInheritedFieldCount, dnGetemailAddresses());
		// A detached object may read this collection if it was either loaded when detached or
		// assigned while detached, since both the loaded and modified bitsets are checked.
		if (this.dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(2 + dnInheritedFieldCount)
				&& !((BitSet) this.dnDetachedState[3]).get(2 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"emailAddresses\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetemailAddresses();
	}

	public Set dnGetemailAddresses() {
		return m_emailAddresses;
	}

	/**
	 * With a StateManager attached the change goes through it; the modified bit is raised whenever
	 * the object counts as detached, independent of which branch ran.
	 */
	private void setEmailAddresses(final Set<EMailAddress> val) {
		if (this.dnStateManager == null)
			dnSetemailAddresses(val);
		else
			this.dnStateManager.setObjectField(this, 2 + dnInheritedFieldCount, dnGetemailAddresses(), val);
		if (this.dnIsDetached())
			((BitSet) this.dnDetachedState[3]).set(2 + dnInheritedFieldCount);
	}

	/**
	 * Both branches store the given set itself, so the caller's collection becomes the account's
	 * collection.
	 */
	public void dnSetemailAddresses(final Set val) {
		if (val == null)
			m_emailAddresses = null;
		else
			m_emailAddresses = val;
	}

	/**
	 * Owned events and event associations are in the default fetch group and load together with
	 * the account.
	 */
	@Persistent(dependentElement = "true", mappedBy = "ownerAccount", defaultFetchGroup = "true")
	public Set<Event> getOwnedEvents() {
		if (this.dnFlags > 0 && this.dnStateManager != null
				&& !this.dnStateManager.isLoaded(this, 8 + dnInheritedFieldCount))
			return (Set) this.dnStateManager.getObjectField(this, 8 + dnInheritedFieldCount, dnGetownedEvents());
		if (this.dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(8 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"ownedEvents\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetownedEvents();
	}

	public Set dnGetownedEvents() {
		return m_ownedEvents;
	}

	/**
	 * Private setter; the collection is meant to be maintained through the set returned by the
	 * getter.
	 */
	private void setOwnedEvents(final Set<Event> val) {
		if (this.dnFlags != 0 && this.dnStateManager != null) {
			this.dnStateManager.setObjectField(this, 8 + dnInheritedFieldCount, dnGetownedEvents(), val);
		} else {
			dnSetownedEvents(val);
			if (this.dnIsDetached())
				((BitSet) this.dnDetachedState[3]).set(8 + dnInheritedFieldCount);
		}
	}

	public void dnSetownedEvents(final Set val) {
		if (val == null)
			m_ownedEvents = null;
		else
			m_ownedEvents = val;
	}

	/**
	 * Event associations are mapped by the userAccount field of EventToUser, while email addresses
	 * and owned events use ownerAccount.
	 */
	@Persistent(dependentElement = "true", mappedBy = "userAccount", defaultFetchGroup = "true")
	public Set<EventToUser> getEventAssociations() {
		if (this.dnFlags > 0 && this.dnStateManager != null
				&& !this.dnStateManager.isLoaded(this, 3 + dnInheritedFieldCount))
			return (Set) this.dnStateManager.getObjectField(this, 3 + dnInheritedFieldCount, dnGeteventAssociations());
		if (this.dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(3 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"eventAssociations\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGeteventAssociations();
	}

	public Set dnGeteventAssociations() {
		return m_eventAssociations;
	}

	private void setEventAssociations(final Set<EventToUser> val) {
		if (this.dnFlags != 0 && this.dnStateManager != null) {
			this.dnStateManager.setObjectField(this, 3 + dnInheritedFieldCount, dnGeteventAssociations(), val);
		} else {
			dnSeteventAssociations(val);
			if (this.dnIsDetached())
				((BitSet) this.dnDetachedState[3]).set(3 + dnInheritedFieldCount);
		}
	}

	public void dnSeteventAssociations(final Set val) {
		if (val == null)
			m_eventAssociations = null;
		else
			m_eventAssociations = val;
	}

	/**
	 * Preferences, like email addresses, are excluded from the default fetch group and follow the
	 * same lazy load and detached access rules.
	 */
	@Persistent(dependentElement = "true", mappedBy = "userAccount", defaultFetchGroup = "false")
	public Set<Preference> getPreferences() {
		if (this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 10 + dnInheritedFieldCount))
			return (Set) this.dnStateManager.getObjectField(this, 10 + dnInheritedFieldCount, dnGetpreferences());
		if (this.dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(10 + dnInheritedFieldCount)
				&& !((BitSet) this.dnDetachedState[3]).get(10 + dnInheritedFieldCount))
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"preferences\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		return dnGetpreferences();
	}

	public Set dnGetpreferences() {
		return m_preferences;
	}

	/**
	 * Same routing as setEmailAddresses: direct write only when no StateManager exists, and a
	 * modified bit whenever the object is detached.
	 */
	private void setPreferences(final Set<Preference> val) {
		if (this.dnStateManager == null)
			dnSetpreferences(val);
		else
			this.dnStateManager.setObjectField(this, 10 + dnInheritedFieldCount, dnGetpreferences(), val);
		if (this.dnIsDetached())
			((BitSet) this.dnDetachedState[3]).set(10 + dnInheritedFieldCount);
	}

	public void dnSetpreferences(final Set val) {
		if (val == null)
			m_preferences = null;
		else
			m_preferences = val;
	}

	/**
	 * Builds "id=userName (first last), state" through the public getters, so on a detached object
	 * it throws if any of those properties were not detached.
	 */
	@Override
	public String toString() {
		return AutoIntIdObject.dnGetId(this) + "=" + getUserName() + " (" + getFirstName() + " " + getLastName() + "), "
				+ getAccountState();
	}

	/**
	 * Convenience form that fills a fresh AccountInfo through intoViewModel.
	 */
	public AccountInfo toViewModel(final boolean isAdmin, final boolean isCompanyAdmin, final String mobilePhoneNumber,
			final String officePhoneNumber, final EMailAddress address) {
		final AccountInfo result = new AccountInfo();
		return this.intoViewModel(result, isAdmin, isCompanyAdmin, mobilePhoneNumber, officePhoneNumber, address);
	}

	/**
	 * Copies the account's properties into an existing AccountInfo and returns that same object,
	 * so callers can fill a subclass or a reused instance.
	 */
	public AccountInfo intoViewModel(final AccountInfo result, final boolean isAdmin, final boolean isCompanyAdmin,
			final String mobilePhoneNumber, final String officePhoneNumber, final EMailAddress address) {
		// The check on result runs before any field is written, so a null target leaves nothing
		// half-filled.
		VNC.AssertNotNull(result, "result");
		result.AccountState = this.getAccountState();
		result.DisplayName = this.getDisplayName();
		result.FirstName = this.getFirstName();
		result.Id = AutoIntIdObject.dnGetId(this);
		// The admin role string is only appended, never removed, so reusing a result that already
		// holds it keeps the role even when isAdmin is false.
		if (isAdmin) {
			result.AccountRoles.add("ZimbraAdmin");
		}
		result.IsCompanyAdmin = isCompanyAdmin;
		result.LastName = this.getLastName();
		result.MobilePhoneNumber = mobilePhoneNumber;
		result.OfficePhoneNumber = officePhoneNumber;
		result.UserName = this.getUserName();
		result.Title = this.getTitle();
		result.JobTitle = this.getJobTitle();
		// The password reaches the view model only for accounts in ActiveTemporaryPassword or
		// Invited state; for every other state the Password field of result is left as it was.
		if (this.getAccountState() == AccountState.ActiveTemporaryPassword
				|| this.getAccountState() == AccountState.Invited) {
			result.Password = this.getPassword();
		}
		// Without a primary address the mailbox domain id and local part stay untouched; with one,
		// the domain id is read from the address's domain object.
		if (address != null) {
			result.PrimaryMailboxDomainId = AutoIntIdObject.dnGetId(address.getDomain());
			result.PrimaryMailboxLocalPart = address.getLocalPart();
		}
		return result;
	}

	/**
	 * States in which an account is shown in the UI: active, active with temporary password,
	 * invited and invitation timed out.
	 */
	private static final Set<AccountState> UIVisibleAccountStates;
	static {
		UIVisibleAccountStates = new HashSet<AccountState>();
		UIVisibleAccountStates.add(AccountState.Active);
		UIVisibleAccountStates.add(AccountState.ActiveTemporaryPassword);
		UIVisibleAccountStates.add(AccountState.Invited);
		UIVisibleAccountStates.add(AccountState.InvitedTimedOut);
	}

	/**
	 * Active states are a subset of the visible ones; invited accounts are visible but not active,
	 * and UNDEFINED is in neither set.
	 */
	private static final Set<AccountState> ActiveAccountStates;
	static {
		ActiveAccountStates = new HashSet<AccountState>();
		ActiveAccountStates.add(AccountState.Active);
		ActiveAccountStates.add(AccountState.ActiveTemporaryPassword);
	}

	/**
	 * Reads the state through the getter, so it follows the same load and detached rules as
	 * getAccountState.
	 */
	public boolean isUIVisible() {
		return UIVisibleAccountStates.contains(this.getAccountState());
	}

	public boolean isActive() {
		return ActiveAccountStates.contains(this.getAccountState());
	}

	/* Enhanced for Datanucleus */
	private static final byte[] dnFieldFlags;
	/**
	 * Per-class metadata tables; the names, types and flags arrays are index-aligned, and index i
	 * is relative field number i.
	 */
	private static final Class dnPersistableSuperclass;
	private static final Class[] dnFieldTypes;
	private static final String[] dnFieldNames;
	private static final int dnInheritedFieldCount;
	static {
		// The name, type and flag tables and the inherited count are computed before registerClass
		// runs, since registration passes them along with a prototype instance.
		dnFieldNames = __dnFieldNamesInit();
		dnFieldTypes = __dnFieldTypesInit();
		dnFieldFlags = __dnFieldFlagsInit();
		dnInheritedFieldCount = __dnGetInheritedFieldCount();
		dnPersistableSuperclass = __dnPersistableSuperclassInit();
		// Registers the class with DataNucleus along with a prototype UserAccount that
		// dnNewInstance-style creation can start from.
		EnhancementHelper.registerClass(___dn$loadClass("biz.evvimex.middleware.core.model.UserAccount"), dnFieldNames, dnFieldTypes,
				dnFieldFlags, dnPersistableSuperclass, new UserAccount());
	}
	
	/**
	 * Marks a named field as changed: the StateManager is told when attached, and a detached
	 * object records the change in its modified bitset.
	 */
	public void dnMakeDirty(String fieldName) {
		if (this.dnStateManager != null)
			this.dnStateManager.makeDirty(this, fieldName);
		if (this.dnIsDetached() && fieldName != null) {
			String fldName = null;
			// A qualified name is cut to the part after the last character with code 46, so only
			// the simple field name is matched against dnFieldNames.
			if (fieldName.indexOf(46) >= 0) {
				fldName = fieldName.substring(fieldName.lastIndexOf(46) + 1);
			} else {
				fldName = fieldName;
			}
			// Linear search over this class's field names; the index found is relative and is
			// shifted by the inherited count to address the bitsets.
			for (int i = 0; i < dnFieldNames.length; ++i) {
				if (!(dnFieldNames[i].equals(fldName)))
					continue;
				// A field loaded at detach time is marked modified and the method returns at once,
				// skipping the superclass call.
				if (((BitSet) this.dnDetachedState[2]).get(i
						+ dnInheritedFieldCount)) {
					((BitSet) this.dnDetachedState[3]).set(i
							+ dnInheritedFieldCount);
					return;
				}
				// Reached when the named field exists but was not detached, since changing it
				// would have no loaded value to compare against.
				throw new JDODetachedFieldAccessException(
						"You have just attempted to access a field/property that hasn't been detached. Please detach it first before performing this operation");
			}
		}
		// Names that do not belong to this class, and every call on an attached object, are passed
		// on to the superclass as well.
		super.dnMakeDirty(fieldName);
	}

	/**
	 * Detached means no StateManager and a detached state array present; a fresh transient object
	 * has neither and counts as not detached.
	 */
	public boolean dnIsDetached() {
		if ((this.dnStateManager == null) && (this.dnDetachedState != null)) {
			return true;
		}
		return false;
	}

	/**
	 * Creates a managed instance bound to the given StateManager with dnFlags set to 1, which
	 * makes the default-fetch-group getters consult the manager.
	 */
	public Persistable dnNewInstance(StateManager sm) {
		UserAccount result = new UserAccount();
		result.dnFlags = 1;
		result.dnStateManager = sm;		
		return result;
	}

	/**
	 * Same as dnNewInstance above, then copies the identity key fields from the given object id
	 * into the new instance.
	 */
	public Persistable dnNewInstance(StateManager sm, Object oid) {
		UserAccount result = new UserAccount();
		result.dnFlags = 1;
		result.dnStateManager = sm;
		result.dnCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	/**
	 * Pulls one field's value from the StateManager into this object, for instance while loading
	 * from the store; requires an attached StateManager.
	 */
	public void dnReplaceField(int fieldNumber) {
		if (this.dnStateManager == null)
			throw new IllegalStateException("state manager is null");
		// The absolute field number minus the inherited count gives the position in the field name
		// list; anything outside 0 to 14 belongs to the superclass.
		switch (fieldNumber - dnInheritedFieldCount) {
		case 0:
			dnSetaccountState((AccountState)this.dnStateManager.replacingObjectField(this, fieldNumber));
			break;
		case 1:
			dnSetdisplayName(this.dnStateManager.replacingStringField(this, fieldNumber));
			break;
		case 2:
			dnSetemailAddresses((Set)this.dnStateManager.replacingObjectField(this, fieldNumber));
			break;
		case 3:
			dnSeteventAssociations((Set)this.dnStateManager.replacingObjectField(this, fieldNumber));
			break;
		case 4:
			dnSetfirstName(this.dnStateManager.replacingStringField(this, fieldNumber));
			break;
		case 5:
			dnSetjobTitle(this.dnStateManager.replacingStringField(this, fieldNumber));
			break;
		case 6:
			dnSetlastName(this.dnStateManager.replacingStringField(this, fieldNumber));
			break;
		case 7:
			dnSetlastStateChange((Date)this.dnStateManager.replacingObjectField(this, fieldNumber));
			break;
		case 8:
			dnSetownedEvents((Set)this.dnStateManager.replacingObjectField(this, fieldNumber));
			break;
		case 9:
			dnSetpassword(this.dnStateManager.replacingStringField(this,fieldNumber));
			break;
		case 10:
			dnSetpreferences((Set)this.dnStateManager.replacingObjectField(this, fieldNumber));
			break;
		case 11:
			dnSetrecoveryCookie(this.dnStateManager.replacingStringField(this,fieldNumber));
			break;
		case 12:
			dnSetrecoveryType((AccountRecoveryType)this.dnStateManager.replacingObjectField(this, fieldNumber));
			break;
		case 13:
			dnSettitle(this.dnStateManager.replacingStringField(this, fieldNumber));
			break;
		case 14:
			dnSetuserName(this.dnStateManager.replacingStringField(this, fieldNumber));
			break;
		default:
			super.dnReplaceField(fieldNumber);
		}
	}

	/**
	 * Hands the current value of one field to the StateManager, the reverse of dnReplaceField,
	 * using the same numbering.
	 */
	public void dnProvideField(int fieldNumber) {
		if (this.dnStateManager == null)
			throw new IllegalStateException("state manager is null");
		switch (fieldNumber - dnInheritedFieldCount) {
		case 0:
			this.dnStateManager.providedObjectField(this, fieldNumber, dnGetaccountState());
			break;
		case 1:
			this.dnStateManager.providedStringField(this, fieldNumber, dnGetdisplayName());
			break;
		case 2:
			this.dnStateManager.providedObjectField(this, fieldNumber, dnGetemailAddresses());
			break;
		case 3:
			this.dnStateManager.providedObjectField(this, fieldNumber, dnGeteventAssociations());
			break;
		case 4:
			// String fields are provided through dnGet accessors, so a null name or title reaches
			// the StateManager as an empty string, while password and recovery cookie pass null
			// through.
			this.dnStateManager.providedStringField(this, fieldNumber, dnGetfirstName());
			break;
		case 5:
			this.dnStateManager.providedStringField(this, fieldNumber, dnGetjobTitle());
			break;
		case 6:
			this.dnStateManager.providedStringField(this, fieldNumber, dnGetlastName());
			break;
		case 7:
			this.dnStateManager.providedObjectField(this, fieldNumber, dnGetlastStateChange());
			break;
		case 8:
			this.dnStateManager.providedObjectField(this, fieldNumber, dnGetownedEvents());
			break;
		case 9:
			this.dnStateManager.providedStringField(this, fieldNumber,dnGetpassword());
			break;
		case 10:
			this.dnStateManager.providedObjectField(this, fieldNumber, dnGetpreferences());
			break;
		case 11:
			this.dnStateManager.providedStringField(this, fieldNumber,dnGetrecoveryCookie());
			break;
		case 12:
			this.dnStateManager.providedObjectField(this, fieldNumber, dnGetrecoveryType());
			break;
		case 13:
			this.dnStateManager.providedStringField(this, fieldNumber, dnGettitle());
			break;
		case 14:
			this.dnStateManager.providedStringField(this, fieldNumber, dnGetuserName());
			break;
		default:
			super.dnProvideField(fieldNumber);
		}
	}

	/**
	 * Copies one field raw from another instance, bypassing the public getters and setters;
	 * collections are shared by reference, not duplicated.
	 */
	protected final void dnCopyField(UserAccount obj, int index) {
		switch (index - dnInheritedFieldCount) {
		case 0:
			dnSetaccountState(obj.dnGetaccountState());
			break;
		case 1:
			dnSetdisplayName(obj.dnGetdisplayName());
			break;
		case 2:
			dnSetemailAddresses(obj.dnGetemailAddresses());
			break;
		case 3:
			dnSeteventAssociations(obj.dnGeteventAssociations());
			break;
		case 4:
			dnSetfirstName(obj.dnGetfirstName());
			break;
		case 5:
			dnSetjobTitle(obj.dnGetjobTitle());
			break;
		case 6:
			dnSetlastName(obj.dnGetlastName());
			break;
		case 7:
			dnSetlastStateChange(obj.dnGetlastStateChange());
			break;
		case 8:
			dnSetownedEvents(obj.dnGetownedEvents());
			break;
		case 9:
			dnSetpassword(obj.dnGetpassword());
			break;
		case 10:
			dnSetpreferences(obj.dnGetpreferences());
			break;
		case 11:
			dnSetrecoveryCookie(obj.dnGetrecoveryCookie());
			break;
		case 12:
			dnSetrecoveryType(obj.dnGetrecoveryType());
			break;
		case 13:
			dnSettitle(obj.dnGettitle());
			break;
		case 14:
			dnSetuserName(obj.dnGetuserName());
			break;
		default:
			super.dnCopyField(obj, index);
		}
	}

	/**
	 * Copies a list of fields from another UserAccount; both objects must be managed by the same
	 * StateManager, otherwise an exception is thrown and nothing is copied.
	 */
	public void dnCopyFields(Object obj, int[] fieldNumbers) {
		if (this.dnStateManager == null)
			throw new IllegalStateException("state manager is null");
		if (fieldNumbers == null)
			throw new IllegalStateException("fieldNumbers is null");
		if (!(obj instanceof UserAccount))
			throw new IllegalArgumentException(
					"object is not an object of type biz.evvimex.middleware.core.model.UserAccount");
		UserAccount other = (UserAccount) obj;
		if (this.dnStateManager != other.dnStateManager)
			throw new IllegalArgumentException(
					"state managers do not match");
		// Fields are copied from the last listed number back to the first; a number that appears
		// twice is copied twice with the same source value.
		for (int i = fieldNumbers.length - 1; i >= 0; --i)
			dnCopyField(other, fieldNumbers[i]);
	}

	/**
	 * Field names in alphabetical order; each position is the relative field number used by the
	 * accessors and switches, so a new field shifts the numbers of every field after it.
	 */
	private static final String[] __dnFieldNamesInit() {
		return new String[] { "accountState", "displayName", "emailAddresses",
				"eventAssociations", "firstName", "jobTitle", "lastName",
				"lastStateChange", "ownedEvents", "password", "preferences",
				"recoveryCookie", "recoveryType", "title", "userName" };
	}

	/**
	 * Declared types, aligned with the name list; the collections are registered as the raw Set
	 * type.
	 */
	private static final Class[] __dnFieldTypesInit() {
		return new Class[] {
				___dn$loadClass("biz.evvimex.middleware.model.AccountState"),
				___dn$loadClass("java.lang.String"),
				___dn$loadClass("java.util.Set"),
				___dn$loadClass("java.util.Set"),
				___dn$loadClass("java.lang.String"),
				___dn$loadClass("java.lang.String"),
				___dn$loadClass("java.lang.String"),
				___dn$loadClass("java.util.Date"),
				___dn$loadClass("java.util.Set"),
				___dn$loadClass("java.lang.String"),
				___dn$loadClass("java.util.Set"),
				___dn$loadClass("java.lang.String"),
				___dn$loadClass("biz.evvimex.middleware.core.model.AccountRecoveryType"),
				___dn$loadClass("java.lang.String"),
				___dn$loadClass("java.lang.String") };
	}

	/**
	 * One flag byte per field, in the same order as the names, passed unchanged to registerClass.
	 */
	private static final byte[] __dnFieldFlagsInit() {
		return new byte[] { 21, 21, 10, 5, 21, 21, 21, 21, 5, 21, 10, 21,
				21, 21, 21 };
	}

	/**
	 * The superclass's managed field count is the offset added to every relative field number of
	 * this class.
	 */
	protected static int __dnGetInheritedFieldCount() {
		return AutoIntIdObject.dnGetManagedFieldCount();
	}

	/**
	 * 15 is the number of entries in the field name list; subclasses would add their own fields
	 * after these.
	 */
	protected static int dnGetManagedFieldCount() {
		return 15 + AutoIntIdObject.dnGetManagedFieldCount();
	}

	private static Class __dnPersistableSuperclassInit() {
		return ___dn$loadClass("biz.evvimex.middleware.core.model.AutoIntIdObject");
	}

	/**
	 * Class.forName failures are rethrown as NoClassDefFoundError keeping the original message, so
	 * a missing class fails static initialization.
	 */
	public static Class ___dn$loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * The clone starts with dnFlags 0 and no StateManager, so it is not attached to the
	 * persistence context of the original.
	 */
	private Object dnSuperClone() throws CloneNotSupportedException {
		UserAccount o = (UserAccount) super.clone();
		o.dnFlags = 0;
		o.dnStateManager = null;
		return o;
	}

}
