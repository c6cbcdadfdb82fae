/*
 * Maps a user account to the USERACCOUNT table and keeps its fifteen persistent properties under
 * DataNucleus field management, plus a phone number that lives only in memory. Each public
 * accessor asks the state manager when the instance is managed. On a detached copy it checks or
 * marks the bit sets in dnDetachedState, and on a new instance it reads or writes the m_ fields
 * directly through the raw dn-prefixed accessors. Field numbers are a position in dnFieldNames
 * plus the superclass's managed field count, so the three switches, every index literal and the
 * static tables must keep one order. On top of storage, the class derives a display name, fills an
 * AccountInfo view model, and sorts the account state into UI-visible and active.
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
 * Being Detachable, a copy can leave the persistence context holding only the fields loaded at
 * detach time. Its getters then throw JDODetachedFieldAccessException for any other field rather
 * than return an empty value.
 */
@PersistenceCapable(table = "USERACCOUNT", detachable = "true")
public class UserAccount extends AutoIntIdObject implements Detachable, Persistable {
	// Account States which are visible to users.
	private static final Set<AccountState> UIVisibleAccountStates = new HashSet<AccountState>();
	/**
	 * Both sets are filled once in the static block below and never changed after that, so
	 * isUIVisible and isActive are plain membership tests. Every active state is also UI-visible.
	 */
	private static final Set<AccountState> ActiveAccountStates;
	static {
		// Invited and InvitedTimedOut make an account visible without making it active. Any other
		// state, including the default UNDEFINED, is neither.
		UIVisibleAccountStates.add(AccountState.Active);
		UIVisibleAccountStates.add(AccountState.ActiveTemporaryPassword);
		UIVisibleAccountStates.add(AccountState.Invited);
		UIVisibleAccountStates.add(AccountState.InvitedTimedOut);

		ActiveAccountStates = new HashSet<AccountState>();
		ActiveAccountStates.add(AccountState.Active);
		ActiveAccountStates.add(AccountState.ActiveTemporaryPassword);
	}

	/*
	 * The phone number is not persisted with the account.
	 */
	public void setPhone(String value) {
		// A plain field write with no state-manager call, so setting the phone never marks the
		// account dirty, and a freshly loaded instance starts with a null phone.
		this.phone = value;
	}

	@NotPersistent
	public String getPhone() {
		// Null reads as the empty string, so callers never get null from this getter.
		return StringUtils.defaultString(this.phone);
	}

	@NotPersistent
	private String phone;

	/*
	 * Persistent properties go through the state manager while the object is
	 * managed, and directly through the dn* accessors otherwise.
	 */
	public void setFirstName(String val) {
		// dnFlags is 1 on instances built by dnNewInstance and 0 after dnSuperClone. Only with a
		// nonzero flag and an attached manager does the write go through setStringField, which is
		// handed the old value as well as the new one. The 4 is firstName's position in
		// dnFieldNames.
		if (dnFlags != 0 && dnStateManager != null) {
			dnStateManager.setStringField(this, 4 + dnInheritedFieldCount, dnGetfirstName(), val);
		} else {
			// This is the path for a new or detached instance. When detached, the bit set in
			// dnDetachedState[3] records firstName as modified on the copy.
			dnSetfirstName(val);
			if (dnIsDetached()) {
				((BitSet) dnDetachedState[3]).set(4 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSetfirstName(String val) {
		m_firstName = val;
	}

	@Persistent
	public String getFirstName() {
		// The manager is consulted only while the field is unloaded. Once loaded, the value is
		// read straight from m_firstName at the end of the method.
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 4 + dnInheritedFieldCount)) {
			return dnStateManager.getStringField(this, 4 + dnInheritedFieldCount, dnGetfirstName());
		}
		// dnDetachedState[2] holds the fields loaded when the copy was detached. Reading any field
		// outside it throws instead of returning a default.
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(4 + dnInheritedFieldCount)) {
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"firstName\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetfirstName();
	}

	public String dnGetfirstName() {
		// Null comes back as "", which also means dnProvideField gives the manager "" rather than
		// null for an unset first name.
		return StringUtils.defaultString(m_firstName);
	}

	@NotPersistent
	private String m_firstName;

	public void setLastName(String val) {
		if (dnFlags != 0 && dnStateManager != null) {
			// Same routing as setFirstName, with lastName's field number 6.
			dnStateManager.setStringField(this, 6 + dnInheritedFieldCount, dnGetlastName(), val);
		} else {
			dnSetlastName(val);
			if (dnIsDetached()) {
				((BitSet) dnDetachedState[3]).set(6 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSetlastName(String val) {
		m_lastName = val;
	}

	@Persistent
	public String getLastName() {
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 6 + dnInheritedFieldCount)) {
			return dnStateManager.getStringField(this, 6 + dnInheritedFieldCount, dnGetlastName());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(6 + dnInheritedFieldCount)) {
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"lastName\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetlastName();
	}

	public String dnGetlastName() {
		return StringUtils.defaultString(m_lastName);
	}

	@NotPersistent
	private String m_lastName;

	public void setTitle(String val) {
		if (dnFlags != 0 && dnStateManager != null) {
			// Same routing, with title's field number 13.
			dnStateManager.setStringField(this, 13 + dnInheritedFieldCount, dnGettitle(), val);
		} else {
			dnSettitle(val);
			if (dnIsDetached()) {
				((BitSet) dnDetachedState[3]).set(13 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSettitle(String val) {
		m_title = val;
	}

	@Persistent
	public String getTitle() {
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 13 + dnInheritedFieldCount)) {
			return dnStateManager.getStringField(this, 13 + dnInheritedFieldCount, dnGettitle());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(13 + dnInheritedFieldCount)) {
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"title\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGettitle();
	}

	public String dnGettitle() {
		return StringUtils.defaultString(m_title);
	}

	@NotPersistent
	private String m_title;

	public void setDisplayName(String val) {
		if (dnFlags != 0 && dnStateManager != null) {
			// Same routing, with displayName's field number 1. The stored value may be empty,
			// because the getter supplies the fallback.
			dnStateManager.setStringField(this, 1 + dnInheritedFieldCount, dnGetdisplayName(), val);
		} else {
			dnSetdisplayName(val);
			if (dnIsDetached()) {
				((BitSet) dnDetachedState[3]).set(1 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSetdisplayName(String val) {
		m_displayName = val;
	}

	@Persistent
	public String getDisplayName() {
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 1 + dnInheritedFieldCount)) {
			// The fallback is applied after the manager returns the value, so an empty name
			// fetched on first access is also replaced.
			return displayNameOrDefault(dnStateManager.getStringField(this, 1 + dnInheritedFieldCount, dnGetdisplayName()));
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(1 + dnInheritedFieldCount)) {
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"displayName\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return displayNameOrDefault(dnGetdisplayName());
	}

	/**
	 * An empty or null stored name becomes the first and last name joined by one space. For
	 * example, an empty display name with first name X and last name Y gives "X Y", and when both
	 * parts are empty the result is a single space. Both parts are read through their getters, so
	 * on a detached copy lacking either field this throws.
	 */
	private String displayNameOrDefault(String val) {
		if (StringUtils.isEmpty(val)) {
			return getFirstName() + " " + getLastName();
		} else {
			return val;
		}
	}

	public String dnGetdisplayName() {
		// The stored value itself, with null as "". dnProvideField persists this, not the derived
		// fallback.
		return StringUtils.defaultString(m_displayName);
	}

	@NotPersistent
	private String m_displayName;

	public void setJobTitle(String val) {
		if (dnFlags != 0 && dnStateManager != null) {
			// Same routing, with jobTitle's field number 5. The backing field is m_jobJobTitle.
			dnStateManager.setStringField(this, 5 + dnInheritedFieldCount, dnGetjobTitle(), val);
		} else {
			dnSetjobTitle(val);
			if (dnIsDetached()) {
				((BitSet) dnDetachedState[3]).set(5 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSetjobTitle(String val) {
		m_jobJobTitle = val;
	}

	@Persistent
	public String getJobTitle() {
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 5 + dnInheritedFieldCount)) {
			return dnStateManager.getStringField(this, 5 + dnInheritedFieldCount, dnGetjobTitle());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(5 + dnInheritedFieldCount)) {
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"jobTitle\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetjobTitle();
	}

	public String dnGetjobTitle() {
		return StringUtils.defaultString(m_jobJobTitle);
	}

	@NotPersistent
	private String m_jobJobTitle;

	public void setUserName(String val) {
		if (dnFlags != 0 && dnStateManager != null) {
			// Same routing, with userName's field number 14.
			dnStateManager.setStringField(this, 14 + dnInheritedFieldCount, dnGetuserName(), val);
		} else {
			dnSetuserName(val);
			if (dnIsDetached()) {
				((BitSet) dnDetachedState[3]).set(14 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSetuserName(String val) {
		m_userName = val;
	}

	@Persistent
	@Unique
	public String getUserName() {
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 14 + dnInheritedFieldCount)) {
			return dnStateManager.getStringField(this, 14 + dnInheritedFieldCount, dnGetuserName());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(14 + dnInheritedFieldCount)) {
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"userName\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetuserName();
	}

	public String dnGetuserName() {
		return StringUtils.defaultString(m_userName);
	}

	@NotPersistent
	private String m_userName;

	public void setPassword(String val) {
		if (dnFlags != 0 && dnStateManager != null) {
			// Same routing, with password's field number 9.
			dnStateManager.setStringField(this, 9 + dnInheritedFieldCount, dnGetpassword(), val);
		} else {
			dnSetpassword(val);
			if (dnIsDetached()) {
				((BitSet) dnDetachedState[3]).set(9 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSetpassword(String val) {
		m_password = val;
	}

	@Persistent
	public String getPassword() {
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 9 + dnInheritedFieldCount)) {
			return dnStateManager.getStringField(this, 9 + dnInheritedFieldCount, dnGetpassword());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(9 + dnInheritedFieldCount)) {
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"password\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetpassword();
	}

	public String dnGetpassword() {
		// Unlike the name getters, null passes through unchanged, so getPassword can return null.
		return m_password;
	}

	@NotPersistent
	private String m_password;

	public void setRecoveryType(AccountRecoveryType val) {
		if (dnFlags != 0 && dnStateManager != null) {
			// Enum and object fields use setObjectField instead of setStringField; recoveryType is
			// field number 12.
			dnStateManager.setObjectField(this, 12 + dnInheritedFieldCount, dnGetrecoveryType(), val);
		} else {
			dnSetrecoveryType(val);
			if (dnIsDetached()) {
				((BitSet) dnDetachedState[3]).set(12 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSetrecoveryType(AccountRecoveryType val) {
		m_recoveryType = val;
	}

	@Persistent
	public AccountRecoveryType getRecoveryType() {
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 12 + dnInheritedFieldCount)) {
			return (AccountRecoveryType) dnStateManager.getObjectField(this, 12 + dnInheritedFieldCount,
					dnGetrecoveryType());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(12 + dnInheritedFieldCount)) {
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"recoveryType\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetrecoveryType();
	}

	public AccountRecoveryType dnGetrecoveryType() {
		return m_recoveryType;
	}

	/**
	 * New instances default to Email. On a loaded instance, dnReplaceField overwrites that default
	 * with the stored value.
	 */
	@NotPersistent
	private AccountRecoveryType m_recoveryType = AccountRecoveryType.Email;

	public void setAccountState(AccountState val) {
		if (dnFlags != 0 && dnStateManager != null) {
			// accountState is field number 0, the first in dnFieldNames.
			dnStateManager.setObjectField(this, 0 + dnInheritedFieldCount, dnGetaccountState(), val);
		} else {
			dnSetaccountState(val);
			if (dnIsDetached()) {
				((BitSet) dnDetachedState[3]).set(0 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSetaccountState(AccountState val) {
		m_state = val;
	}

	@Persistent
	public AccountState getAccountState() {
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 0 + dnInheritedFieldCount)) {
			return (AccountState) dnStateManager.getObjectField(this, 0 + dnInheritedFieldCount, dnGetaccountState());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(0 + dnInheritedFieldCount)) {
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"accountState\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetaccountState();
	}

	public AccountState dnGetaccountState() {
		return m_state;
	}

	/**
	 * Starts as UNDEFINED, which is in neither state set, so a new account is neither UI-visible
	 * nor active until setAccountState is called.
	 */
	@NotPersistent
	private AccountState m_state = AccountState.UNDEFINED;

	public void setRecoveryCookie(String val) {
		if (dnFlags != 0 && dnStateManager != null) {
			// Same routing, with recoveryCookie's field number 11.
			dnStateManager.setStringField(this, 11 + dnInheritedFieldCount, dnGetrecoveryCookie(), val);
		} else {
			dnSetrecoveryCookie(val);
			if (dnIsDetached()) {
				((BitSet) dnDetachedState[3]).set(11 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSetrecoveryCookie(String val) {
		m_recoveryCookie = val;
	}

	@Persistent
	public String getRecoveryCookie() {
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 11 + dnInheritedFieldCount)) {
			return dnStateManager.getStringField(this, 11 + dnInheritedFieldCount, dnGetrecoveryCookie());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(11 + dnInheritedFieldCount)) {
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"recoveryCookie\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetrecoveryCookie();
	}

	public String dnGetrecoveryCookie() {
		// Returned as stored, so it may be null, unlike the name fields.
		return m_recoveryCookie;
	}

	@NotPersistent
	private String m_recoveryCookie;

	public void setLastStateChange(Date val) {
		if (dnFlags != 0 && dnStateManager != null) {
			// Same routing, with lastStateChange's field number 7.
			dnStateManager.setObjectField(this, 7 + dnInheritedFieldCount, dnGetlastStateChange(), val);
		} else {
			dnSetlastStateChange(val);
			if (dnIsDetached()) {
				((BitSet) dnDetachedState[3]).set(7 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSetlastStateChange(Date lastStateChange) {
		this.m_lastStateChange = lastStateChange;
	}

	/**
	 * The timestamp column type keeps the time of day as well as the date.
	 */
	@Persistent
	@Column(sqlType = "timestamp")
	public Date getLastStateChange() {
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 7 + dnInheritedFieldCount)) {
			return (Date) dnStateManager.getObjectField(this, 7 + dnInheritedFieldCount, dnGetlastStateChange());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(7 + dnInheritedFieldCount)) {
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"lastStateChange\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetlastStateChange();
	}

	public Date dnGetlastStateChange() {
		return this.m_lastStateChange;
	}

	@NotPersistent
	private Date m_lastStateChange;

	// Not in the default fetch group, so it is loaded on access.
	@Persistent(mappedBy = "ownerAccount", dependentElement = "true", defaultFetchGroup = "false")
	public Set<EMailAddress> getEmailAddresses() {
		// This getter does not test dnFlags, so any instance with a manager fetches the set while
		// it is unloaded.
		if (dnStateManager != null && !dnStateManager.isLoaded(this, 2 + dnInheritedFieldCount)) {
			return (Set) dnStateManager.getObjectField(this, 2 + dnInheritedFieldCount, dnGetemailAddresses());
		}
		// A detached copy may read the set if it was detached with it, or if the set was assigned
		// while detached (bit in [3]). Either bit is enough.
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(2 + dnInheritedFieldCount)
				&& !((BitSet) dnDetachedState[3]).get(2 + dnInheritedFieldCount)) {
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"emailAddresses\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetemailAddresses();
	}

	/**
	 * Routes to the manager whenever one is attached, whatever dnFlags holds. The modified bit is
	 * set after the write whenever the object is detached.
	 */
	private void setEmailAddresses(Set<EMailAddress> val) {
		if (dnStateManager == null) {
			dnSetemailAddresses(val);
		} else {
			dnStateManager.setObjectField(this, 2 + dnInheritedFieldCount, dnGetemailAddresses(), val);
		}
		if (dnIsDetached()) {
			((BitSet) dnDetachedState[3]).set(2 + dnInheritedFieldCount);
		}
	}

	/**
	 * Both branches store the given reference itself, so later changes to the caller's set show
	 * through this field.
	 */
	public void dnSetemailAddresses(Set value) {
		if (value == null) {
			m_emailAddresses = null;
		} else {
			m_emailAddresses = value;
		}
	}

	public Set dnGetemailAddresses() {
		return m_emailAddresses;
	}

	@NotPersistent
	private Set<EMailAddress> m_emailAddresses;

	/**
	 * Events point back through their ownerAccount field. dependentElement makes each owned event
	 * depend on this account, and default-fetch-group loading brings the set in with the account.
	 */
	@Persistent(mappedBy = "ownerAccount", dependentElement = "true", defaultFetchGroup = "true")
	public Set<Event> getOwnedEvents() {
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 8 + dnInheritedFieldCount)) {
			return (Set) dnStateManager.getObjectField(this, 8 + dnInheritedFieldCount, dnGetownedEvents());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(8 + dnInheritedFieldCount)) {
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"ownedEvents\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetownedEvents();
	}

	private void setOwnedEvents(Set<Event> val) {
		// Same routing as the scalar setters, with ownedEvents' field number 8.
		if (dnFlags != 0 && dnStateManager != null) {
			dnStateManager.setObjectField(this, 8 + dnInheritedFieldCount, dnGetownedEvents(), val);
		} else {
			dnSetownedEvents(val);
			if (dnIsDetached()) {
				((BitSet) dnDetachedState[3]).set(8 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSetownedEvents(Set values) {
		if (values == null) {
			m_ownedEvents = null;
		} else {
			m_ownedEvents = values;
		}
	}

	public Set dnGetownedEvents() {
		return m_ownedEvents;
	}

	@NotPersistent
	private Set<Event> m_ownedEvents;

	/**
	 * Associations point back through their userAccount field and load with the account.
	 */
	@Persistent(mappedBy = "userAccount", dependentElement = "true", defaultFetchGroup = "true")
	public Set<EventToUser> getEventAssociations() {
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 3 + dnInheritedFieldCount)) {
			return (Set) dnStateManager.getObjectField(this, 3 + dnInheritedFieldCount, dnGeteventAssociations());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(3 + dnInheritedFieldCount)) {
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"eventAssociations\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGeteventAssociations();
	}

	private void setEventAssociations(Set<EventToUser> val) {
		// Same routing, with eventAssociations' field number 3.
		if (dnFlags != 0 && dnStateManager != null) {
			dnStateManager.setObjectField(this, 3 + dnInheritedFieldCount, dnGeteventAssociations(), val);
		} else {
			dnSeteventAssociations(val);
			if (dnIsDetached()) {
				((BitSet) dnDetachedState[3]).set(3 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSeteventAssociations(Set values) {
		if (values == null) {
			m_eventAssociations = null;
		} else {
			m_eventAssociations = values;
		}
	}

	public Set dnGeteventAssociations() {
		return m_eventAssociations;
	}

	@NotPersistent
	private Set<EventToUser> m_eventAssociations;

	// Not in the default fetch group, so it is loaded on access.
	@Persistent(mappedBy = "userAccount", dependentElement = "true", defaultFetchGroup = "false")
	public Set<Preference> getPreferences() {
		// Like getEmailAddresses, there is no dnFlags test, and a set assigned while detached may
		// be read even if it was not detached with the copy.
		if (dnStateManager != null && !dnStateManager.isLoaded(this, 10 + dnInheritedFieldCount)) {
			return (Set) dnStateManager.getObjectField(this, 10 + dnInheritedFieldCount, dnGetpreferences());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(10 + dnInheritedFieldCount)
				&& !((BitSet) dnDetachedState[3]).get(10 + dnInheritedFieldCount)) {
			throw new JDODetachedFieldAccessException(
					"You have just attempted to access property \"preferences\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetpreferences();
	}

	private void setPreferences(Set<Preference> val) {
		// Same routing as setEmailAddresses, with preferences' field number 10.
		if (dnStateManager == null) {
			dnSetpreferences(val);
		} else {
			dnStateManager.setObjectField(this, 10 + dnInheritedFieldCount, dnGetpreferences(), val);
		}
		if (dnIsDetached()) {
			((BitSet) dnDetachedState[3]).set(10 + dnInheritedFieldCount);
		}
	}

	public void dnSetpreferences(Set values) {
		if (values == null) {
			m_preferences = null;
		} else {
			m_preferences = values;
		}
	}

	public Set dnGetpreferences() {
		return m_preferences;
	}

	@NotPersistent
	private Set<Preference> m_preferences;

	/**
	 * Default constructor for jpa / jdo
	 */
	public UserAccount() {

	}

	/**
	 * Create a new UserAccount instance <i>without</i> specifying the unique
	 * account identifier, but with all other required properties set. Note that
	 * this does not add the account to its domain - this has to be done
	 * separately.
	 */
	public UserAccount(String userName, String password, String firstName,
			String lastName, AccountState accountState) {
		// No manager is attached yet, so each setter takes the direct path. Display name, title
		// and job title stay null and read back as "", and the display name falls back to first
		// and last name.
		setFirstName(firstName);
		setLastName(lastName);
		setUserName(userName);
		setPassword(password);
		setAccountState(accountState);
	}

	@Override
	public String toString() {
		// Reads through the getters, so on a detached copy missing user name, either name part or
		// state, this throws instead of printing. The id comes from the inherited static dnGetId.
		return AutoIntIdObject.dnGetId(this) + "=" + this.getUserName() + " ("
				+ this.getFirstName() + " " + this.getLastName() + "), "
				+ this.getAccountState();
	}
	
	public AccountInfo toViewModel(	boolean isZimbraAdmin, boolean isCompanyAdmin, String mobileNumber, String officePhoneNumber,
									EMailAddress primaryEmailAddress) {
		// Starts from an empty AccountInfo, so nothing stale can carry over as it can with a
		// reused object passed to intoViewModel.
		AccountInfo result = new AccountInfo();
		return intoViewModel(result, isZimbraAdmin, isCompanyAdmin, mobileNumber, officePhoneNumber, primaryEmailAddress);
	}

	public AccountInfo intoViewModel(	AccountInfo result, boolean isZimbraAdmin, boolean isCompanyAdmin, String mobileNumber,
										String officePhoneNumber, EMailAddress primaryEmailAddress) {
		// Fields are assigned onto the caller's object. Password and the two primary mailbox
		// fields are set only conditionally, so otherwise they keep what that object already held.
		VNC.AssertNotNull(result, "result");
		result.AccountState = this.getAccountState();
		result.DisplayName = getDisplayName();
		result.FirstName = getFirstName();
		result.Id = AutoIntIdObject.dnGetId(this);

		// The admin role is appended to AccountRoles as a string, while company admin is a plain
		// boolean.
		if (isZimbraAdmin) {
			result.AccountRoles.add("ZimbraAdmin");
		}
		result.IsCompanyAdmin = isCompanyAdmin;

		result.LastName = getLastName();
		result.MobilePhoneNumber = mobileNumber;
		result.OfficePhoneNumber = officePhoneNumber;
		result.UserName = this.getUserName();
		result.Title = this.getTitle();
		result.JobTitle = this.getJobTitle();
		
		// The configured password is only handed out for accounts that are
		// not yet fully activated.
		if (this.getAccountState() == AccountState.ActiveTemporaryPassword
				|| this.getAccountState() == AccountState.Invited) {
			result.Password = this.getPassword();
		}

		// Without a primary address, both mailbox fields stay untouched. Otherwise the domain id
		// is read from the address's domain through dnGetId.
		if (primaryEmailAddress != null) {
			result.PrimaryMailboxDomainId = AutoIntIdObject.dnGetId(primaryEmailAddress.getDomain());
			result.PrimaryMailboxLocalPart = primaryEmailAddress.getLocalPart();
		}
		return result;
	}

	/**
	 * Is this account visible in the user interface?
	 * 
	 * @return <code>true</code>, if the account state is one of
	 *         {@link AccountState#Active},
	 *         {@link AccountState#ActiveTemporaryPassword},
	 *         {@link AccountState#Invited} or
	 *         {@link AccountState#InvitedTimedOut}.
	 */
	public boolean isUIVisible() {
		// A null state is simply not contained in the set, so an account with no state is not
		// visible.
		return UIVisibleAccountStates.contains(this.getAccountState());
	}

	/**
	 * Is this account active?
	 * 
	 * @return <code>true</code>, if the account state is either
	 *         {@link AccountState#Active} or
	 *         {@link AccountState#ActiveTemporaryPassword}.
	 */
	public boolean isActive() {
		// For example, ActiveTemporaryPassword gives true and InvitedTimedOut gives false.
		return ActiveAccountStates.contains(this.getAccountState());
	}

	/**
	 * dnFieldNames, dnFieldTypes and dnFieldFlags are parallel arrays indexed by the relative
	 * field number. dnInheritedFieldCount turns that into the absolute number exchanged with the
	 * manager.
	 */
	private static final byte[] dnFieldFlags;
	private static final Class dnPersistableSuperclass;
	private static final Class[] dnFieldTypes;
	private static final String[] dnFieldNames;
	private static final int dnInheritedFieldCount;

	/**
	 * Marks a field dirty by name. With a manager attached, it calls makeDirty and then also the
	 * superclass version.
	 */
	public void dnMakeDirty(String fieldName) {
		if (dnStateManager != null) {
			this.dnStateManager.makeDirty(this, fieldName);
		}

		// If we are detached
		if (dnIsDetached() && fieldName != null) {
			String fldName = null;

			// A qualified name is cut after its last dot; for example, "pkg.UserAccount.lastName"
			// becomes "lastName", which matches index 6.
			if (fieldName.indexOf('.') >= 0) {
				fldName = fieldName.substring(fieldName.lastIndexOf('.') + 1);
			} else {
				fldName = fieldName;
			}

			// Linear scan over the fifteen names. A match returns without calling the superclass,
			// while an unmatched name falls through to super.dnMakeDirty.
			for (int i = 0; i < dnFieldNames.length; i++) {
				if (dnFieldNames[i].equals(fldName)) {
					// The field can be marked modified only if it was detached with the copy (bit
					// in [2]); otherwise the call throws.
					if (((BitSet) this.dnDetachedState[2]).get(i
							+ dnInheritedFieldCount)) {
						((BitSet) this.dnDetachedState[3]).set(i
								+ dnInheritedFieldCount);
					} else {
						throw new JDODetachedFieldAccessException(
								"You have just attempted to access a field/property that hasn't been detached. Please detach it first before performing this operation");
					}
					return;
				}
			}
		}

		super.dnMakeDirty(fieldName);
	}

	/**
	 * Detached means no manager but a detached-state array. A new object has neither, so it is not
	 * detached.
	 */
	public boolean dnIsDetached() {
		if (this.dnStateManager == null && this.dnDetachedState != null)
			return true;

		return false;
	}

	/**
	 * Builds an instance for the manager, with dnFlags 1 so the accessors take their manager
	 * paths.
	 */
	public Persistable dnNewInstance(StateManager sm) {
		UserAccount result = new UserAccount();
		result.dnFlags = 1;
		result.dnStateManager = sm;
		return result;
	}

	public Persistable dnNewInstance(StateManager sm, Object obj) {
		UserAccount result = new UserAccount();
		result.dnFlags = 1;
		result.dnStateManager = sm;
		// Same as above, then fills the key fields from the given object id.
		result.dnCopyKeyFieldsFromObjectId(obj);
		return result;
	}

	/**
	 * Takes an absolute field number. Subtracting dnInheritedFieldCount gives the dnFieldNames
	 * position; for example, with 2 inherited fields, index 8 maps to case 6, lastName. Values are
	 * stored with the raw dn setters, so no dirty marking or detached bookkeeping happens.
	 */
	public void dnReplaceField(int index) {
		// Only valid while managed; the manager is the source of every replacement value.
		if (this.dnStateManager == null)
			throw new IllegalStateException("state manager is null");
		switch (index - dnInheritedFieldCount) {
		case 0:
			dnSetaccountState((AccountState) dnStateManager
					.replacingObjectField(this, index));
			break;
		case 1:
			dnSetdisplayName(dnStateManager.replacingStringField(this, index));
			break;
		case 2:
			dnSetemailAddresses((Set) dnStateManager.replacingObjectField(this,
					index));
			break;
		case 3:
			dnSeteventAssociations((Set) dnStateManager.replacingObjectField(
					this, index));
			break;
		case 4:
			dnSetfirstName(dnStateManager.replacingStringField(this, index));
			break;
		case 5:
			dnSetjobTitle(dnStateManager.replacingStringField(this, index));
			break;
		case 6:
			dnSetlastName(dnStateManager.replacingStringField(this, index));
			break;
		case 7:
			dnSetlastStateChange((Date) dnStateManager.replacingObjectField(
					this, index));
			break;
		case 8:
			dnSetownedEvents((Set) dnStateManager.replacingObjectField(this,
					index));
			break;
		case 9:
			dnSetpassword(dnStateManager.replacingStringField(this, index));
			break;
		case 10:
			dnSetpreferences((Set) dnStateManager.replacingObjectField(this,
					index));
			break;
		case 11:
			dnSetrecoveryCookie(dnStateManager
					.replacingStringField(this, index));
			break;
		case 12:
			dnSetrecoveryType((AccountRecoveryType) dnStateManager
					.replacingObjectField(this, index));
			break;
		case 13:
			dnSettitle(dnStateManager.replacingStringField(this, index));
			break;
		case 14:
			dnSetuserName(dnStateManager.replacingStringField(this, index));
			break;

		// Numbers outside 0..14, including the inherited ones that go negative after subtraction,
		// go to the superclass.
		default:
			super.dnReplaceField(index);
		}
	}

	/**
	 * The reverse of dnReplaceField: it hands one field's current value to the manager. Strings go
	 * through the dn getters, so null names are provided as "", while password and recovery cookie
	 * may be provided as null.
	 */
	public void dnProvideField(int index) {
		if (this.dnStateManager == null)
			throw new IllegalStateException("state manager is null");
		switch (index - dnInheritedFieldCount) {
		case 0:
			dnStateManager.providedObjectField(this, index, dnGetaccountState());
			break;
		case 1:
			dnStateManager.providedStringField(this, index, dnGetdisplayName());
			break;
		case 2:
			dnStateManager.providedObjectField(this, index,
					dnGetemailAddresses());
			break;
		case 3:
			dnStateManager.providedObjectField(this, index,
					dnGeteventAssociations());
			break;
		case 4:
			dnStateManager.providedStringField(this, index, dnGetfirstName());
			break;
		case 5:
			dnStateManager.providedStringField(this, index, dnGetjobTitle());
			break;
		case 6:
			dnStateManager.providedStringField(this, index, dnGetlastName());
			break;
		case 7:
			dnStateManager.providedObjectField(this, index,
					dnGetlastStateChange());
			break;
		case 8:
			dnStateManager.providedObjectField(this, index, dnGetownedEvents());
			break;
		case 9:
			dnStateManager.providedStringField(this, index, dnGetpassword());
			break;
		case 10:
			dnStateManager.providedObjectField(this, index, dnGetpreferences());
			break;
		case 11:
			dnStateManager.providedStringField(this, index,
					dnGetrecoveryCookie());
			break;
		case 12:
			dnStateManager
					.providedObjectField(this, index, dnGetrecoveryType());
			break;
		case 13:
			dnStateManager.providedStringField(this, index, dnGettitle());
			break;
		case 14:
			dnStateManager.providedStringField(this, index, dnGetuserName());
			break;

		default:
			super.dnProvideField(index);
		}
	}

	/**
	 * Copies one field from another instance by raw read and write. Neither the manager nor the
	 * detached bits are touched.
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
	 * Requires a manager, non-null indices, and a UserAccount argument sharing the same manager.
	 * Each failed precondition throws before any field is copied.
	 */
	public void dnCopyFields(Object obj, int[] indices) {
		if (this.dnStateManager == null)
			throw new IllegalStateException("state manager is null");
		if (indices == null)
			throw new IllegalStateException("fieldNumbers is null");
		if (!(obj instanceof UserAccount))
			throw new IllegalArgumentException(
					"object is not an object of type biz.evvimex.middleware.core.model.UserAccount");
		UserAccount other = (UserAccount) obj;
		if (this.dnStateManager != other.dnStateManager)
			throw new IllegalArgumentException(
					"state managers do not match");
		// Counts down from the last index and stops once i drops below 0, so an empty array copies
		// nothing.
		for (int i = indices.length - 1;; --i) {
			if (i < 0)
				break;
			dnCopyField(other, indices[i]);
		}
	}

	/**
	 * This order defines the relative field numbers used in every switch and index literal above.
	 * It is alphabetical, so a new name placed in the middle shifts all later numbers.
	 */
	private static final String[] __dnFieldNamesInit() {
		return new String[] { "accountState", "displayName", "emailAddresses",
				"eventAssociations", "firstName", "jobTitle", "lastName",
				"lastStateChange", "ownedEvents", "password", "preferences",
				"recoveryCookie", "recoveryType", "title", "userName" };
	}

	/**
	 * One type per name, in the same order. Each class is loaded by name through ___dn$loadClass.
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
	 * One flag byte per field, in the same order, passed to registerClass with the other tables.
	 */
	private static final byte[] __dnFieldFlagsInit() {
		return new byte[] { 21, 21, 10, 5, 21, 21, 21, 21, 5, 21, 10, 21, 21,
				21, 21 };
	}

	/**
	 * The offset for this class's field numbers: the managed field count of AutoIntIdObject.
	 */
	protected static int __dnGetInheritedFieldCount() {
		return AutoIntIdObject.dnGetManagedFieldCount();
	}

	/**
	 * The total seen from a subclass: the 15 fields here plus the superclass's, for example 17 if
	 * the superclass manages 2.
	 */
	protected static int dnGetManagedFieldCount() {
		return 15 + AutoIntIdObject.dnGetManagedFieldCount();
	}

	private static Class __dnPersistableSuperclassInit() {
		return ___dn$loadClass("biz.evvimex.middleware.core.model.AutoIntIdObject");
	}

	/**
	 * Turns a missing class into NoClassDefFoundError. Thrown from the static block, that Error
	 * fails initialization of the class.
	 */
	public static Class ___dn$loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static {
		// The tables and the offset must be set before registerClass. It receives them together
		// with a prototype built by the no-arg constructor.
		dnFieldNames = __dnFieldNamesInit();
		dnFieldTypes = __dnFieldTypesInit();
		dnFieldFlags = __dnFieldFlagsInit();
		dnInheritedFieldCount = __dnGetInheritedFieldCount();
		dnPersistableSuperclass = __dnPersistableSuperclassInit();
		EnhancementHelper
				.registerClass(___dn$loadClass("biz.evvimex.middleware.core.model.UserAccount"),
						dnFieldNames, dnFieldTypes, dnFieldFlags,
						dnPersistableSuperclass, new UserAccount());
	}

	/**
	 * Clones through the superclass, then clears the flags and manager so the copy's accessors
	 * take their unmanaged paths.
	 */
	private Object dnSuperClone() throws CloneNotSupportedException {
		UserAccount o = (UserAccount) super.clone();
		o.dnFlags = 0;
		o.dnStateManager = null;
		return o;
	}
}
