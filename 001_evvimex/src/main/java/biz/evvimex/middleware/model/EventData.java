/*
 * Mutable record of one calendar event: timing, organizer, type, free/busy state, and attendees
 * split into required and optional sets. Each attendee's reply is kept in a map keyed by attendee.
 * toString gives a one-line summary and dump appends one line per attendee.
 */
package biz.evvimex.middleware.model;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EventData {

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

	public final Set<String> mandatoryAttendees = new HashSet<>();
	public final Set<String> optionalAttendees = new HashSet<>();
	public final Map<String, ParticipationStatus> participationStates = new HashMap<>();

	@Override
	public String toString() {
		return String.format(
				"%s event %s organized by %s [%s - %s] (%d min) zId=%s",
				eventType, name, organizer, startTime, endTime,
				durationMinutes, zimbraId);
	}

	/**
	 * Lists required attendees first, then optional ones, each set in hash order rather than
	 * insertion order; an attendee with no entry in participationStates prints null as its status.
	 */
	public String dump() {
		final StringBuilder result = new StringBuilder(toString())
				.append("\n");
		for (final String attendee : mandatoryAttendees) {
			result.append(String.format("    req %s %s", attendee,
					participationStates.get(attendee))).append("\n");
		}
		for (final String attendee : optionalAttendees) {
			result.append(String.format("    opt %s %s", attendee,
					participationStates.get(attendee))).append("\n");
		}
		return result.toString();
	}
}
