/*
 * Holds one event as mutable public fields, with its attendees split into mandatory and optional
 * sets and a per-attendee participation status map. The constructor creates the three collections,
 * and since those fields are final, callers fill them rather than replace them. toString gives a
 * one-line summary, and dump adds one indented line per attendee, looking each status up in
 * participationStates.
 */
package biz.evvimex.middleware.model;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EventData {
	public EventData() {
		this.mandatoryAttendees = new HashSet<String>();
		this.optionalAttendees = new HashSet<String>();
		this.participationStates = new HashMap<String, ParticipationStatus>();
	}
	
	public int id;
	public String zimbraId;
	public String organizer;
	public String name;
	public Date startTime;
	public Date endTime;
	public int durationMinutes;
	public String description;
	public String eventType;
	public boolean isAllDay;
	public FreeBusyState freeBusyState;
	public final Set<String> mandatoryAttendees;
	public final Set<String> optionalAttendees;
	public final Map<String, ParticipationStatus> participationStates;
	
	public String toString() {
		return String.format("%s event %s organized by %s [%s - %s] (%d min) zId=%s", 
				this.eventType,
				this.name,
				this.organizer,
				this.startTime,
				this.endTime,
				this.durationMinutes,
				this.zimbraId);
	}
	
	public String dump() {
		StringBuilder out = new StringBuilder(this.toString()).append("\n");
		for (String s : this.mandatoryAttendees) {
			// get returns null for an attendee without a status entry, and that prints as "null".
			out.append("    req " + s + " " + this.participationStates.get(s)).append("\n");
		}
		for (String s : this.optionalAttendees) {
			out.append("    opt " + s + " " + this.participationStates.get(s)).append("\n");
		}
		return out.toString();
	}
}
