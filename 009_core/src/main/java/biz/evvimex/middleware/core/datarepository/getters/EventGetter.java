/*
 * Stores calendar events and their attendee links, and resolves events by Zimbra id. When no local
 * copy exists, it pulls the event from Zimbra and saves it locally. The public QueryBuilder from
 * newQuery() filters by owner, name, Zimbra id, type, and start or end time. Collection save and
 * delete run each event through the single-object overrides, so the per-event checks there also
 * apply to bulk calls.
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

/**
 * Provides access to the Event object for working with event stored in persistence.
 */
public class EventGetter extends TypedKeyedRepository<Event, Integer> {

	// region member vars
	
	// endregion

	
	// region constructors

	public EventGetter(DirectoryData data) {
		super(Event.class, data);
	}
	
	// endregion

	
	// region getters
	
	public QueryBuilder newQuery() {
		return new QueryBuilder();
	}

	@Override
	public List<Event> getAll() {
		return super.getAll();
	}

	public Event create(UserAccount owner, String name, String location, Date startTime, Date endTime) {
		Event e = new Event(owner, name, location, startTime, endTime);
		// The event is saved through this getter's own save, so the null check in save applies.
		return this.save(e);
	}

	public Set<UserAccount> addAttendees(Event event, ParticipationType partType, Collection<UserAccount> accounts) {
		VNC.AssertNotNull(event, "event");
		VNC.AssertNotNull(accounts, "attendees");
		// Current attendees are read once, before the loop. Accounts already attending are
		// skipped, and only the newly linked accounts end up in the returned set.
		Set<UserAccount> currentAttendees = event.getAllAttendeesFlat(null, null);
		Set<UserAccount> added = new HashSet<UserAccount>();
		for (UserAccount account : accounts) {
			if (!currentAttendees.contains(account)) {
				event.getUserAssociations().add(new EventToUser(event, account, partType, null));
				added.add(account);
			}
		}
		// The event is saved even when no account was added.
		this.save(event);
		return added;
	}

	public Event getByZimbraId(String zimbraEventId) {
		VNC.AssertNotNullOrEmpty(zimbraEventId, "zimbraEventId");
		List<Event> ret = this.newQuery().addZimbraId(zimbraEventId).selectToList();
		// On a local miss, the appointment is fetched from Zimbra, converted with
		// Event.fromEventData, and saved so the next call finds it locally. null is returned only
		// when Zimbra has no such appointment.
		if (ret.size() < 1) {
			EventData eventData = ParentFacade.getZimbra().user_getAppointment(zimbraEventId, true);
			if (eventData == null) {
				return null;
			}
			Event event = Event.fromEventData(eventData, this.ParentFacade);
			this.save(event);
			return event;
		} else if (ret.size() > 1) {
			// With several local matches, only an info line is logged and the first result is
			// returned.
			info("Found multiple events with zimbra id '" + zimbraEventId + "'");
		}
		return ret.get(0);
	}


	// endregion
	
	
	// region utilities

	public List<Event> getEventsOwnedBy(UserAccount user) {
		return getEventsOwnedByInternal(user, null);
	}

	public List<Event> getEventsOwnedBy(UserAccount user, String eventType) {
		// The typed overload rejects a null or empty type. The untyped overload passes null, which
		// getEventsOwnedByInternal treats as no type filter.
		VNC.AssertNotNullOrEmpty(eventType, "eventType");
		return getEventsOwnedByInternal(user, eventType);
	}

	// endregion

	
	// region private methods
	
	private List<Event> getEventsOwnedByInternal(UserAccount user, String eventType) {
		VNC.AssertNotNull(user, "user");
		// get events this user owns
		QueryBuilder query = newQuery().addOwnerAccount(user);

		if (eventType!= null)
			query.addType(eventType);

		return query.selectToList();
	}

	@Override
	public Event save(Event obj) {
		VNC.AssertNotNull(obj,	"event");



		if (obj.getType() == "vnctalk_conference")  {


		}

		return super.save(obj);
	}

	@Override
	protected Collection<Event> save(Collection<Event> objects) {
		VNC.AssertNotNull(objects,	"events to save");
		List<Event> ret = new ArrayList<Event>();
		for (Event event: objects) {
			// Each event goes through save(Event), so a null element fails the assertion there.
			// Results are returned in the collection's iteration order.
			Event newEvent = this.save(event);
			
			ret.add(newEvent);
		}
		return ret;
	}
	
	@Override
	public void delete(Collection<Event> objects) {
		VNC.AssertNotNull(objects, "events to delete");
		for (Event event: objects)
		{
			// Delegates each event to delete(Event), so the per-event handling is not bypassed.
			delete(event);
		}
	}
	
	@Override
	public void delete(Event param) {
		Event obj = param;
		VNC.AssertNotNull(obj,	"event to delete");
		debug("deleting " + obj);

		if (obj.getType() == "vnctalk_conference")  {


		}

		// delete obj through super class
		super.delete(obj);
	}
	
	// endregion


	// region nested classes
	
	/**
	 * Query builder for events.
	 */
	public class QueryBuilder extends BaseQueryBuilder {
		
		public QueryBuilder addOwnerAccount(UserAccount value) {
			this.addEquals("ownerAccount", value);
			return this;
		}
		
		public QueryBuilder addName(String value) {
			this.addEquals("name", value);
			return this;
		}

		public QueryBuilder addZimbraId(String value) {
			this.addEquals("zimbraId", value);
			return this;
		}

		public QueryBuilder addStartTime(Date matchValue) {
			// The start and end time filters come in exact, strict and inclusive forms. For
			// example, addStartTimeAfter(t) excludes an event starting exactly at t, while
			// addStartTimeAfterOrAt(t) includes it.
			this.addMatchValue("startTime", "==", matchValue);
			return this;
		}
		
		public QueryBuilder addStartTimeBefore(Date matchValue) {
			this.addMatchValue("startTime", "<", matchValue);
			return this;
		}

		public QueryBuilder addStartTimeAfter(Date matchValue) {
			this.addMatchValue("startTime", ">", matchValue);
			return this;
		}
		
		public QueryBuilder addStartTimeBeforeOrAt(Date matchValue) {
			this.addMatchValue("startTime", "<=", matchValue);
			return this;
		}
		
		public QueryBuilder addStartTimeAfterOrAt(Date matchValue) {
			this.addMatchValue("startTime", ">=", matchValue);
			return this;
		}
		
		public QueryBuilder addEndTime(Date matchValue) {
			this.addMatchValue("endTime", "==", matchValue);
			return this;
		}
		
		public QueryBuilder addEndTimeBefore(Date matchValue) {
			this.addMatchValue("endTime", "<", matchValue);
			return this;
		}

		public QueryBuilder addEndTimeAfter(Date matchValue) {
			this.addMatchValue("endTime", ">", matchValue);
			return this;
		}
		
		public QueryBuilder addEndTimeBeforeOrAt(Date matchValue) {
			this.addMatchValue("endTime", "<=", matchValue);
			return this;
		}
		
		public QueryBuilder addEndTimeAfterOrAt(Date matchValue) {
			this.addMatchValue("endTime", ">=", matchValue);
			return this;
		}
		
		public QueryBuilder addType(String calendarType) {
			// Matches the event's type string exactly; this is the value getEventsOwnedBy passes
			// through.
			this.addEquals("type", calendarType);
			return this;
		}
		
		
	}

	// endregion
}
