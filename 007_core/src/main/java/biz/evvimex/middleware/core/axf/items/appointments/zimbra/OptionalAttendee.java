/*
 * Represents one optional attendee of a ZimbraAppointment as a child item, with the account id as
 * node name and userName and attendeeId as readable fields. The constructor rejects a missing
 * appointment or an empty id or user name, so every instance holds all three. Deleting goes
 * through the appointment's deleteAttendee, which removes the name from both attendee lists and
 * resends the appointment. modify returns false for every operation it accepts, and trash returns
 * false.
 */
package biz.evvimex.middleware.core.axf.items.appointments.zimbra;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.axf.AXFRequest;
import biz.evvimex.middleware.core.axf.AXFTypeInfo;
import biz.evvimex.middleware.core.axf.items.Item;
import biz.evvimex.middleware.core.axf.items.contacts.zimbra.ZimbraContact;
import biz.evvimex.middleware.core.logging.Log;

import com.google.gson.JsonObject;

import java.util.Date;

/**
 * this class represent the OptionalAttendee field (mail) in an appointment
 * 
 *
 */
public class OptionalAttendee implements Item {
	private static final String LOGTAG = ZimbraContact.class.getSimpleName();
	/**
	 * The type name "optionalAttendee" is matched against the request's _type in
	 * ZimbraAppointment.createDirectChild, and the other two strings are the names getFieldValue
	 * answers to.
	 */
	public static final AXFTypeInfo TypeInfo = new AXFTypeInfo("optionalAttendee", "userName", "attendeeId");
	/**
	 * Used as the map key in the appointment's optional-attendee cache, so it must be the account
	 * id resolved for userName.
	 */
	private final String attendeeId;
	private ZimbraAppointment appointment;
	private String userName;

	public OptionalAttendee(ZimbraAppointment appointment, String attendeeId, String userName) {
		// These checks run before any field is set, so a failing check leaves no partly built
		// object. ZimbraAppointment.createDirectChild relies on this when it builds an instance
		// from request values.
		VNC.AssertNotNull(appointment, "aapointment");
		VNC.AssertNotNullOrEmpty(attendeeId, "attendeeId");
		VNC.AssertNotNullOrEmpty(userName, "userName");
		this.appointment = appointment;
		this.attendeeId = attendeeId;
		this.userName = userName;
	}

	/**
	 * Return the id of the attendee represented by this object
	 * 
	 * @see biz.evvimex.middleware.core.axf.items.Item#getNodeName()
	 */
	@Override
	public String getNodeName() {
		return attendeeId;
	}

	@Override
	public AXFTypeInfo getType() {
		return TypeInfo;
	}

	@Override
	public Date getLastModified() {
		return null;
	}

	@Override
	public boolean modify(AXFRequest parameters) {
		Log.debug(LOGTAG, "called: modify(" + parameters + ")");
		boolean isModified = false;
		JsonObject jo = parameters.readJSONInputAsJsonObject();
		// The key is "opertaionType", as spelled; a null value makes the String switch throw
		// NullPointerException.
		String opertaionType = VNC.getStringOrNull(jo, "opertaionType");
		switch (opertaionType) {
		case "modifyField":
			// modifyAttendeeField returns false, so even a "modifyField" request reports no
			// change.
			isModified = modifyAttendeeField(jo);
			break;
		}
		return isModified;
	}

	private boolean modifyAttendeeField(JsonObject jo) {
		return false;
	}

	@Override
	public boolean trash() {
		return false;
	}

	@Override
	public boolean delete() {
		// The appointment removes the name from both of its lists, not just the optional one.
		return appointment.deleteAttendee(userName);
	}

	@Override
	public String getFieldValue(String fieldName) {
		// A null fieldName throws NullPointerException; unknown names give null.
		switch (fieldName) {
		case "userName":
			return userName;
		case "attendeeId":
			return attendeeId;
		}
		return null;
	}
}
