package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.datarepository.TypedRepository;
import biz.evvimex.middleware.core.model.Event;
import biz.evvimex.middleware.core.model.EventToUser;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.model.ParticipationType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * allows calendar and conference information access and management
 */
public class EventGetter extends TypedKeyedRepository<Event, Integer> {
	
	/**
	 * Fluent builder. Each call adds an ANDed condition. Every value passes through addMatchValue,
	 * so a null argument is rejected.
	 */
	public class QueryBuilder extends TypedRepository<Event>.BaseQueryBuilder {
		
		public QueryBuilder addOwnerAccount(UserAccount owner){
			super.addEquals("ownerAccount", owner);
			return this;
		}
		
		public QueryBuilder addName(String name){
			super.addEquals("name", name);
			return this;
		}
		
		public QueryBuilder addZimbraId(String zimbraId){
			super.addEquals("zimbraId", zimbraId);
			return this;
		}
		
		/**
		 * Dates are bound as java.util.Date parameters and compared by the datastore.
		 */
		public QueryBuilder addStartTime(Date startTime){
			super.addMatchValue("startTime", "==", startTime);
			return this;
		}
		
		public QueryBuilder addStartTimeBefore(Date startTime){
			super.addMatchValue("startTime", "<", startTime);
			return this;
		}
		
		public QueryBuilder addStartTimeAfter(Date startTime){
			super.addMatchValue("startTime", ">", startTime);
			return this;
		}
		
		public QueryBuilder addStartTimeBeforeOrAt(Date startTime){
			super.addMatchValue("startTime", "<=", startTime);
			return this;
		}
		
		public QueryBuilder addStartTimeAfterOrAt(Date startTime){
			super.addMatchValue("startTime", ">=", startTime);
			return this;
		}
		
		public QueryBuilder addEndTime(Date endTime){
			super.addMatchValue("endTime", "==", endTime);
			return this;
		}
		
		public QueryBuilder addEndTimeBefore(Date endTime){
			super.addMatchValue("endTime", "<", endTime);
			return this;
		}
		
		public QueryBuilder addEndTimeAfter(Date endTime){
			super.addMatchValue("endTime", ">", endTime);
			return this;
		}
		
		public QueryBuilder addEndTimeBeforeOrAt(Date endTime){
			super.addMatchValue("endTime", "<=", endTime);
			return this;
		}
		
		public QueryBuilder addEndTimeAfterOrAt(Date endTime){
			super.addMatchValue("endTime", ">=", endTime);
			return this;
		}
		
		public QueryBuilder addType(String eventType){
			super.addEquals("type", eventType);
			return this;
		}
	}
	
	/**
	 * Creates a new instance of the class
	 */
	public EventGetter(DirectoryData context) {
		super(Event.class, context);
	}
	
	public QueryBuilder newQuery(){
		return new QueryBuilder();
	}
	/**
	 * gets all events
	 */
	@Override
	public List<Event> getAll() {
		return super.getAll();
	}
	
	/**
	 * Saved at once, and the persistent instance is returned.
	 */
	public Event create(UserAccount owner, String type, String name, Date startTime, Date endTime){
		return save(new Event(owner, type, name, startTime, endTime));
	}
	
	public Set<UserAccount> addAttendees(Event event, ParticipationType type, Collection<UserAccount> attendees) {
		VNC.AssertNotNull(event, "event");
		VNC.AssertNotNull(attendees, "attendees");
		// Current attendees are read once before the loop. Users already present are skipped, so
		// repeating a call with the same users adds nothing.
		Set<UserAccount> attendeesFlat = event.getAllAttendeesFlat(null, null);
		Set<UserAccount> addedUsers = new HashSet<UserAccount>();
		for(UserAccount attendee : attendees){
			if(!attendeesFlat.contains(attendee)){
				event.getUserAssociations().add(new EventToUser(event, attendee, type, null));
				addedUsers.add(attendee);
			}
			
		}
		
		// The event is saved once after all associations are added. The result holds only newly
		// added users and is empty if all were already present.
		save(event);
		return addedUsers;
	}
	
	/**
	 * returns a list of all events where the specified UserAccount is the owner
	 * @param owner the UserAccount instance to match against as owner
	 * @return
	 */
	public List<Event> getEventsOwnedBy(UserAccount owner){
		return getEventsOwnedByInternal(owner, null);
	}
	
	/**
	 * returns a list of the events where the specified UserAccount is the owner,
	 * limited to those Events that match the specified type
	 * @param owner the UserAccount instance to match against as owner
	 * @param type the event type to restrict the result set to
	 * @return
	 */
	public List<Event> getEventsOwnedBy(UserAccount owner, String type){
		// An empty or null type is rejected here because a null filter means "any type" in the
		// internal method.
		VNC.AssertNotNullOrEmpty(type, "eventType");
		return getEventsOwnedByInternal(owner, type);
	}
	
	private List<Event> getEventsOwnedByInternal (UserAccount owner, String typeFilter){
		VNC.AssertNotNull(owner, "user");
		// Owner match always applies. The type condition is ANDed only when given.
		QueryBuilder qb =  newQuery().addOwnerAccount(owner);
		if(typeFilter != null)
			qb.addType(typeFilter);
		return qb.selectToList();
		
	}
	
	/**
	 * performs an upsert of the passed event
	 */
	@Override
	public Event save(Event event) {
		VNC.AssertNotNull(event, "event");
		if(event.getType() == "vnctalk_conference"){
		}
		return super.save(event);
	}
	
	/**
	 * performs an upsert of passed events
	 */
	@Override
	protected Collection<Event> save(Collection<Event> events) {
		VNC.AssertNotNull(events, "events to save");
		// Each event goes through save(Event) in turn rather than a bulk call, so per-event
		// handling applies. Results keep the iteration order.
		List<Event> savedEvents = new ArrayList<Event>();
		for(Event event : events){
			savedEvents.add(save(event));
		}
		return savedEvents;
	}
	
	/**
	 * delete passed events
	 */
	@Override
	public void delete(Collection<Event> events) {
		VNC.AssertNotNull(events, "events to delete");
		// Each event goes through delete(Event) in turn, so each one is logged and handled singly.
		for(Event event : events){
			delete(event);
		}
	}
	
	/**
	 * delete passed event
	 */
	@Override
	public void delete(Event event) {
		VNC.AssertNotNull(event, "event to delete");
		debug("deleting " +event);
		if(event.getType() == "vnctalk_conference"){
		}
		
		super.delete(event);
	}
	
}
