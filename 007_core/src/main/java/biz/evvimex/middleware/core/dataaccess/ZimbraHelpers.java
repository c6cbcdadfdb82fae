/*
 * Static converters from Zimbra SOAP response objects to middleware values: appointment search
 * hits into EventData lists, and account attributes into dates.
 */
package biz.evvimex.middleware.core.dataaccess;

import biz.evvimex.middleware.model.EventData;
import biz.evvimex.middleware.model.FreeBusyState;
import biz.evvimex.zimbraconnector.zimbraAdmin.AccountInfo;
import biz.evvimex.zimbraconnector.zimbraAdmin.Attr;
import biz.evvimex.zimbraconnector.zimbraMail.AppointmentHitInfo;
import biz.evvimex.zimbraconnector.zimbraMail.LegacyInstanceDataInfo;
import biz.evvimex.zimbraconnector.zimbraMail.SearchResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ZimbraHelpers {

	/**
	 * Maps the appointment hits of an appointment search to event data, one entry per expanded instance
	 * (or one without times for a hit without instances). Attendees are filled by
	 * ZimbraInstance.user_loadAppointmentInviteStatus.
	 */
	public static List<EventData> mapToEventData(SearchResponse response) {
		List<EventData> result = new ArrayList<EventData>();
		// A null response yields an empty, modifiable list rather than null.
		if (response == null) {
			return result;
		}
		// Hits of other kinds, such as messages or conversations, are skipped.
		for (Object hit : response.getHitOrCOrM()) {
			if (!(hit instanceof AppointmentHitInfo)) {
				continue;
			}
			AppointmentHitInfo appt = (AppointmentHitInfo) hit;
			// A single null entry makes the loop below emit one event without start and end times
			// for a hit that has no instances.
			List<LegacyInstanceDataInfo> instances = appt.getInst().isEmpty()
					? Collections.<LegacyInstanceDataInfo>singletonList(null) : appt.getInst();
			for (LegacyInstanceDataInfo instance : instances) {
				EventData eventData = new EventData();
				eventData.zimbraId = appt.getId();
				eventData.name = appt.getName();
				eventData.organizer = appt.getOr() == null ? null : appt.getOr().getA();
				eventData.description = appt.getFr();
				eventData.isAllDay = Boolean.TRUE.equals(appt.isAllDay());
				if (StringUtils.isNotEmpty(appt.getFb())) {
					eventData.freeBusyState = FreeBusyState.getByZimbraValue(appt.getFb());
				}
				if (appt.getDur() != null) {
					// The duration arrives in milliseconds, and integer division drops partial
					// minutes, so 5,430,000 ms becomes 90.
					eventData.durationMinutes = (int) (appt.getDur().longValue() / 60000L);
				}
				if (instance != null && instance.getS() != null) {
					eventData.startTime = new Date(instance.getS().longValue());
					// End is start plus duration; without a duration, the end equals the start.
					eventData.endTime = new Date(instance.getS().longValue() + (appt.getDur() == null ? 0L : appt.getDur().longValue()));
				}
				result.add(eventData);
			}
		}
		return result;
	}

	/**
	 * Value of an account attribute parsed as date, null if missing or not parseable.
	 */
	public static Date getAttrValueAsDate(AccountInfo info, String attrName, String pattern) {
		// The first attribute with this name and a non-empty value decides. If it fails to parse,
		// null is returned without trying later attributes.
		for (Attr attr : info.getA()) {
			if (attrName.equals(attr.getN()) && StringUtils.isNotEmpty(attr.getValue())) {
				try {
					return new SimpleDateFormat(pattern).parse(attr.getValue());
				} catch (ParseException e) {
					return null;
				}
			}
		}
		return null;
	}
}
