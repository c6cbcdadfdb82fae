/*
 * Stores and looks up conferences as generic events of type "vnctalk_conference" in the event
 * store of a DirectoryData context. Each conference wraps an underlying Event. Creating one saves
 * the wrapper's base event, and reads turn the events they find back into wrappers bound to the
 * same context. User-based calls first resolve the user name to an account, and do nothing or
 * return an empty list when no account matches.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.model.Event;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.core.model.VNCTalkConference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class VNCTalkConferenceFacade
{

	private final DirectoryData dataContext;
	
	public VNCTalkConferenceFacade(DirectoryData dataContext)
	{
		VNC.AssertNotNull(dataContext, "dataContext");
		this.dataContext = dataContext;
	}
	
	public VNCTalkConference create(UserAccount owner, String title, Date startTime, Date endTime, String description)
	{
		VNCTalkConference conf = new VNCTalkConference(owner, title, startTime, endTime, description, this.dataContext);
		// The conference is built first and only its base event is persisted through the event
		// store.
		this.dataContext.Events.save(conf.getBaseEvent());
		
		return conf;
	}

	public void delete(int id)
	{
		// An id with no matching event is ignored rather than passed to delete.
		Event existing = this.dataContext.Events.getById(id);
		if (existing != null)
			this.dataContext.Events.delete(existing);
	}
	
	public void deleteOwnedBy(String userName)
	{
		UserAccount owner = this.dataContext.UserAccounts().getByUserName(userName);
		if (owner == null)
			return;
		
		// Only events of the conference type owned by this account are removed.
		Collection<Event> ownedSesssions = this.dataContext.Events.getEventsOwnedBy(owner, "vnctalk_conference");
		this.dataContext.Events.delete(ownedSesssions);
	}

	public List<VNCTalkConference> getOwnedBy(String userName)
	{
		UserAccount owner = this.dataContext.UserAccounts().getByUserName(userName);
		if (owner == null)
			return new ArrayList<>();
		
		return this.map(this.dataContext.Events.getEventsOwnedBy(owner, "vnctalk_conference"));
	}

	public VNCTalkConference get(int id)
	{
		Event existing = this.dataContext.Events.getById(id);
		if (existing != null)
			return new VNCTalkConference(existing, this.dataContext);
		else
			return null;
	}
	
	public List<VNCTalkConference> get(String title, Date startTime)
	{
		// Filters by the given start time and title, restricted to the conference type.
		return this.map(this.dataContext.Events.newQuery()
				.addStartTime(startTime)
				.addName(title)
				.addType("vnctalk_conference")
				.selectToList());
	}
	
	public List<VNCTalkConference> getBetween(Date rangeStart, Date rangeEnd)
	{
		// Both bounds are inclusive: a 10:00–11:00 conference is found for a range of 10:00–11:00
		// but not for 10:30–11:00, because its start must be at or after rangeStart.
		return this.map(this.dataContext.Events.newQuery()
				.addStartTimeAfterOrAt(rangeStart)
				.addEndTimeBeforeOrAt(rangeEnd)
				.addType("vnctalk_conference")
				.selectToList());
	}

	/**
	 * Wraps each event in iteration order into a new list, so an empty collection gives an empty
	 * list.
	 */
	private List<VNCTalkConference> map(Collection<Event> events)
	{
		List<VNCTalkConference> returnMe = new ArrayList<>();
		for (Event e : events)
			returnMe.add(new VNCTalkConference(e, this.dataContext));
		return returnMe;
	}

}
