/*
 * Holds a calendar event that JDO persists through DataNucleus: owner account, name, type, start
 * and end times, duration, description, all-day flag, location geometry, an external id and a set
 * of EventToUser attendee associations. Events are built from EventData through fromEventData or
 * updateFrom, which resolve organizer and attendee user names through DirectoryData, or by
 * createZimbraEventGeoCache for location-only records. Each persistent property has an annotated
 * getter and setter that go through the state manager when the object is managed and check the
 * detached-state bitsets when it is detached. Otherwise they use the plain m_ field through its
 * dnGet/dnSet pair. Field numbers 0 to 10, offset by the superclass's managed field count, tie the
 * names, types and flags tables to the replace, provide and copy switches, so all of them must
 * keep the same order.
 */
package biz.evvimex.middleware.core.model;

import biz.evvimex.common.VNC;
import biz.evvimex.common.exceptions.InvalidArgumentException;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.model.EventData;
import biz.evvimex.middleware.model.ParticipationStatus;
import biz.evvimex.middleware.model.ParticipationType;

import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.jdo.JDODetachedFieldAccessException;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

import org.apache.commons.lang3.StringUtils;
import org.datanucleus.enhancement.Detachable;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;

/**
 * detachable="true" lets the object be used after its persistence manager lets go of it;
 * dnDetachedState then tracks which fields were loaded and which changed.
 */
@PersistenceCapable(detachable="true")
public class Event extends AutoIntIdObject implements Detachable, Persistable
{	
	/**
	 * Types for the 'Event.type' attribute.
	 */
	public static class Types
	{
		/**
		 * Possible values of getType(); createZimbraEventGeoCache uses ZIMBRA_EVENT_GEO_CACHE and
		 * fromEventData uses ZIMBRA_DEFAULT_EVENT.
		 */
		public final static String VNCTALK_CONFERENCE = "vnctalk_conference";
		public final static String ZIMBRA_DEFAULT_EVENT = "zimbra_default"; 
		public final static String ZIMBRA_EVENT_GEO_CACHE = "zimbra_geo";
	}
	
	@NotPersistent
	private String m_type;
	
	@NotPersistent
	private String m_name;
		/**
		 * An event name string.
		 */
		@Persistent
		public String getName()
		{
			// When the object is managed (dnFlags above zero) and field 5, counted after the
			// inherited fields, is not loaded yet, the state manager fetches it; the current value
			// is passed as the fallback.
			if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 5 + dnInheritedFieldCount))
			{
				return dnStateManager.getStringField(this, 5 + dnInheritedFieldCount, dnGetname());
			}
			// For a detached copy, dnDetachedState[2] holds the fields that were loaded at detach
			// time, so reading any other field throws instead of returning a stale default.
			if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(5 + dnInheritedFieldCount))
			{
				throw new JDODetachedFieldAccessException("You have just attempted to access property \"name\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
			}
			// Goes through dnGetname, so a null name reads back as an empty string.
			return dnGetname();
		}
		public void setName(String val)
		{
			// A managed object reports the change to the state manager; otherwise the field is
			// written directly, and a detached copy also sets bit 5 in dnDetachedState[3] so the
			// change is applied on reattach.
			if (dnFlags != 0 && dnStateManager != null)
			{
				dnStateManager.setStringField(this, 5 + dnInheritedFieldCount, dnGetname(), val);
			}
			else
			{
				dnSetname(val);
				if (dnIsDetached())
				{
					((BitSet) dnDetachedState[3]).set(5 + dnInheritedFieldCount);
				}
			}
		}
	
	
	
	@NotPersistent
	private String m_description;

	/**
	 * Optional free-text description of the event.
	 */
	@Persistent
	@Column(sqlType="LONGVARCHAR")
	public String getDescription()
	{
		// Description is relative field 0, the first entry of the alphabetical dnFieldNames table.
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 0 + dnInheritedFieldCount))
		{
			return dnStateManager.getStringField(this, 0 + dnInheritedFieldCount, dnGetdescription());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(0 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException("You have just attempted to access property \"description\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetdescription();
	}
	public void setDescription(String val)
	{
		if (dnFlags != 0 && dnStateManager != null)
		{
			dnStateManager.setStringField(this, 0 + dnInheritedFieldCount, dnGetdescription(), val);
		}
		else
		{
			dnSetdescription(val);
			if (dnIsDetached())
			{
				((BitSet) dnDetachedState[3]).set(0 + dnInheritedFieldCount);
			}
		}
	}


	@NotPersistent
	private Date m_startTime;	
		
		
	@NotPersistent
	private Date m_endTime;
	
	@NotPersistent
	private UserAccount m_ownerAccount;
	
		@Persistent(dependent="false")
		public UserAccount getOwnerAccount()
		{
			// Unlike the other getters, this one does not test dnFlags, so an unloaded owner is
			// fetched whenever a state manager is present.
			if (dnStateManager != null && !dnStateManager.isLoaded(this, 6 + dnInheritedFieldCount))
			{
				return (UserAccount) dnStateManager.getObjectField(this, 6 + dnInheritedFieldCount, dnGetownerAccount());
			}
			// A detached copy may also read the owner when it was set after detaching, because
			// that sets its bit in dnDetachedState[3].
			if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(6 + dnInheritedFieldCount)
					&& !((BitSet) dnDetachedState[3]).get(6 + dnInheritedFieldCount))
			{
				throw new JDODetachedFieldAccessException("You have just attempted to access property \"ownerAccount\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
			}
			return dnGetownerAccount();
		}
		public void setOwnerAccount(UserAccount val)
		{
			// Chooses its path by state manager alone, and marks the field dirty after either path
			// whenever the object is detached.
			if (dnStateManager == null)
			{
				dnSetownerAccount(val);
			}
			else
			{
				dnStateManager.setObjectField(this, 6 + dnInheritedFieldCount, dnGetownerAccount(), val);
			}
			if (dnIsDetached())
			{
				((BitSet) dnDetachedState[3]).set(6 + dnInheritedFieldCount);
			}
		}
	
	@NotPersistent
	private int m_durationMinutes;
	
	@Persistent
	public int getDurationMinutes()
	{
		// Relative field 1, a primitive int, so an unset duration reads as 0 rather than null.
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 1 + dnInheritedFieldCount))
		{
			return dnStateManager.getIntField(this, 1 + dnInheritedFieldCount, dnGetdurationMinutes());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(1 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException("You have just attempted to access property \"durationMinutes\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetdurationMinutes();
	}
	public void setDurationMinutes(int val)
	{
		if (dnFlags != 0 && dnStateManager != null)
		{
			dnStateManager.setIntField(this, 1 + dnInheritedFieldCount, dnGetdurationMinutes(), val);
		}
		else
		{
			dnSetdurationMinutes(val);
			if (dnIsDetached())
			{
				((BitSet) dnDetachedState[3]).set(1 + dnInheritedFieldCount);
			}
		}
	}
	
	
	
	
	@NotPersistent
	private String m_zimbraId;
	
	@Persistent
	public String getZimbraId()
	{
		// Relative field 10; as with the other String properties, null comes back as an empty
		// string.
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 10 + dnInheritedFieldCount))
		{
			return dnStateManager.getStringField(this, 10 + dnInheritedFieldCount, dnGetzimbraId());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(10 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException("You have just attempted to access property \"zimbraId\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetzimbraId();
	}
	public void setZimbraId(String val)
	{
		if (dnFlags != 0 && dnStateManager != null)
		{
			dnStateManager.setStringField(this, 10 + dnInheritedFieldCount, dnGetzimbraId(), val);
		}
		else
		{
			dnSetzimbraId(val);
			if (dnIsDetached())
			{
				((BitSet) dnDetachedState[3]).set(10 + dnInheritedFieldCount);
			}
		}
	}
	
	
	
	@NotPersistent
	private Boolean m_isAllDay; 
	
	@Persistent
	public Boolean getIsAllDay()
	{
		// Relative field 3; a Boolean, so null is returned as is when the value was never set.
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 3 + dnInheritedFieldCount))
		{
			return (Boolean) dnStateManager.getObjectField(this, 3 + dnInheritedFieldCount, dnGetisAllDay());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(3 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException("You have just attempted to access property \"isAllDay\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetisAllDay();
	}
	public void setIsAllDay(Boolean val)
	{
		if (dnFlags != 0 && dnStateManager != null)
		{
			dnStateManager.setObjectField(this, 3 + dnInheritedFieldCount, dnGetisAllDay(), val);
		}
		else
		{
			dnSetisAllDay(val);
			if (dnIsDetached())
			{
				((BitSet) dnDetachedState[3]).set(3 + dnInheritedFieldCount);
			}
		}
	}
	
	@NotPersistent
	private String m_locationGeometry; 
		
	@Persistent
	@Column(sqlType="LONGVARCHAR")
	public String getLocationGeometry()
	{
		// Relative field 4; the column is LONGVARCHAR, so geometry text is not limited to a short
		// VARCHAR length.
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 4 + dnInheritedFieldCount))
		{
			return dnStateManager.getStringField(this, 4 + dnInheritedFieldCount, dnGetlocationGeometry());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(4 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException("You have just attempted to access property \"locationGeometry\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetlocationGeometry();
	}
	public void setLocationGeometry(String val)
	{
		if (dnFlags != 0 && dnStateManager != null)
		{
			dnStateManager.setStringField(this, 4 + dnInheritedFieldCount, dnGetlocationGeometry(), val);
		}
		else
		{
			dnSetlocationGeometry(val);
			if (dnIsDetached())
			{
				((BitSet) dnDetachedState[3]).set(4 + dnInheritedFieldCount);
			}
		}
	}
	
	@NotPersistent
	private Set<EventToUser> m_userAssociations;
	
		/**
		 * mappedBy="event" means each EventToUser's event field owns the relation;
		 * dependentElement deletes an association together with the event or when it is removed
		 * from the set, and defaultFetchGroup loads the set with the event.
		 */
		@Persistent(mappedBy="event", dependentElement="true", 
				defaultFetchGroup="true")
		public Set<EventToUser> getUserAssociations()
		{
			if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 9 + dnInheritedFieldCount))
			{
				return (Set) dnStateManager.getObjectField(this, 9 + dnInheritedFieldCount, dnGetuserAssociations());
			}
			if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(9 + dnInheritedFieldCount))
			{
				throw new JDODetachedFieldAccessException("You have just attempted to access property \"userAssociations\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
			}
			return dnGetuserAssociations();
		}
		/**
		 * Replaces the whole association set; when the object is not managed,
		 * dnSetuserAssociations stores a copy, so later edits to the caller's set do not reach
		 * this event.
		 */
		protected void setUserAssociations(Set<EventToUser> val)
		{
			if (dnFlags != 0 && dnStateManager != null)
			{
				dnStateManager.setObjectField(this, 9 + dnInheritedFieldCount, dnGetuserAssociations(), val);
			}
			else
			{
				dnSetuserAssociations(val);
				if (dnIsDetached())
				{
					((BitSet) dnDetachedState[3]).set(9 + dnInheritedFieldCount);
				}
			}
		}
		
	
	/**
	 * Returns a flat set of attendees, optionally filtered by participation type and invitation state.
	 */
	public Set<UserAccount> getAllAttendeesFlat(ParticipationType participationType,
			String invitationState)
	{
		// HashSet result, so several associations whose accounts are equal give a single entry.
		Set<UserAccount> result = new HashSet<UserAccount>();
		for (EventToUser mapping : getUserAssociations())
		{
			// A null invitationState disables this filter; otherwise it must equal the
			// association's state string exactly.
			if (invitationState != null)
			{
				if (!invitationState.equals(mapping.getState()))
				{
					continue;
				}
			}
			if (participationType != null)
			{
				// Compares the enum's value string with the stored type, so both filters apply
				// together: an association must pass both to be added.
				if (!participationType.value.equals(mapping.getType()))
				{
					continue;
				}
			}
			result.add(mapping.getUserAccount());
		}
		return result;
	}
		
		/**
		 * Returns an overarching set with all attendees, grouped by participation type value and state. 
		 */
		public Map<String, Map<String, Set<UserAccount>>> getAllAttendees()
		{
			// Builds a two-level index type -> state -> accounts; for example, associations (u1,
			// T, S1), (u2, T, S2) and (u3, T, S1) give {T: {S1: {u1, u3}, S2: {u2}}}.
			Map<String, Map<String, Set<UserAccount>>> result = new HashMap<>();
			for (EventToUser mapping : getUserAssociations())
			{
				// Inner maps and sets are created on first use, so no key ever maps to an empty
				// collection.
				Map<String, Set<UserAccount>> perType = result.get(mapping.getType());
				if (perType == null)
				{
					perType = new HashMap<String, Set<UserAccount>>(); 
					result.put(mapping.getType(), perType);
				}
				
				Set<UserAccount> perTypeAndState = perType.get(mapping.getState());
				
				if (perTypeAndState == null)
				{
					perTypeAndState = new HashSet<>();
					perType.put(mapping.getState(), perTypeAndState);
				}
				
				perTypeAndState.add(mapping.getUserAccount());
				
			}
			
			return result;
		}
	
	
	
	public Map<String, Set<UserAccount>> getAttendees(String invitationType)
	{
		// A null or empty type is rejected before any lookup.
		VNC.AssertNotNullOrEmpty(invitationType, "invitationType");
		// Rebuilds the full index on each call and keeps one branch, so the returned map is
		// detached from the stored associations.
		Map<String, Set<UserAccount>> result = getAllAttendees().get(invitationType); 
		if (result == null)
		{
			// An unknown type gives a new empty map instead of null, so callers can iterate
			// without a null check.
			result = new HashMap<>();
		}
		return result;
	}
	
	public Set<UserAccount> getAllAttendeesFlat()
	{
		// Both filters null, so every associated account is returned.
		return getAllAttendeesFlat(null, null);
	}
	
	public Set<UserAccount> getAttendeesFlatByInvitationType(ParticipationType participationType)
	{
		// Unlike the two-argument form, a null type is rejected here rather than read as "no
		// filter".
		VNC.AssertNotNull(participationType, "participationType");
		return getAllAttendeesFlat(participationType, null);
	}
	
	
	
	
	public Event(UserAccount owner, String type, String name, Date startTime, Date endTime)
	{
		// this(...) has to come first, so the fields are set before the checks below run; a
		// failing check still leaves the caller without an object.
		this(owner,type, name, startTime, endTime, null, null, 0, null);
		
		VNC.AssertNotNull(owner, "event owner");
		VNC.AssertNotNullOrEmpty(name, "event name");
		VNC.AssertNotNullOrEmpty(type, "event type");		
		VNC.AssertNotNull(startTime, "event start time");
		VNC.AssertNotNull(endTime, "event end time");
	}
	
	
	public static Event createZimbraEventGeoCache(String zimbraId, String locationGeometry)
	{
		// The geo-cache form needs only the external id and geometry; owner, name and times stay
		// null and duration 0.
		VNC.AssertNotNullOrEmpty(zimbraId, "zimbraId");
		VNC.AssertNotNullOrEmpty(locationGeometry, "googleGeometry");
		
		// Uses the private constructor, so the public constructor's owner, name and time checks do
		// not apply here.
		Event result = new Event (null, Types.ZIMBRA_EVENT_GEO_CACHE,
				null, null, null, 
				zimbraId,
				null,
				0, locationGeometry);
		
		return result;
	}
	

	
	public static Event fromEventData(EventData data, DirectoryData dataContext)
	{
		// Starts from the private no-argument constructor, so every field comes from the
		// EventData.
		Event result = new Event();
		result.updateFrom(data, dataContext);
		// Runs after updateFrom, so it overwrites the eventType copied from the data; the result
		// is always ZIMBRA_DEFAULT_EVENT.
		result.setType(Types.ZIMBRA_DEFAULT_EVENT);
		
		return result;
	}
	
	/**
	 * Should only be used by the persistence framework or fromEventData().
	 */
	private Event()
	{
		
	}
	
	/**
	 * On a new object there is no state manager yet, so each setter below writes its m_ field
	 * directly.
	 */
	private Event(UserAccount owner, String type, String name, Date startTime, Date endTime,
			String zimbraId,
			String description, int durationMinutes, String locationGeometry)
	{
		setOwnerAccount(owner);
		setType(type);
		setName(name);
		setStartTime(startTime);
		setEndTime(endTime);
		
		setDurationMinutes(durationMinutes);
		setDescription(description);
		setZimbraId(zimbraId);
		
		setLocationGeometry(locationGeometry);
		
	}
	
	
	public void updateFrom(EventData eventData, DirectoryData dataContext)
	{
		VNC.AssertNotNull(eventData, "eventData");

		// The scalar fields are overwritten first, in this order; if the organizer lookup below
		// throws, they keep their new values.
		setIsAllDay(eventData.isAllDay);
		setDurationMinutes(eventData.durationMinutes);
		setDescription(eventData.description);
		setEndTime(eventData.endTime);
		setStartTime(eventData.startTime);
		setType(eventData.eventType);
		setZimbraId(eventData.zimbraId);
		setName(eventData.name);
		
		
		// The organizer is looked up by user name; a missing account aborts the update with
		// InvalidArgumentException.
		UserAccount ownerAccount = dataContext.UserAccounts().getByUserName(eventData.organizer);
		if (ownerAccount == null)
		{
			throw new InvalidArgumentException("Event organizer account '" + eventData.organizer + "' not found");			
		}
		setOwnerAccount(ownerAccount);
		
		// A new set is built and installed at the end, so attendees from earlier data that are not
		// named again are dropped.
		Set<EventToUser> userAssociations = new HashSet<>();
		// Optional attendees first, then mandatory; user names with no account in the directory
		// are skipped without error.
		for (String optionalAttendee : eventData.optionalAttendees)
		{
			UserAccount attendee = dataContext.UserAccounts().getByUserName(optionalAttendee);
			if (attendee != null)
			{
				ParticipationStatus state;
				// An attendee with no entry in participationStates gets NEEDS_ACTION; for example,
				// optional "a" with no state becomes (a, OPTIONAL, NEEDS_ACTION).
				if (eventData.participationStates.containsKey(optionalAttendee))
				{
					state = eventData.participationStates.get(optionalAttendee);
				}
				else
				{
					state = ParticipationStatus.NEEDS_ACTION;
				}
				
				EventToUser nextMapping =
						new EventToUser(this, attendee, ParticipationType.OPTIONAL, state);
				userAssociations.add(nextMapping);
			}
			
			
		}
		
		// A user named in both lists gets one OPTIONAL and one REQUIRED association, unless
		// EventToUser equality merges them in the set.
		for (String mandatoryAttendee : eventData.mandatoryAttendees)
		{
			UserAccount attendee = dataContext.UserAccounts().getByUserName(mandatoryAttendee);
			if (attendee != null)
			{
				ParticipationStatus state;
				if (eventData.participationStates.containsKey(mandatoryAttendee))
				{
					state = eventData.participationStates.get(mandatoryAttendee);
				}
				else
				{
					state = ParticipationStatus.NEEDS_ACTION;
				}				
				
				EventToUser nextMapping =
						new EventToUser(this, attendee, ParticipationType.REQUIRED, state);
				userAssociations.add(nextMapping);
			}
		}
		
		// Goes through the setter so a managed event reports the new relation to the state
		// manager.
		setUserAssociations(userAssociations);
	}


	
	// ----- FIELD ACCESS STUFF ------------------------------------------------------
	
	@Persistent
	public String getType()
	{
		// Relative field 8; dnGettype maps null to an empty string.
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 8 + dnInheritedFieldCount))
		{
			return dnStateManager.getStringField(this, 8 + dnInheritedFieldCount, dnGettype());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(8 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException("You have just attempted to access property \"type\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGettype();
	}
	public void setType(String val)
	{
		if (dnFlags != 0 && dnStateManager != null)
		{
			dnStateManager.setStringField(this, 8 + dnInheritedFieldCount, dnGettype(), val);
		}
		else
		{
			dnSettype(val);
			if (dnIsDetached())
			{
				((BitSet) dnDetachedState[3]).set(8 + dnInheritedFieldCount);
			}
		}
	}

	/**
	 * Relative field 7, stored as a SQL TIMESTAMP column.
	 */
	@Persistent
	@Column(sqlType="TIMESTAMP")
	public Date getStartTime()
	{
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 7 + dnInheritedFieldCount))
		{
			return (Date) dnStateManager.getObjectField(this, 7 + dnInheritedFieldCount, dnGetstartTime());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(7 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException("You have just attempted to access property \"startTime\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetstartTime();
	}
	/**
	 * Protected, so outside code changes times through the constructors or updateFrom.
	 */
	protected void setStartTime(Date val)
	{
		if (dnFlags != 0 && dnStateManager != null)
		{
			dnStateManager.setObjectField(this, 7 + dnInheritedFieldCount, dnGetstartTime(), val);
		}
		else
		{
			dnSetstartTime(val);
			if (dnIsDetached())
			{
				((BitSet) dnDetachedState[3]).set(7 + dnInheritedFieldCount);
			}
		}
	}
	
	@Persistent
	@Column(sqlType="TIMESTAMP")
	public Date getEndTime()
	{
		// Relative field 2; the end time is stored apart from durationMinutes, and nothing here
		// keeps the two in step.
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 2 + dnInheritedFieldCount))
		{
			return (Date) dnStateManager.getObjectField(this, 2 + dnInheritedFieldCount, dnGetendTime());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(2 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException("You have just attempted to access property \"endTime\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetendTime();
	}
	protected void setEndTime(Date val)
	{
		if (dnFlags != 0 && dnStateManager != null)
		{
			dnStateManager.setObjectField(this, 2 + dnInheritedFieldCount, dnGetendTime(), val);
		}
		else
		{
			dnSetendTime(val);
			if (dnIsDetached())
			{
				((BitSet) dnDetachedState[3]).set(2 + dnInheritedFieldCount);
			}
		}
	}
	
	
	
	public String dnGettype()
	{
		// defaultString turns null into an empty string, and every read path of type, including
		// dnProvideField, goes through here.
		return StringUtils.defaultString(m_type);
	}
	
	public void dnSettype(String type) { m_type = type;	}
	
	
	
	public Date dnGetstartTime() { return m_startTime; }
	public void dnSetstartTime(Date startTime) { m_startTime = startTime; }
	
	public Date dnGetendTime() { return m_endTime; }
	public void dnSetendTime(Date endTime) { m_endTime = endTime; }
	
	public String dnGetname()
	{
		return StringUtils.defaultString(m_name);
	}
	public void dnSetname(String name)
	{
		m_name = name;
	}
	
	public UserAccount dnGetownerAccount()
	{
		return m_ownerAccount;
	}
	public void dnSetownerAccount(UserAccount ownerAccount)
	{
		m_ownerAccount = ownerAccount;
	}
	
	public int dnGetdurationMinutes()
	{
		return m_durationMinutes;
	}
	public void dnSetdurationMinutes(int durationMinutes)
	{
		m_durationMinutes = durationMinutes;
	}
	
	public String dnGetzimbraId()
	{
		return StringUtils.defaultString(m_zimbraId);
		 
	}
	public void dnSetzimbraId(String zimbraId)
	{
		m_zimbraId = zimbraId;		
	}
	

	public String dnGetdescription()
	{
		return StringUtils.defaultString(m_description);
	}
	public void dnSetdescription(String description)
	{
		m_description = description;
	}
	
	public Boolean dnGetisAllDay()
	{
		return m_isAllDay;
	}
	public void dnSetisAllDay(Boolean isAllDay)
	{
		m_isAllDay = isAllDay;
	}

	public String dnGetlocationGeometry()
	{
		return StringUtils.defaultString(m_locationGeometry);
	}
	public void dnSetlocationGeometry(String locationGeometry)
	{
		m_locationGeometry = locationGeometry;
	}
	
	/**
	 * Creates an empty set on first read, so iterating associations on a new event never meets a
	 * null.
	 */
	public Set dnGetuserAssociations()
	{
		if (m_userAssociations == null)
			m_userAssociations = new HashSet<EventToUser>();
		return m_userAssociations;
	}
	
	@SuppressWarnings("all")
	public void dnSetuserAssociations(Set values)
	{
		if (values == null)
		{
			m_userAssociations = null;
		} else
		{
			// Stores a fresh HashSet copy of the given values; null clears the field, and the next
			// dnGetuserAssociations replaces it with an empty set.
			m_userAssociations = (Set<EventToUser>)(new HashSet<EventToUser>(values));
		}
	}
	
	@Override
	public void dnMakeDirty(String fieldName)
	{
		
		// A managed object lets the state manager record the dirty field first.
		if (dnStateManager != null)
		{
			dnStateManager.makeDirty(this, fieldName);
		}
		
		// For a detached copy, the name is reduced to its part after the last dot, so
		// "biz.evvimex.middleware.core.model.Event.name" becomes "name".
		if (dnIsDetached() && fieldName != null)
		{
			String fldName = null;
			int index = -1;
			if (fieldName.indexOf('.') >= 0)
			{
				index = fieldName.lastIndexOf('.');
				fldName = fieldName.substring(index + 1);
			}
			else
			{
				fldName = fieldName;
			}
			// The position in dnFieldNames is the relative field number, so the detached bitsets
			// are indexed with the inherited count added.
			for (int i = 0; i < dnFieldNames.length; i++)
			{
				if (dnFieldNames[i].equals(fldName))
				{
					// Only a field that was loaded at detach time may be marked dirty; any other
					// field throws.
					if (((BitSet) dnDetachedState[2]).get(i + dnInheritedFieldCount))
					{
						((BitSet) dnDetachedState[3]).set(i + dnInheritedFieldCount);
					}
					else
					{
						throw new JDODetachedFieldAccessException(
								"You have just attempted to access a field/property that hasn't"
								+ " been detached. Please detach it first before performing this"
								+ " operation");
					}
					// A field found here is handled entirely in this class, so the superclass is
					// not asked.
					return;
				}
			}

		}
		// Reached when the object is not detached or the name is not one of this class's fields,
		// leaving inherited fields to AutoIntIdObject.
		super.dnMakeDirty(fieldName);
	
		
	}
	
	
	/**
	 * One entry per field in dnFieldNames order; the same order is used by the types table and by
	 * every switch below.
	 */
	private static final byte dnFieldFlags[];
	private static final Class dnPersistableSuperclass;
	private static final Class dnFieldTypes[];
	/**
	 * Initialized at its declaration, which runs before the static block below, so dnFieldNames is
	 * ready when registerClass reads it.
	 */
	private static final String dnFieldNames[] = __dnFieldNamesInit();
	private static final int dnInheritedFieldCount;

	static 
	{
		dnFieldTypes = __dnFieldTypesInit();
		dnFieldFlags = __dnFieldFlagsInit();
		// The superclass count must be known before any getter runs, since every absolute field
		// number is built from it.
		dnInheritedFieldCount = __dnGetInheritedFieldCount();
		dnPersistableSuperclass = __dnPersistableSuperclassInit();
		// Registers the metadata tables and a prototype instance, made with the private
		// constructor, that DataNucleus uses to create new objects.
		EnhancementHelper.registerClass(___dn$loadClass("biz.evvimex.middleware.core.model.Event"),
				dnFieldNames, dnFieldTypes, dnFieldFlags,
				dnPersistableSuperclass, new Event());
	}
	
	
	@Override
	public boolean dnIsDetached()
	{
		
		// Detached means no state manager and a non-null detached-state array; a new transient
		// object has neither.
		if ((dnStateManager == null) && (dnDetachedState != null)) {
			return true;
		}
		
		return false;
	}

	@Override
	public Persistable dnNewInstance(StateManager sm)
	{
		Event result = new Event();
		// dnFlags = 1 makes the getters take the lazy-load branch for fields the state manager has
		// not yet loaded.
		result.dnFlags = 1;
		result.dnStateManager = sm;
	    return result;
	}

	@Override
	public Persistable dnNewInstance(StateManager sm, Object obj)
	{
		Event result = new Event();
		result.dnFlags = 1;
		result.dnStateManager = sm;
	    // Same as above, but also fills the key fields from the given object id.
	    result.dnCopyKeyFieldsFromObjectId(obj);
	    return result;
	}


	@Override
	public void dnReplaceField(int index)
	{
		if (dnStateManager == null) {
			throw new IllegalStateException("state manager is null");
		}
		// Subtracting the inherited count maps the absolute field number to 0..10; smaller or
		// larger numbers fall to the superclass.
		switch (index - dnInheritedFieldCount)
		{
			case 0:
				// The state manager supplies each value and it is stored through the dnSet method,
				// so userAssociations is kept as a copy.
				dnSetdescription(dnStateManager.replacingStringField(this, index));
				break;
			case 1:
				dnSetdurationMinutes(dnStateManager.replacingIntField(this, index));
				break;
			case 2:
				dnSetendTime((Date)dnStateManager.replacingObjectField(this, index));
				break;
			case 3:
				dnSetisAllDay((java.lang.Boolean)dnStateManager.replacingObjectField(this, index));
				break;
			case 4:
				dnSetlocationGeometry(dnStateManager.replacingStringField(this, index));
				break;
			case 5:
				dnSetname(dnStateManager.replacingStringField(this, index));
				break;
			case 6:
				dnSetownerAccount((UserAccount)dnStateManager.replacingObjectField(this, index));
				break;
			case 7:
				dnSetstartTime((Date)dnStateManager.replacingObjectField(this, index));
				break;
			case 8:
				dnSettype(dnStateManager.replacingStringField(this, index));
				break;
			case 9:
				dnSetuserAssociations((Set)dnStateManager.replacingObjectField(this, index));
				break;
			case 10:
				dnSetzimbraId(dnStateManager.replacingStringField(this, index));
				break;
			default:
				super.dnReplaceField(index);
				break;
		}
	}

	
	@Override
	public void dnProvideField(int index)
	{
		if (dnStateManager == null) {
			throw new IllegalStateException("state manager is null");
		}
		switch (index - dnInheritedFieldCount)
		{
			case 0:
				// Values go out through the dnGet methods, so a null String field is provided as
				// an empty string and a null association set as an empty set.
				dnStateManager.providedStringField(this, index, dnGetdescription());
				break;
			case 1:
				dnStateManager.providedIntField(this, index, dnGetdurationMinutes());
				break;
			case 2:
				dnStateManager.providedObjectField(this, index, dnGetendTime());
				break;
			case 3:
				dnStateManager.providedObjectField(this, index, dnGetisAllDay());
				break;
			case 4:
				dnStateManager.providedStringField(this, index, dnGetlocationGeometry());
				break;
			case 5:
				dnStateManager.providedStringField(this, index, dnGetname());
				break;
			case 6:
				dnStateManager.providedObjectField(this, index, dnGetownerAccount());
				break;
			case 7:
				dnStateManager.providedObjectField(this, index, dnGetstartTime());
				break;
			case 8:
				dnStateManager.providedStringField(this, index, dnGettype());
				break;
			case 9:
				dnStateManager.providedObjectField(this, index, dnGetuserAssociations());
				break;
			case 10:
				dnStateManager.providedStringField(this, index, dnGetzimbraId());
				break;
			default:
				super.dnProvideField(index);
				break;
		}
	}

	/**
	 * Copies one field from another Event by the same relative numbering; numbers outside 0..10 go
	 * to the superclass.
	 */
	protected final void dnCopyField(Event obj, int index)
	{
		switch (index - dnInheritedFieldCount)
		{
			case 0:
				dnSetdescription(obj.dnGetdescription());
				break;
			case 1:
				dnSetdurationMinutes(obj.dnGetdurationMinutes());
				break;
			case 2:
				dnSetendTime(obj.dnGetendTime());
				break;
			case 3:
				dnSetisAllDay(obj.dnGetisAllDay());
				break;
			case 4:
				dnSetlocationGeometry(obj.dnGetlocationGeometry());
				break;
			case 5:
				dnSetname(obj.dnGetname());
				break;
			case 6:
				dnSetownerAccount(obj.dnGetownerAccount());
				break;
			case 7:
				dnSetstartTime(obj.dnGetstartTime());
				break;
			case 8:
				dnSettype(obj.dnGettype());
				break;
			case 9:
				dnSetuserAssociations(obj.dnGetuserAssociations());
				break;
			case 10:
				dnSetzimbraId(obj.dnGetzimbraId());
				break;
			default:
				super.dnCopyField(obj, index);
				break;
		}
	}

	@Override
	public void dnCopyFields(Object obj, int indices[])
	{
		if (dnStateManager == null) {
			throw new IllegalStateException("state manager is null");
		}
		if (indices == null) {
			throw new IllegalStateException("fieldNumbers is null");
		}
		// Copying requires both objects to be Events under the same state manager; each mismatch
		// throws before any field is copied.
		if (!(obj instanceof Event)) {
			throw new IllegalArgumentException("object is not an object of type biz.evvimex.middleware.core.model.Event");
		}
		Event other = (Event)obj;
		if (dnStateManager != other.dnStateManager) {
			throw new IllegalArgumentException("state managers do not match");
		}
		// Walks the indices from last to first; an empty array copies nothing.
		int i = indices.length - 1;
		if (i >= 0) {
			do {
				dnCopyField(other, indices[i]);
			} while (--i >= 0);
		}
	}

	/**
	 * Field names in alphabetical order; position here is the relative field number used in every
	 * switch, so adding a field means renumbering all of them.
	 */
	private static final String[] __dnFieldNamesInit()
	{
		return (new String[] {
			"description",
			"durationMinutes",
			"endTime",
			"isAllDay",
			"locationGeometry",
			"name",
			"ownerAccount",
			"startTime",
			"type",
			"userAssociations",
			"zimbraId"
		});
	}

	/**
	 * Types in the same order as the names; durationMinutes uses Integer.TYPE because it is a
	 * primitive int.
	 */
	private static final Class[] __dnFieldTypesInit()
	{
		return (new Class[] {
			___dn$loadClass("java.lang.String"),
			Integer.TYPE,
			___dn$loadClass("java.util.Date"),
			___dn$loadClass("java.lang.Boolean"),
			___dn$loadClass("java.lang.String"),
			___dn$loadClass("java.lang.String"),
			___dn$loadClass("biz.evvimex.middleware.core.model.UserAccount"),
			___dn$loadClass("java.util.Date"),
			___dn$loadClass("java.lang.String"),
			___dn$loadClass("java.util.Set"),
			___dn$loadClass("java.lang.String")
		});
	}

	private static final byte[] __dnFieldFlagsInit()
	{
		return (new byte[] {
			21,
			21,
			21,
			21,
			21,
			21,
			10,
			21,
			21,
			5,
			21
		});
	}

	/**
	 * The number of fields managed by AutoIntIdObject, used as the offset for this class's fields.
	 */
	protected static int __dnGetInheritedFieldCount()
	{
		return AutoIntIdObject.dnGetManagedFieldCount();
	}

	/**
	 * This class's 11 fields added to the superclass count; for example, if AutoIntIdObject
	 * manages 1 field, Event manages 12 and zimbraId is absolute field 11.
	 */
	protected static int dnGetManagedFieldCount()
	{
		return 11 + AutoIntIdObject.dnGetManagedFieldCount();
	}
	
	private static Class __dnPersistableSuperclassInit()
	{
		return ___dn$loadClass("biz.evvimex.middleware.core.model.AutoIntIdObject");
	}
	
	public static Class ___dn$loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		} 
		catch (ClassNotFoundException e)
		{
			// A missing class becomes NoClassDefFoundError, so a failure while loading the tables
			// stops the class from initializing.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	
	private Object dnSuperClone() throws CloneNotSupportedException {
		Event o = (Event) super.clone();
		// the clone starts without persistence state
		o.dnFlags = 0;
		// With no state manager and dnFlags 0, getters and setters on the clone read and write its
		// own m_ fields directly.
		o.dnStateManager = null;
		return o;
	}
}
