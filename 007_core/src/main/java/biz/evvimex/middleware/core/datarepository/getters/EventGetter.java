/*
 * Stores calendar events owned by user accounts and finds them by owner, type, name, Zimbra id, or
 * start and end time. The public QueryBuilder, obtained from newQuery, adds one filter per call
 * and returns itself, so callers chain conditions before selectToList. An event missing locally
 * can be fetched from Zimbra by id and then stored for later lookups. Collection save and
 * collection delete loop over the single-object versions, so their null checks and logging apply
 * to every element.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.datarepository.TypedRepository;
import biz.evvimex.middleware.core.model.Event;
import biz.evvimex.middleware.core.model.EventToUser;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.model.EventData;
import biz.evvimex.middleware.model.ParticipationType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EventGetter
extends TypedKeyedRepository<Event, Integer>
{
    public EventGetter(final DirectoryData parentFacade) {
        super(Event.class, parentFacade);
    }

    /**
     * Each add method appends one condition and returns this for chaining. Owner, name, Zimbra id
     * and type use addEquals; the time filters use addMatchValue with an explicit operator.
     */
    public class QueryBuilder extends TypedRepository<Event>.BaseQueryBuilder
    {
        public QueryBuilder addOwnerAccount(final UserAccount owner) {
            addEquals("ownerAccount", owner);
            return this;
        }

        public QueryBuilder addName(final String name) {
            addEquals("name", name);
            return this;
        }

        public QueryBuilder addZimbraId(final String zimbraId) {
            addEquals("zimbraId", zimbraId);
            return this;
        }

        public QueryBuilder addStartTime(final Date startTime) {
            addMatchValue("startTime", "==", startTime);
            return this;
        }

        /**
         * The Before and After forms are strict comparisons. The OrAt forms also match an event
         * whose time equals the given Date exactly.
         */
        public QueryBuilder addStartTimeBefore(final Date startTime) {
            addMatchValue("startTime", "<", startTime);
            return this;
        }

        public QueryBuilder addStartTimeAfter(final Date startTime) {
            addMatchValue("startTime", ">", startTime);
            return this;
        }

        public QueryBuilder addStartTimeBeforeOrAt(final Date startTime) {
            addMatchValue("startTime", "<=", startTime);
            return this;
        }

        public QueryBuilder addStartTimeAfterOrAt(final Date startTime) {
            addMatchValue("startTime", ">=", startTime);
            return this;
        }

        public QueryBuilder addEndTime(final Date endTime) {
            addMatchValue("endTime", "==", endTime);
            return this;
        }

        public QueryBuilder addEndTimeBefore(final Date endTime) {
            addMatchValue("endTime", "<", endTime);
            return this;
        }

        public QueryBuilder addEndTimeAfter(final Date endTime) {
            addMatchValue("endTime", ">", endTime);
            return this;
        }

        public QueryBuilder addEndTimeBeforeOrAt(final Date endTime) {
            addMatchValue("endTime", "<=", endTime);
            return this;
        }

        public QueryBuilder addEndTimeAfterOrAt(final Date endTime) {
            addMatchValue("endTime", ">=", endTime);
            return this;
        }

        public QueryBuilder addType(final String eventType) {
            addEquals("type", eventType);
            return this;
        }
    }

    public QueryBuilder newQuery() {
        return new QueryBuilder();
    }

    @Override
    public List<Event> getAll() {
        return super.getAll();
    }

    /**
     * Creates an Event object based on the given parameters and stores it to the database.
     *
     * @param owner
     * @param type
     * @param name
     * @param startTime
     * @param endTime
     * @return
     */
    public Event create(
            final UserAccount owner,
            final String type,
            final String name,
            final Date startTime,
            final Date endTime) {
        // The new event is persisted through this class's save, and its return value is handed
        // back.
        final Event result = this.save(new Event(owner, type, name,startTime,endTime));
        return result;
    }

    /**
     * Compares against the current flat attendee set, read with null for both arguments. For each
     * account not already in it, an EventToUser with the given participation type and a null last
     * argument is added. The event is then saved once, even if nothing was added. The returned set
     * holds only the accounts added by this call.
     */
    public Set<UserAccount> addAttendees(final Event event, final ParticipationType participationType, final Collection<UserAccount> attendees) {
        VNC.AssertNotNull(event, "event");
        VNC.AssertNotNull(attendees, "attendees");

        final Set<UserAccount> currentAttendees = event.getAllAttendeesFlat(null, null);

        final Set<UserAccount> addedAttendees = new HashSet<UserAccount>();

        for(final UserAccount a : attendees) {
            if (!currentAttendees.contains(a)) {
                event.getUserAssociations().add(new EventToUser(event, a, participationType, null));
                addedAttendees.add(a);
            }
        }
        this.save(event);

        return addedAttendees;
    }

    /**
     * Get the Event with the given Zimbra id.
     * If none exists yet, it is fetched from Zimbra and stored to the database.
     *
     * @param zimbraEventId
     * @return
     */
    public Event getByZimbraId(final String zimbraEventId) {
        VNC.AssertNotNullOrEmpty(zimbraEventId, "zimbraEventId");

        // The local store is tried first; Zimbra is contacted only when no local row has this id.
        final List<Event> candidates = newQuery().addZimbraId(zimbraEventId).selectToList();
        if (candidates.size() < 1) {
            //
            // No such Event exists in the local database yet.
            //
            final EventData zimbraData = ParentFacade.getZimbra().user_getAppointment(zimbraEventId, true);
            if (zimbraData == null) {
                // the zimbra event id does not exist (obviously)
                return null;
            }
            // The converted event is saved so the next call for the same id finds it locally. The
            // caller receives the converted object, not save's return value.
            final Event result = Event.fromEventData(zimbraData, ParentFacade);
            this.save(result); // save in store for future queries
            return result;
        }
        // if there were multiple candidates, we may complain:
        if (candidates.size() > 1) {
            // Duplicates are only logged at info level, and the first match is returned.
            info("Found multiple events with zimbra id '" + zimbraEventId + "'");
        }
        return candidates.get(0);
    }


    public List<Event> getEventsOwnedBy(final UserAccount user) {
        // A null type tells getEventsOwnedByInternal to add no type filter, so events of every
        // type are returned.
        return getEventsOwnedByInternal(user, null); // all event types
    }

    public List<Event> getEventsOwnedBy(final UserAccount user, final String eventType) {
        // This overload rejects a null or empty type, because null would widen the query to all
        // types.
        VNC.AssertNotNullOrEmpty(eventType, "eventType");
        return getEventsOwnedByInternal(user, eventType);
    }



    /**
     * Requires a non-null user. The type condition is added only when a type is given.
     */
    private List<Event> getEventsOwnedByInternal(final UserAccount user, final String eventType) {
        VNC.AssertNotNull(user, "user");

        final QueryBuilder q = this.newQuery().addOwnerAccount(user);
        if (eventType != null) {
            q.addType(eventType);
        }

        return q.selectToList();
    }

    @Override
    public Event save(final Event event) {
        VNC.AssertNotNull(event, "event");

        event.getType();
        return super.save(event);
    }

    @Override
    protected Collection<Event> save(final Collection<Event> events) {
        VNC.AssertNotNull(events, "events to save");

        final List<Event> result = new ArrayList<Event>();

        // Each element goes through save(Event), so the null check runs for each one; results come
        // back in iteration order.
        for (final Event e : events) {
            result.add(save(e));
        }
        return result;
    }

    @Override
    public void delete(final Collection<Event> events) {
        VNC.AssertNotNull(events, "events to delete");
        // Looping through delete(Event) null-checks and logs each element before the base delete.
        for (final Event e : events) {
            delete(e);
        }
    }

    @Override
    public void delete(final Event event) {
        VNC.AssertNotNull(event, "event to delete");
        debug("deleting " + event);

        event.getType();
        super.delete(event);
    }
}
