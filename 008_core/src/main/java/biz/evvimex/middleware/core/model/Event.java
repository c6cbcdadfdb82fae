/*
 * Defines a calendar event that is stored through JDO and DataNucleus, along with the rows that
 * link it to attendee accounts. Events come from three places: the public constructor, an
 * event-data record plus directory lookups, or a small geo-cache record keyed by an external id.
 * Every mapped property has a getter that checks the persistence state before reading the private
 * field. Its setter either passes the change to the attached state manager or stores it directly,
 * marking it dirty when the object is detached. The static tables list the eleven fields in
 * alphabetical order, and that order fixes each field's index for every per-index method at the
 * end.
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
 * detachable = "true" lets an instance leave its persistence manager while keeping
 * dnDetachedState, whose bit sets the getters and setters below consult.
 */
@PersistenceCapable(detachable = "true")
public class Event extends AutoIntIdObject implements Detachable, Persistable
{
    /**
     * These strings go into the type property; fromEventData always overwrites whatever type the
     * data carried with ZIMBRA_DEFAULT_EVENT.
     */
    static public class Types
    {
        static public final String ZIMBRA_DEFAULT_EVENT = "zimbra_default";
        static public final String ZIMBRA_EVENT_GEO_CACHE = "zimbra_geo";
        static public final String VNCTALK_CONFERENCE = "vnctalk_conference";
    }

    // Persistence is property based: the mapping annotations sit on the getters.
    @NotPersistent
    private String m_type;

    /**
     * Read through dnGetname, which turns null into "", so the direct read path never returns a
     * null name.
     */
    @NotPersistent
    private String m_name;

    @NotPersistent
    private String m_description;

    @NotPersistent
    private Date m_startTime;

    @NotPersistent
    private Date m_endTime;

    @NotPersistent
    private UserAccount m_ownerAccount;

    /**
     * Primitive, so it is 0 until set; the public constructor and createZimbraEventGeoCache both
     * pass 0 through the private constructor.
     */
    @NotPersistent
    private int m_durationMinutes;

    @NotPersistent
    private String m_zimbraId;

    /**
     * Boxed, so null is a legal value and is stored as given; only updateFrom sets it.
     */
    @NotPersistent
    private Boolean m_isAllDay;

    @NotPersistent
    private String m_locationGeometry;

    /**
     * Created lazily by dnGetuserAssociations when null, so callers iterating over it on a new
     * event see an empty set instead of a NullPointerException.
     */
    @NotPersistent
    private Set<EventToUser> m_userAssociations;

    /**
     * @return Attendees that have ParticipationType
     * participationType (or all if null) and ParticipationStatus
     * participationState (or all if null).
     */
    public Set<UserAccount> getAllAttendeesFlat(ParticipationType participationType, String participationState)
    {
        // Collects into a HashSet, so an account linked by several rows appears once, by
        // UserAccount equality.
        Set<UserAccount> result = new HashSet<UserAccount>();

        for(EventToUser eventToUser : getUserAssociations())
        {
            // A null filter lets every row through. A non-null one is matched with String.equals
            // against the row's state, so the comparison is exact and case-sensitive.
            if (participationState != null && !participationState.equals(eventToUser.getState()))
                continue;
            // The enum's value string is compared with the row's stored type string. For example,
            // getAttendeesFlatByInvitationType(REQUIRED) passes a null state, so REQUIRED rows
            // with any status are kept.
            if (participationType != null && !participationType.value.equals(eventToUser.getType()))
                continue;
            result.add(eventToUser.getUserAccount());
        }

        return result;
    }

    /**
     * @return Map[ParticipationType:Map[participationStatus:Set[UserAccount]]]
     */
    public Map<String, Map<String, Set<UserAccount>>> getAllAttendees()
    {
        // Built in one pass, so only type/status pairs that actually occur get entries and no
        // inner set is ever empty.
        Map<String, Map<String, Set<UserAccount>>> result = new HashMap<String, Map<String, Set<UserAccount>>>();

        for(EventToUser eventToUser : getUserAssociations())
        {
            // Type and state strings are used as keys as they are; a null type or state becomes a
            // HashMap null key, not an error.
            Map<String, Set<UserAccount>> participationStateToAccount = result.get(eventToUser.getType());

            if(participationStateToAccount == null)
            {
                participationStateToAccount = new HashMap<String, Set<UserAccount>>();
                result.put(eventToUser.getType(), participationStateToAccount);
            }

            Set<UserAccount> accountSet = participationStateToAccount.get(eventToUser.getState());

            if(accountSet == null)
            {
                accountSet = new HashSet<UserAccount>();
                participationStateToAccount.put(eventToUser.getState(), accountSet);
            }

            // Example: rows (REQUIRED, s1, a), (REQUIRED, s2, b) and (OPTIONAL, s1, c) give
            // {REQUIRED:{s1:{a}, s2:{b}}, OPTIONAL:{s1:{c}}}.
            accountSet.add(eventToUser.getUserAccount());
        }

        return result;
    }

    /**
     * @param invitationType
     * ParticipationType.
     * @return Map[participationStatus:Set[UserAccount]]
     */
    public Map<String, Set<UserAccount>> getAttendees(String invitationType)
    {
        // The type string is checked before the full attendee map is built.
        VNC.AssertNotNullOrEmpty(invitationType, "invitationType");

        // Builds the whole nested map and keeps only one branch, so the cost is a full pass over
        // the associations on every call.
        Map<String, Set<UserAccount>> result = getAllAttendees().get(invitationType);

        if(result == null)
        {
            // An unknown type gives a new empty map rather than null. Either way, the map belongs
            // to this call, and changing it does not touch the event.
            result = new HashMap<String, Set<UserAccount>>();
        }

        return result;
    }

    /**
     * Applies no filter: every associated account, once each.
     */
    public Set<UserAccount> getAllAttendeesFlat()
    {
        return getAllAttendeesFlat(null, null);
    }

    /**
     * @return Attendees that have ParticipationType
     * participationType
     */
    public Set<UserAccount> getAttendeesFlatByInvitationType(ParticipationType participationType)
    {
        // Unlike the two-argument form, null is not accepted here; use getAllAttendeesFlat() for
        // all types.
        VNC.AssertNotNull(participationType, "participationType");

        return getAllAttendeesFlat(participationType, null);
    }

    /**
     * Delegates first, so every setter has already run before the checks; description, zimbraId
     * and geometry stay null and duration stays 0. If a check fails, the half-built object never
     * reaches the caller.
     */
    public Event(UserAccount account, String type, String name, Date startTime, Date endTime)
    {
        this(account, type, name, startTime, endTime, null, null, 0, null);

        VNC.AssertNotNull(account, "event owner");
        VNC.AssertNotNullOrEmpty(name, "event name");
        VNC.AssertNotNullOrEmpty(type, "event type");
        VNC.AssertNotNull(startTime, "event start time");
        VNC.AssertNotNull(endTime, "event end time");
    }

    /**
     * Builds a record with no owner, name or times, holding only the id, the type constant and the
     * geometry text. Its name still reads back as "" because dnGetname maps null.
     */
    public static Event createZimbraEventGeoCache(String zimbraId, String googleGeometry)
    {
        VNC.AssertNotNullOrEmpty(zimbraId, "zimbraId");
        VNC.AssertNotNullOrEmpty(googleGeometry, "googleGeometry");

        return new Event(null, Types.ZIMBRA_EVENT_GEO_CACHE, null, null, null, zimbraId, null, 0, googleGeometry);
    }

    /**
     * The type is set after updateFrom, so it replaces the eventData.eventType that updateFrom
     * just wrote; swapping these two lines would keep the incoming type.
     */
    public static Event fromEventData(EventData eventData, DirectoryData directoryData)
    {
        Event result = new Event();
        result.updateFrom(eventData, directoryData);
        result.setType(Types.ZIMBRA_DEFAULT_EVENT);

        return result;
    }

    /**
     * Used by fromEventData, by the static registration block and by both dnNewInstance overloads;
     * it leaves every field at its default.
     */
    private Event()
    {
    }

    /**
     * Goes through the setters rather than the fields. On a fresh object there is no state manager
     * and dnFlags is 0, so each setter stores straight into its field.
     */
    private Event(UserAccount account, String type, String name, Date startTime, Date endTime, String zimbraId,
                  String description, int duration, String locationGoogleGeometry)
    {
        this.setOwnerAccount(account);
        this.setType(type);
        this.setName(name);
        this.setStartTime(startTime);
        this.setEndTime(endTime);
        this.setDurationMinutes(duration);
        this.setDescription(description);
        this.setZimbraId(zimbraId);
        this.setLocationGeometry(locationGoogleGeometry);
    }

    public void updateFrom(EventData eventData, DirectoryData directoryData)
    {
        // Only eventData is checked here; directoryData is used below without its own check.
        VNC.AssertNotNull(eventData, "eventData");

        // The scalar fields are copied before the organizer lookup. If the lookup throws, these
        // keep their new values while the associations keep their old set.
        this.setIsAllDay(eventData.isAllDay);
        this.setDurationMinutes(eventData.durationMinutes);
        this.setDescription(eventData.description);
        this.setEndTime(eventData.endTime);
        this.setStartTime(eventData.startTime);
        this.setType(eventData.eventType);
        this.setZimbraId(eventData.zimbraId);
        this.setName(eventData.name);

        // The organizer string is resolved as a user name, and the owner is replaced only when
        // that lookup finds an account.
        UserAccount organizerUserAccount = directoryData.UserAccounts().getByUserName(eventData.organizer);
        if(organizerUserAccount != null)
        {
            this.setOwnerAccount(organizerUserAccount);
        }
        else
        {
            throw new InvalidArgumentException("Event organizer account '" + eventData.organizer + "' not found");
        }
        // A new set is built and later replaces the old associations as a whole; existing rows are
        // not merged or updated one by one.
        Set<EventToUser> userAssociationSet = new HashSet<EventToUser>();

        // enumerate all attendees and fill in user associations
        for(String attendeeDisplayName : eventData.optionalAttendees)
        {
            // Names with no matching account are skipped without error, so the event can end up
            // with fewer attendees than the data lists.
            UserAccount attendeeUserAccount = directoryData.UserAccounts().getByUserName(attendeeDisplayName);

            if(attendeeUserAccount != null)
            {
                // Without an entry for this name the status defaults to NEEDS_ACTION. A key
                // present with a null value passes null through, because containsKey is true.
                ParticipationStatus status = eventData.participationStates.containsKey(attendeeDisplayName)
                        ? eventData.participationStates.get(attendeeDisplayName)
                        : ParticipationStatus.NEEDS_ACTION;
                userAssociationSet.add(new EventToUser(this, attendeeUserAccount, ParticipationType.OPTIONAL, status));
            }
        }

        // Runs after the optional loop. A name listed in both is looked up twice and added once
        // per list, with a different ParticipationType, subject to EventToUser equality in the
        // HashSet.
        for(String attendeeDisplayName : eventData.mandatoryAttendees)
        {
            UserAccount attendeeUserAccount = directoryData.UserAccounts().getByUserName(attendeeDisplayName);

            if(attendeeUserAccount != null)
            {
                ParticipationStatus status = eventData.participationStates.containsKey(attendeeDisplayName)
                        ? eventData.participationStates.get(attendeeDisplayName)
                        : ParticipationStatus.NEEDS_ACTION;
                userAssociationSet.add(new EventToUser(this, attendeeUserAccount, ParticipationType.REQUIRED, status));
            }
        }

        // Goes through the setter so an attached state manager sees the replacement and can
        // persist it.
        this.setUserAssociations(userAssociationSet);
    }

    @Persistent
    public int getDurationMinutes()
    {
        // durationMinutes is local index 1, so its absolute index is 1 + dnInheritedFieldCount.
        // When dnFlags is positive, a state manager is attached and the field is not yet loaded,
        // the read is handed to the state manager along with the current value.
        if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 1 + dnInheritedFieldCount))
        {
            return dnStateManager.getIntField(this, 1 + dnInheritedFieldCount, this.dnGetdurationMinutes());
        }
        // Bit set 2 of the detached state marks the fields carried along at detach time. Reading a
        // field outside it throws instead of returning a default that was never loaded.
        if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(1 + dnInheritedFieldCount))
        {
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"durationMinutes\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        }
        // Reached when the object is transient, already loaded, or detached with this field
        // present.
        return this.dnGetdurationMinutes();
    }

    public int dnGetdurationMinutes()
    {
        return this.m_durationMinutes;
    }

    public void setDurationMinutes(int durationMinutes)
    {
        // Writes are passed to the state manager when dnFlags is non-zero and one is attached, so
        // it sees the old and new value. Otherwise the field is stored directly.
        if (dnFlags != 0 && dnStateManager != null)
        {
            dnStateManager.setIntField(this, 1 + dnInheritedFieldCount, this.dnGetdurationMinutes(), durationMinutes);
        }
        else
        {
            this.dnSetdurationMinutes(durationMinutes);
            // While detached, bit set 3 records fields changed since detach, so they can be
            // recognised as modified on reattach.
            if (dnIsDetached())
            {
                ((BitSet) dnDetachedState[3]).set(1 + dnInheritedFieldCount);
            }
        }
    }

    public void dnSetdurationMinutes(int durationMinutes)
    {
        this.m_durationMinutes = durationMinutes;
    }

    /**
     * Stored in a TIMESTAMP column; local index 2.
     */
    @Persistent
    @Column(sqlType = "TIMESTAMP")
    public Date getEndTime()
    {
        if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 2 + dnInheritedFieldCount))
        {
            return (Date) dnStateManager.getObjectField(this, 2 + dnInheritedFieldCount, this.dnGetendTime());
        }
        if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(2 + dnInheritedFieldCount))
        {
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"endTime\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        }
        return this.dnGetendTime();
    }

    public Date dnGetendTime()
    {
        return this.m_endTime;
    }

    /**
     * Protected, so outside the class and package the end time changes only through the
     * constructors and updateFrom.
     */
    protected void setEndTime(Date endTime)
    {
        if (dnFlags != 0 && dnStateManager != null)
        {
            dnStateManager.setObjectField(this, 2 + dnInheritedFieldCount, this.dnGetendTime(), endTime);
        }
        else
        {
            this.dnSetendTime(endTime);
            if (dnIsDetached())
            {
                ((BitSet) dnDetachedState[3]).set(2 + dnInheritedFieldCount);
            }
        }
    }

    public void dnSetendTime(Date endTime)
    {
        this.m_endTime = endTime;
    }

    /**
     * Raw access to local index 3, used by the mediated getter and setter and by the per-index
     * methods.
     */
    public Boolean dnGetisAllDay()
    {
        return this.m_isAllDay;
    }

    @Persistent
    public Boolean getIsAllDay()
    {
        // Same load check as the other getters, at local index 3.
        if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 3 + dnInheritedFieldCount))
        {
            return (Boolean) dnStateManager.getObjectField(this, 3 + dnInheritedFieldCount, this.dnGetisAllDay());
        }
        if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(3 + dnInheritedFieldCount))
        {
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"isAllDay\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        }
        return this.dnGetisAllDay();
    }

    public void setIsAllDay(Boolean isAllDay)
    {
        if (dnFlags != 0 && dnStateManager != null)
        {
            dnStateManager.setObjectField(this, 3 + dnInheritedFieldCount, this.dnGetisAllDay(), isAllDay);
        }
        else
        {
            this.dnSetisAllDay(isAllDay);
            if (dnIsDetached())
            {
                ((BitSet) dnDetachedState[3]).set(3 + dnInheritedFieldCount);
            }
        }
    }

    public void dnSetisAllDay(Boolean isAllDay)
    {
        this.m_isAllDay = isAllDay;
    }

    @Persistent
    @Column(sqlType = "LONGVARCHAR")
    public String getLocationGeometry()
    {
        // Local index 4, stored in a LONGVARCHAR column for long geometry text.
        if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 4 + dnInheritedFieldCount))
        {
            return dnStateManager.getStringField(this, 4 + dnInheritedFieldCount, this.dnGetlocationGeometry());
        }
        if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(4 + dnInheritedFieldCount))
        {
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"locationGeometry\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        }
        return this.dnGetlocationGeometry();
    }

    public String dnGetlocationGeometry()
    {
        // null is read back as "", so the state manager receives "" as the old value in the setter
        // and in dnProvideField when nothing was ever set.
        return StringUtils.defaultString(this.m_locationGeometry);
    }

    public void setLocationGeometry(String googleGeometry)
    {
        if (dnFlags != 0 && dnStateManager != null)
        {
            dnStateManager.setStringField(this, 4 + dnInheritedFieldCount, this.dnGetlocationGeometry(), googleGeometry);
        }
        else
        {
            this.dnSetlocationGeometry(googleGeometry);
            if (dnIsDetached())
            {
                ((BitSet) dnDetachedState[3]).set(4 + dnInheritedFieldCount);
            }
        }
    }

    public void dnSetlocationGeometry(String googleGeometry)
    {
        this.m_locationGeometry = googleGeometry;
    }

    @Persistent
    public String getName()
    {
        if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 5 + dnInheritedFieldCount))
        {
            // Local index 5.
            return dnStateManager.getStringField(this, 5 + dnInheritedFieldCount, this.dnGetname());
        }
        if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(5 + dnInheritedFieldCount))
        {
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"name\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        }
        return this.dnGetname();
    }

    public String dnGetname()
    {
        // Maps null to "", like the other string raw getters except the time and object fields.
        return StringUtils.defaultString(this.m_name);
    }

    public void setName(String name)
    {
        if (dnFlags != 0 && dnStateManager != null)
        {
            dnStateManager.setStringField(this, 5 + dnInheritedFieldCount, this.dnGetname(), name);
        }
        else
        {
            this.dnSetname(name);
            if (dnIsDetached())
            {
                ((BitSet) dnDetachedState[3]).set(5 + dnInheritedFieldCount);
            }
        }
    }

    public void dnSetname(String name)
    {
        this.m_name = name;
    }

    /**
     * dependent = "false" keeps the owning account in the datastore when this event is deleted.
     */
    @Persistent(dependent = "false")
    public UserAccount getOwnerAccount()
    {
        // Unlike the other getters, this does not test dnFlags: with a state manager attached, any
        // unloaded read of local index 6 goes through it.
        if (dnStateManager != null && !dnStateManager.isLoaded(this, 6 + dnInheritedFieldCount))
        {
            return (UserAccount) dnStateManager.getObjectField(this, 6 + dnInheritedFieldCount, this.dnGetownerAccount());
        }
        // A detached read is allowed if the field was either detached (bit set 2) or assigned
        // after detach (bit set 3), so an owner set on a detached copy can be read back.
        if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(6 + dnInheritedFieldCount)
                && !((BitSet) dnDetachedState[3]).get(6 + dnInheritedFieldCount))
        {
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"ownerAccount\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        }
        return this.dnGetownerAccount();
    }

    public UserAccount dnGetownerAccount()
    {
        return this.m_ownerAccount;
    }

    public void setOwnerAccount(UserAccount ownerAccount)
    {
        // Any attached state manager receives the write regardless of dnFlags.
        if (dnStateManager == null)
        {
            this.dnSetownerAccount(ownerAccount);
        }
        else
        {
            dnStateManager.setObjectField(this, 6 + dnInheritedFieldCount, this.dnGetownerAccount(), ownerAccount);
        }
        // Checked after either branch. A detached object has no state manager, so in practice this
        // follows the direct store.
        if (dnIsDetached())
        {
            ((BitSet) dnDetachedState[3]).set(6 + dnInheritedFieldCount);
        }
    }

    public void dnSetownerAccount(UserAccount ownerAccount)
    {
        this.m_ownerAccount = ownerAccount;
    }

    @Persistent
    @Column(sqlType = "TIMESTAMP")
    public Date getStartTime()
    {
        // Local index 7, TIMESTAMP column.
        if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 7 + dnInheritedFieldCount))
        {
            return (Date) dnStateManager.getObjectField(this, 7 + dnInheritedFieldCount, this.dnGetstartTime());
        }
        if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(7 + dnInheritedFieldCount))
        {
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"startTime\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        }
        return this.dnGetstartTime();
    }

    public Date dnGetstartTime()
    {
        return this.m_startTime;
    }

    protected void setStartTime(Date startTime)
    {
        // Protected like setEndTime; the same mediated-or-direct rule applies.
        if (dnFlags != 0 && dnStateManager != null)
        {
            dnStateManager.setObjectField(this, 7 + dnInheritedFieldCount, this.dnGetstartTime(), startTime);
        }
        else
        {
            this.dnSetstartTime(startTime);
            if (dnIsDetached())
            {
                ((BitSet) dnDetachedState[3]).set(7 + dnInheritedFieldCount);
            }
        }
    }

    public void dnSetstartTime(Date startTime)
    {
        this.m_startTime = startTime;
    }

    @Persistent
    public String getType()
    {
        // Local index 8.
        if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 8 + dnInheritedFieldCount))
        {
            return dnStateManager.getStringField(this, 8 + dnInheritedFieldCount, this.dnGettype());
        }
        if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(8 + dnInheritedFieldCount))
        {
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"type\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        }
        return this.dnGettype();
    }

    public String dnGettype()
    {
        // An event built without a type reads back "" on the direct path, not null.
        return StringUtils.defaultString(this.m_type);
    }

    public void setType(String type)
    {
        if (dnFlags != 0 && dnStateManager != null)
        {
            dnStateManager.setStringField(this, 8 + dnInheritedFieldCount, this.dnGettype(), type);
        }
        else
        {
            this.dnSettype(type);
            if (dnIsDetached())
            {
                ((BitSet) dnDetachedState[3]).set(8 + dnInheritedFieldCount);
            }
        }
    }

    public void dnSettype(String type)
    {
        this.m_type = type;
    }

    /**
     * mappedBy = "event" makes each EventToUser's event reference the owning side.
     * dependentElement removes the link rows along with the event, and defaultFetchGroup loads the
     * set together with the event.
     */
    @Persistent(mappedBy = "event", dependentElement = "true", defaultFetchGroup = "true")
    public Set<EventToUser> getUserAssociations()
    {
        if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 9 + dnInheritedFieldCount))
        {
            // Local index 9. The state manager returns a raw Set, which is cast back to the typed
            // return.
            return (Set) dnStateManager.getObjectField(this, 9 + dnInheritedFieldCount, this.dnGetuserAssociations());
        }
        if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(9 + dnInheritedFieldCount))
        {
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"userAssociations\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        }
        return this.dnGetuserAssociations();
    }

    public Set dnGetuserAssociations()
    {
        // Assigns the new set to the field, so later reads return that same instance.
        if(this.m_userAssociations == null)
            this.m_userAssociations = new HashSet<EventToUser>();
        return (this.m_userAssociations);
    }

    protected void setUserAssociations(Set<EventToUser> userAssociations)
    {
        if (dnFlags != 0 && dnStateManager != null)
        {
            // The old value passed here comes from dnGetuserAssociations, which is never null
            // because it creates an empty set first.
            dnStateManager.setObjectField(this, 9 + dnInheritedFieldCount, this.dnGetuserAssociations(), userAssociations);
        }
        else
        {
            this.dnSetuserAssociations(userAssociations);
            if (dnIsDetached())
            {
                ((BitSet) dnDetachedState[3]).set(9 + dnInheritedFieldCount);
            }
        }
    }

    public void dnSetuserAssociations(Set userAssociations)
    {
        // Storing null is allowed; the next raw read replaces it with a new empty set.
        if(userAssociations == null)
        {
            this.m_userAssociations = null;
        }
        else
        {
            this.m_userAssociations = userAssociations; // keeps the datastore's tracking collection (a copy loses later changes)
        }
    }

    @Persistent
    @Column(sqlType = "LONGVARCHAR")
    public String getDescription()
    {
        // description is local index 0 because the field names are registered alphabetically.
        if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 0 + dnInheritedFieldCount))
        {
            return dnStateManager.getStringField(this, 0 + dnInheritedFieldCount, this.dnGetdescription());
        }
        if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(0 + dnInheritedFieldCount))
        {
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"description\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        }
        return this.dnGetdescription();
    }

    public String dnGetdescription()
    {
        // Turns a null description into "" for every reader, including the constructor path that
        // passes null.
        return StringUtils.defaultString(this.m_description);
    }

    public void setDescription(String description)
    {
        if (dnFlags != 0 && dnStateManager != null)
        {
            dnStateManager.setStringField(this, 0 + dnInheritedFieldCount, this.dnGetdescription(), description);
        }
        else
        {
            this.dnSetdescription(description);
            if (dnIsDetached())
            {
                ((BitSet) dnDetachedState[3]).set(0 + dnInheritedFieldCount);
            }
        }
    }

    public void dnSetdescription(String description)
    {
        this.m_description = description;
    }

    @Persistent
    public String getZimbraId()
    {
        // Local index 10, the last of the eleven own fields.
        if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 10 + dnInheritedFieldCount))
        {
            return dnStateManager.getStringField(this, 10 + dnInheritedFieldCount, this.dnGetzimbraId());
        }
        if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(10 + dnInheritedFieldCount))
        {
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"zimbraId\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
        }
        return this.dnGetzimbraId();
    }

    public String dnGetzimbraId()
    {
        // Maps null to "", so a geo-cache lookup by id never sees null here.
        return StringUtils.defaultString(this.m_zimbraId);
    }

    public void setZimbraId(String zimbraId)
    {
        if (dnFlags != 0 && dnStateManager != null)
        {
            dnStateManager.setStringField(this, 10 + dnInheritedFieldCount, this.dnGetzimbraId(), zimbraId);
        }
        else
        {
            this.dnSetzimbraId(zimbraId);
            if (dnIsDetached())
            {
                ((BitSet) dnDetachedState[3]).set(10 + dnInheritedFieldCount);
            }
        }
    }

    public void dnSetzimbraId(String zimbraId)
    {
        this.m_zimbraId = zimbraId;
    }
    /**
     * These tables are parallel: position i in names, types and flags describes local field i.
     */
    private static final byte[] dnFieldFlags;
    private static final java.lang.Class dnPersistableSuperclass;
    private static final java.lang.Class[] dnFieldTypes;
    /**
     * Initialised in textual order before the static block runs, so dnFieldNames is already filled
     * when the block registers it.
     */
    private static final String[] dnFieldNames = __dnFieldNamesInit();
    private static final int dnInheritedFieldCount;

    static {
        // Types, flags, inherited count and superclass are filled in this order before
        // registration uses them.
        dnFieldTypes = __dnFieldTypesInit();
        dnFieldFlags = __dnFieldFlagsInit();
        // Equal to the superclass's managed field count, so local indices 0 to 10 follow directly
        // after the inherited ones.
        dnInheritedFieldCount = __dnGetInheritedFieldCount();
        dnPersistableSuperclass = __dnPersistableSuperclassInit();
        // Registers this class's metadata and a blank prototype built with the private
        // constructor.
        EnhancementHelper.registerClass(___dn$loadClass("biz.evvimex.middleware.core.model.Event"),
                                dnFieldNames,
                                dnFieldTypes,
                                dnFieldFlags,
                                dnPersistableSuperclass,
                                new Event());
    }

    @Override
    public void dnMakeDirty(String fieldName) 
    {
        // An attached state manager is told about the change first.
        if (dnStateManager != null) {
            dnStateManager.makeDirty(this, fieldName);
        }
        // For a detached object, a qualified name is cut to the text after its last dot. For
        // example, "biz.evvimex.middleware.core.model.Event.name" becomes "name", which is then
        // matched against the eleven local names.
        if (dnIsDetached() && fieldName != null) {
            // Field is being updated, so make dirty
            String fldName = null;
            if (fieldName.indexOf('.') >= 0) {
                // Sub field
                fldName = fieldName.substring(fieldName.lastIndexOf('.')+1);
            }
            else {
                fldName = fieldName;
            }
            for (int i=0;i<dnFieldNames.length;i++) {
                if (dnFieldNames[i].equals(fldName)) {
                    // A field that was detached gets its dirty bit and the method returns. One
                    // that was not detached throws, because its stored value would be unknown.
                    if (((java.util.BitSet)dnDetachedState[2]).get(i+dnInheritedFieldCount)) {
                        ((java.util.BitSet)dnDetachedState[3]).set(i+dnInheritedFieldCount);
    
                        return;
                    } else {
                        throw new JDODetachedFieldAccessException("You have just attempted to access a field/property that hasn't been detached. Please detach it first before performing this operation");
                    }
                }
            }
        }
        // Reached when a state manager handled the call, when the object is not detached, or when
        // the name is not one of this class's fields.
        super.dnMakeDirty(fieldName);
    }

    @Override
    public boolean dnIsDetached() 
    {
        // A transient object has neither a state manager nor detached state, so it counts as not
        // detached.
        if ((dnStateManager == null) && (dnDetachedState != null))
        {
            return true;
        }
        return false;
    }

    @Override
    public Persistable dnNewInstance(StateManager sm) 
    {
        Event result = new Event();
        // Setting dnFlags to 1 sends reads of unloaded fields through the state manager's load
        // check.
        result.dnFlags = 1;
        result.dnStateManager = sm;
        return result;
    }

    @Override
    public Persistable dnNewInstance(StateManager sm, Object oid) 
    {
        Event result = new Event();
        result.dnFlags = 1;
        result.dnStateManager = sm;
        // Same as the one-argument form, but also copies the key values from the given object id
        // into the new instance.
        result.dnCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    protected static int dnGetManagedFieldCount() 
    {
        // The 11 own fields plus the superclass's count; subclasses would build their indices on
        // this total.
        return 11 + AutoIntIdObject.dnGetManagedFieldCount();
    }

    protected static int __dnGetInheritedFieldCount() 
    {
        return AutoIntIdObject.dnGetManagedFieldCount();
    }

    private java.lang.Object dnSuperClone() throws java.lang.CloneNotSupportedException
    {
	// The clone gets flags 0 and no state manager, so it starts unmanaged and its setters write
	// directly.
	Event o = (Event) super.clone();
	o.dnFlags = 0;
	o.dnStateManager = null;
	return o;
    }

    @Override
    public void dnReplaceField(int index) 
    {
        // Only a state manager can supply replacement values, so the call is rejected without one.
        if (dnStateManager == null) {
            throw new IllegalStateException("state manager is null");
        }
        // Absolute index minus the inherited count gives the local index. Any other result,
        // including inherited fields, goes to the superclass.
        switch (index-dnInheritedFieldCount) {
            case 0:
                // Uses the raw dnSet methods, so values loaded by the state manager are not
                // reported back to it as changes.
                this.dnSetdescription(dnStateManager.replacingStringField(this, index));
                break;
            case 1:
                this.dnSetdurationMinutes(dnStateManager.replacingIntField(this, index));
                break;
            case 2:
                this.dnSetendTime((java.util.Date) dnStateManager.replacingObjectField(this, index));
                break;
            case 3:
                this.dnSetisAllDay((java.lang.Boolean) dnStateManager.replacingObjectField(this, index));
                break;
            case 4:
                this.dnSetlocationGeometry(dnStateManager.replacingStringField(this, index));
                break;
            case 5:
                this.dnSetname(dnStateManager.replacingStringField(this, index));
                break;
            case 6:
                this.dnSetownerAccount((biz.evvimex.middleware.core.model.UserAccount) dnStateManager.replacingObjectField(this, index));
                break;
            case 7:
                this.dnSetstartTime((java.util.Date) dnStateManager.replacingObjectField(this, index));
                break;
            case 8:
                this.dnSettype(dnStateManager.replacingStringField(this, index));
                break;
            case 9:
                this.dnSetuserAssociations((java.util.Set) dnStateManager.replacingObjectField(this, index));
                break;
            case 10:
                this.dnSetzimbraId(dnStateManager.replacingStringField(this, index));
                break;
            default:
                super.dnReplaceField(index);
                break;
        }
    }

    @Override
    public void dnProvideField(int index) 
    {
        // Provides current values to the state manager under the same local-index scheme as
        // dnReplaceField.
        if (dnStateManager == null) {
            throw new IllegalStateException("state manager is null");
        }
        switch (index-dnInheritedFieldCount) {
            case 0:
                // Goes through dnGetdescription, so a null description is handed over as "". The
                // same applies to the other string fields.
                dnStateManager.providedStringField(this, index, this.dnGetdescription());
                break;
            case 1:
                dnStateManager.providedIntField(this, index, this.dnGetdurationMinutes());
                break;
            case 2:
                dnStateManager.providedObjectField(this, index, this.dnGetendTime());
                break;
            case 3:
                dnStateManager.providedObjectField(this, index, this.dnGetisAllDay());
                break;
            case 4:
                dnStateManager.providedStringField(this, index, this.dnGetlocationGeometry());
                break;
            case 5:
                dnStateManager.providedStringField(this, index, this.dnGetname());
                break;
            case 6:
                dnStateManager.providedObjectField(this, index, this.dnGetownerAccount());
                break;
            case 7:
                dnStateManager.providedObjectField(this, index, this.dnGetstartTime());
                break;
            case 8:
                dnStateManager.providedStringField(this, index, this.dnGettype());
                break;
            case 9:
                // Hands over the lazily created set, so the state manager never receives null for
                // the associations.
                dnStateManager.providedObjectField(this, index, this.dnGetuserAssociations());
                break;
            case 10:
                dnStateManager.providedStringField(this, index, this.dnGetzimbraId());
                break;
            default:
                super.dnProvideField(index);
                break;
        }
    }

    /**
     * Copies raw values with no mediation and no dirty marking. For index 9, both objects end up
     * sharing one Set instance.
     */
    protected final void dnCopyField(Event obj, int index) 
    {
        switch (index-dnInheritedFieldCount) {
            case 0:
                this.dnSetdescription(obj.dnGetdescription());
                break;
            case 1:
                this.dnSetdurationMinutes(obj.dnGetdurationMinutes());
                break;
            case 2:
                this.dnSetendTime(obj.dnGetendTime());
                break;
            case 3:
                this.dnSetisAllDay(obj.dnGetisAllDay());
                break;
            case 4:
                this.dnSetlocationGeometry(obj.dnGetlocationGeometry());
                break;
            case 5:
                this.dnSetname(obj.dnGetname());
                break;
            case 6:
                this.dnSetownerAccount(obj.dnGetownerAccount());
                break;
            case 7:
                this.dnSetstartTime(obj.dnGetstartTime());
                break;
            case 8:
                this.dnSettype(obj.dnGettype());
                break;
            case 9:
                this.dnSetuserAssociations(obj.dnGetuserAssociations());
                break;
            case 10:
                this.dnSetzimbraId(obj.dnGetzimbraId());
                break;
            default:
                super.dnCopyField(obj, index);
                break;
        }
    }

    @Override
    public void dnCopyFields(Object obj, int[] fieldNumbers) 
    {
        // Both objects must be managed by the same state manager, and the target must be an Event.
        if (dnStateManager == null) {
            throw new IllegalStateException("state manager is null");
        }
        if (fieldNumbers == null) {
            throw new IllegalStateException("fieldNumbers is null");
        }
        if (!(obj instanceof Event)) {
            throw new IllegalArgumentException("object is not an object of type biz.evvimex.middleware.core.model.Event");
        }
        Event other = (Event) obj;
        if (dnStateManager != other.dnStateManager) {
            throw new IllegalArgumentException("state managers do not match");
        }
        // Walks fieldNumbers from last to first; an empty array copies nothing because of the i >=
        // 0 guard.
        int i = fieldNumbers.length-1;
        if (i>=0) do {dnCopyField(other, fieldNumbers[i]);} while (--i>=0);
    }

    private final static String[] __dnFieldNamesInit() 
    {
        // This alphabetical order is the local index used by every getter, setter and switch
        // above.
        return new String[] {"description","durationMinutes","endTime","isAllDay","locationGeometry","name","ownerAccount","startTime","type","userAssociations","zimbraId"};
    }

    private final static java.lang.Class[] __dnFieldTypesInit() 
    {
        // durationMinutes uses int.class because it is the only primitive field; the others are
        // loaded by name.
        return new java.lang.Class[] {___dn$loadClass("java.lang.String"),int.class,___dn$loadClass("java.util.Date"),___dn$loadClass("java.lang.Boolean"),___dn$loadClass("java.lang.String"),___dn$loadClass("java.lang.String"),___dn$loadClass("biz.evvimex.middleware.core.model.UserAccount"),___dn$loadClass("java.util.Date"),___dn$loadClass("java.lang.String"),___dn$loadClass("java.util.Set"),___dn$loadClass("java.lang.String")};
    }

    private final static byte[] __dnFieldFlagsInit() 
    {
        // One flag byte per field, in the same order as the names.
        return new byte[] {21,21,21,21,21,21,10,21,21,5,21};
    }

    private static java.lang.Class __dnPersistableSuperclassInit() 
    {
        // Names AutoIntIdObject as the persistent superclass, matching the inherited field count.
        return ___dn$loadClass("biz.evvimex.middleware.core.model.AutoIntIdObject");
    }

    public static java.lang.Class ___dn$loadClass(java.lang.String className) {
        try {
            // Used during static initialisation. A missing class surfaces as NoClassDefFoundError,
            // an Error that is not wrapped in a checked exception.
            return java.lang.Class.forName(className);
        }
        catch (java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }
}
