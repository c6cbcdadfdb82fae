/*
 * Handles one calendar appointment and three kinds of children, each loaded lazily. Mandatory and
 * optional attendees are built by fetching the appointment's EventData and resolving each user
 * name to an account id through the admin API. Attachments are built by walking the MIME parts of
 * the raw appointment. Every change to attendees or attachments resends the whole EventData
 * through user_modifyAppointment, along with the part numbers of the attachments to keep. The
 * affected attendee cache is then set to null, so the next read reloads it from the server. The
 * caches are guarded by synchronized(this).
 */
package biz.evvimex.middleware.core.axf.items.appointments.zimbra;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.axf.AXFInputException;
import biz.evvimex.middleware.core.axf.AXFProcessingException;
import biz.evvimex.middleware.core.axf.AXFRequest;
import biz.evvimex.middleware.core.axf.AXFTypeInfo;
import biz.evvimex.middleware.core.axf.items.Item;
import biz.evvimex.middleware.core.axf.items.messages.zimbra.ZimbraAttachmentContainer;
import biz.evvimex.middleware.core.axf.items.zimbra.ZimbraAttachment;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.model.EventData;
import biz.evvimex.middleware.model.FreeBusyState;
import biz.evvimex.zimbraconnector.zimbraAdmin.AccountInfo;
import biz.evvimex.zimbraconnector.zimbraMail.CalendarItemInfo;
import biz.evvimex.zimbraconnector.zimbraMail.Folder;
import biz.evvimex.zimbraconnector.zimbraMail.GetAppointmentResponse;
import biz.evvimex.zimbraconnector.zimbraMail.Invitation;
import biz.evvimex.zimbraconnector.zimbraMail.ItemActionResponse;
import biz.evvimex.zimbraconnector.zimbraMail.ModifyAppointmentResponse;
import biz.evvimex.zimbraconnector.zimbraMail.PartInfo;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * handle properties and sub items of appointment resource. the subitems are: mandatory attendees, optional attendees
 * and attachments of an appointment
 * 
 *
 */
public class ZimbraAppointment extends ZimbraAttachmentContainer {
	private static final String LOGTAG = ZimbraAppointment.class.getSimpleName();
	/**
	 * Filled once in the static block and shared by every instance; handed to the superclass
	 * constructor together with the Appointment type.
	 */
	private static final Set<AXFTypeInfo> ChildTypes = new HashSet<>();
	static {
		ChildTypes.add(OptionalAttendee.TypeInfo);
		ChildTypes.add(MandatoryAttendee.TypeInfo);
		ChildTypes.add(ZimbraAttachment.TypeInfo);
	}
	private final ZimbraInstance zimbraInstance;
	private String appointmentId;
	private CalendarItemInfo appointment;
	private Folder parentFolder;
	/**
	 * The appointment fields getFieldValue reads. Field-level modifications fall back to these
	 * values, and attendee and attachment changes resend them. Refreshed from the server after
	 * addAttendee and modifyAppointmentField.
	 */
	private EventData eventData;
	private boolean isDraft;
	private ZimbraInstance.InviteStatus inviteStatus;
	private String autoHtmlNote;
	/**
	 * null means not loaded or invalidated; readChildren rebuilds a map only while it is null.
	 */
	private Map<String, MandatoryAttendee> mandatoryAttendees = null;
	private Map<String, OptionalAttendee> optionalAttendees = null;
	/**
	 * null until readAppointment runs; processMimeParts replaces it with a new map on each read,
	 * keyed by part number.
	 */
	private Map<String, Item> attachments;

	public ZimbraAppointment(ZimbraInstance zimbraInstance, EventData eventData, String appointmentId,
			Folder parentFolder) {
		super(zimbraInstance, appointmentId, AXFTypeInfo.Appointment, ChildTypes);
		this.zimbraInstance = zimbraInstance;
		this.eventData = eventData;
		this.appointmentId = appointmentId;
		this.parentFolder = parentFolder;
	}

	@Override
	public String getParentFolderID() {
		return parentFolder.getId();
	}

	@Override
	protected Folder getFolder() {
		return parentFolder;
	}

	/**
	 * Return the id of the appointment represented by this object
	 * 
	 * @see biz.evvimex.middleware.core.axf.items.Item#getNodeName()
	 */
	@Override
	public String getNodeName() {
		return appointmentId;
	}

	private Map<String, Item> getAttachments() {
		// Loads the raw appointment on first use; readAppointment(false) does not refetch when the
		// appointment is already held.
		if (attachments == null)
			readAppointment(false);
		return attachments;
	}

	private String[] getAttachmentPartNumbers() {
		// The key order follows HashMap iteration, so the order of part numbers sent to the server
		// is not fixed.
		return getAttachments().keySet().toArray(new String[getAttachments().size()]);
	}

	@Override
	public final Iterable<Item> getDirectChilds(Set<AXFTypeInfo> types) {
		// readChildren uses the same per-type test as the checks below, so each map collected here
		// has just been loaded if it was null.
		readChildren(types);
		List<Item> items = new ArrayList<>();
		if (VNC.isNullOrEmptyOrContains(types, MandatoryAttendee.TypeInfo)) {
			synchronized (this) {
				items.addAll(mandatoryAttendees.values());
			}
		}
		if (VNC.isNullOrEmptyOrContains(types, OptionalAttendee.TypeInfo)) {
			synchronized (this) {
				items.addAll(optionalAttendees.values());
			}
		}
		if (VNC.isNullOrEmptyOrContains(types, ZimbraAttachment.TypeInfo)) {
			synchronized (this) {
				items.addAll(attachments.values());
			}
		}
		return items;
	}

	private void readChildren(Set<AXFTypeInfo> types) {
		// The new map is assigned before it is filled. Each attendee name costs one admin account
		// lookup, and entries are keyed by account id.
		if (mandatoryAttendees == null && VNC.isNullOrEmptyOrContains(types, MandatoryAttendee.TypeInfo)) {
			synchronized (this) {
				mandatoryAttendees = new HashMap<>();
				// This local copy shadows the eventData field; the field itself is not refreshed
				// here.
				EventData eventData = zimbraInstance.user_getAppointment(getNodeName(), true);
				for (String attendee : eventData.mandatoryAttendees) {
					AccountInfo accountInfo = zimbraInstance.admin_getAccountInfoByUserName(attendee, true);
					mandatoryAttendees.put(accountInfo.getId(),
							new MandatoryAttendee(ZimbraAppointment.this, accountInfo.getId(), attendee));
				}
			}
		}
		if (optionalAttendees == null && VNC.isNullOrEmptyOrContains(types, OptionalAttendee.TypeInfo)) {
			synchronized (this) {
				optionalAttendees = new HashMap<>();
				EventData eventData = zimbraInstance.user_getAppointment(getNodeName(), true);
				for (String attendee : eventData.optionalAttendees) {
					AccountInfo accountInfo = zimbraInstance.admin_getAccountInfoByUserName(attendee, true);
					optionalAttendees.put(accountInfo.getId(),
							new OptionalAttendee(ZimbraAppointment.this, accountInfo.getId(), attendee));
				}
			}
		}
		// Attachments come from the raw appointment's MIME parts, not from EventData.
		if (attachments == null && VNC.isNullOrEmptyOrContains(types, ZimbraAttachment.TypeInfo))
			readAppointment(false);
	}

	@Override
	public Item createDirectChild(AXFRequest parameters) {
		Log.debug(LOGTAG, "called: createDirectChild(" + parameters + ")");
		JsonObject jo = parameters.readJSONInputAsJsonObject();
		String type = VNC.getStringOrNull(jo, "_type");
		// A _type outside LocallyContainedTypes is rejected with AXFInputException before anything
		// is sent to the server.
		if (!LocallyContainedTypes.stream().anyMatch(ctype -> ctype.TypeName.equals(type)))
			throw new AXFInputException("can't create item of type " + type + " in this type of container");
		if (OptionalAttendee.TypeInfo.TypeName.equals(type)) {
			addAttendee(jo);
			synchronized (this) {
				optionalAttendees = null;
			}
			// The returned object is built from the request's attendeeId and userName, while
			// addAttendee read the name to add from the "optionalAttendee" key. The constructor's
			// checks fail if either value is missing or empty.
			return new OptionalAttendee(this, VNC.getStringOrNull(jo, "attendeeId"), VNC.getStringOrNull(jo, "userName"));
		} else if (MandatoryAttendee.TypeInfo.TypeName.equals(type)) {
			addAttendee(jo);
			synchronized (this) {
				mandatoryAttendees = null;
			}
			return new MandatoryAttendee(this, VNC.getStringOrNull(jo, "attendeeId"), VNC.getStringOrNull(jo, "userName"));
		} else if (ZimbraAttachment.TypeInfo.TypeName.equals(type)) {
			String newAttachmentID = VNC.getStringOrNull(jo, "upload_id");
			List<String> oldAttachemntsPartNumbers = new ArrayList<>();
			for (Item att : getAttachments().values()) {
				oldAttachemntsPartNumbers.add(((ZimbraAttachment) att).getFieldValue("part"));
			}
			// The upload id is sent together with every existing part number, so the existing
			// attachments are kept alongside the new one.
			ModifyAppointmentResponse mar = zimbraInstance.user_modifyAppointment(appointmentId, eventData,
					newAttachmentID, oldAttachemntsPartNumbers.toArray(new String[oldAttachemntsPartNumbers.size()]));
			// A missing echo message means the server did not return the saved appointment, so
			// creation is reported as failed.
			if (mar == null || mar.getEcho() == null || mar.getEcho().getM() == null)
				throw new AXFProcessingException("couldn't create attachment");
			// readAppointment(true) makes processMimeParts build a new map, so this reference
			// keeps the old contents for comparison.
			Map<String, Item> formerAttachments = attachments;
			readAppointment(true);
			for (Item attachment : getAttachments().values()) {
				// Reread builds new objects for every part, so the match depends on how
				// ZimbraAttachment compares for equality. With several unmatched entries, the
				// first in HashMap order is returned.
				if (!formerAttachments.containsValue(attachment))
					return attachment;
			}
			throw new AXFProcessingException("couldn't find attachment in saved message");
		}
		// Reached for a type that passes the LocallyContainedTypes check but is none of the three
		// handled above.
		return null;
	}

	@Override
	public Item getChildByNodeName(String nodeName) {
		Item item = null;
		Set<AXFTypeInfo> types = new HashSet<>();
		types.add(MandatoryAttendee.TypeInfo);
		readChildren(types);
		synchronized (this) {
			item = mandatoryAttendees.get(nodeName);
		}
		if (item != null)
			return item;
		types = new HashSet<>();
		types.add(OptionalAttendee.TypeInfo);
		readChildren(types);
		item = optionalAttendees.get(nodeName);
		if (item != null)
			return item;
		types = new HashSet<>();
		types.add(ZimbraAttachment.TypeInfo);
		readChildren(types);
		synchronized (this) {
			item = attachments.get(nodeName);
		}
		if (item != null)
			return item;

		return null;
	}

	@Override
	public boolean modify(AXFRequest parameters) {
		Log.debug(LOGTAG, "called: modify(" + parameters + ")");
		boolean isModified = false;
		JsonObject jo = parameters.readJSONInputAsJsonObject();
		// A null value throws NullPointerException in the switch; unhandled values return false.
		String operationType = VNC.getStringOrNull(jo, "_operationType");
		switch (operationType) {
		case "move":
			isModified = moveAppointment(jo);
			break;
		case "modifyField":
			isModified = modifyAppointmentField(jo);
			break;
		}
		return isModified;
	}

	private boolean moveAppointment(JsonObject jo) {
		// Without a target folder nothing is sent and the call still counts as success; false only
		// when user_moveItem returns null.
		String value = VNC.getStringOrNull(jo, "parent_node_name");
		if (value != null) {
			Log.debug(LOGTAG, "  moving appointment to calendar " + value);
			ItemActionResponse far = zimbraInstance.user_moveItem(getNodeName(), value);
			if (far == null)
				return false;
		}
		return true;
	}

	/*
	 * Add a mandatory or optional attendee to the appointment
	 */
	private boolean addAttendee(JsonObject jo) {
		// Refetched first so the new name is added to the server's current lists, not to an older
		// copy held in the field.
		eventData = zimbraInstance.user_getAppointment(appointmentId, true);
		String type = VNC.getStringOrNull(jo, "_type");
		if (MandatoryAttendee.TypeInfo.TypeName.equals(type))
			synchronized (this) {
				eventData.mandatoryAttendees.add(VNC.getStringOrNull(jo, "mandatoryAttendee"));
				mandatoryAttendees = null;
			}
		else if (OptionalAttendee.TypeInfo.TypeName.equals(type))
			synchronized (this) {
				eventData.optionalAttendees.add(VNC.getStringOrNull(jo, "optionalAttendee"));
				optionalAttendees = null;
			}
		// no new attachment upload id as we don't modify attachments
		zimbraInstance.user_modifyAppointment(appointmentId, eventData, null, getAttachmentPartNumbers());
		return true;
	}

	/*
	 * modify the values of the appointment fields
	 */
	private boolean modifyAppointmentField(JsonObject jo) {
		// These locals shadow the cache fields of the same names, which is why the cache fields
		// are reached through this. below.
		List<String> mandatoryAttendees = null;
		List<String> optionalAttendees = null;
		// Builds a fresh EventData: each field takes the request value when present, otherwise the
		// current value. A given attendee array replaces the whole list.
		EventData ed = new EventData();

		if (jo.has("mandatoryAttendees")) {
			mandatoryAttendees = VNC
					.getStringListFromJsonArray(VNC.getJsonArrayOrNull(jo, "mandatoryAttendees"));
		}

		if (jo.has("optionalAttendees")) {
			optionalAttendees = VNC
					.getStringListFromJsonArray(VNC.getJsonArrayOrNull(jo, "optionalAttendees"));
		}

		ed.organizer = getUpdatedStringFieldValue(jo, "organizer");
		ed.name = getUpdatedStringFieldValue(jo, "title");
		// The fallback parses getFieldValue's String.valueOf(getTime()); a stored 3600000 ms gives
		// "3600000", which parses back to the same long.
		ed.startTime = new Date(getUpdatedLongFieldValue(jo, "startTime"));
		ed.endTime = new Date(getUpdatedLongFieldValue(jo, "endTime"));
		Boolean isAllDay = VNC.getBooleanOrNull(jo, "isAllDay");
		// Tested against null so an explicit false in the request still overrides the stored true.
		ed.isAllDay = isAllDay != null ? isAllDay : eventData.isAllDay;
		String fb = VNC.getStringOrNull(jo, "freeBusyState");
		// FreeBusyState.valueOf throws IllegalArgumentException for a name that is not one of its
		// constants.
		ed.freeBusyState = fb != null ? FreeBusyState.valueOf(fb) : eventData.freeBusyState;
		ed.description = getUpdatedStringFieldValue(jo, "description");
		if (mandatoryAttendees != null)
			synchronized (this) {
				ed.mandatoryAttendees.addAll(mandatoryAttendees);
				this.mandatoryAttendees = null;
			}
		else
			ed.mandatoryAttendees.addAll(eventData.mandatoryAttendees);
		if (optionalAttendees != null)
			synchronized (this) {
				ed.optionalAttendees.addAll(optionalAttendees);
				this.optionalAttendees = null;
			}
		else
			ed.optionalAttendees.addAll(eventData.optionalAttendees);
		// no new attachment upload id as we don't modify attachments
		zimbraInstance.user_modifyAppointment(appointmentId, ed, null, getAttachmentPartNumbers());
		// Reread so later fallbacks and getFieldValue see what the server stored, not the request
		// values.
		eventData = zimbraInstance.user_getAppointment(appointmentId, true);
		return true;
	}

	private String getUpdatedStringFieldValue(JsonObject jo, String fieldName) {
		// An empty string in the request counts as present and overwrites the stored value. A key
		// that getFieldValue does not know gives null.
		return VNC.getStringOrNull(jo, fieldName) != null ? VNC.getStringOrNull(jo, fieldName) : getFieldValue(fieldName);
	}

	private long getUpdatedLongFieldValue(JsonObject jo, String fieldName) {
		// When the request lacks the key, a null stored date makes getFieldValue throw
		// NullPointerException.
		return VNC.getLongOrNull(jo, fieldName) != null ? VNC.getLongOrNull(jo, fieldName)
				: Long.parseLong(getFieldValue(fieldName));
	}

	@Override
	public boolean trash() {
		zimbraInstance.user_trashItem(appointmentId);
		return true;
	}

	@Override
	public boolean delete() {
		zimbraInstance.user_deleteItem(appointmentId);
		return true;
	}

	@Override
	public boolean deleteAttachment(String partNumberToDelete) {
		List<String> attachemntsPartNumbers = new ArrayList<>();
		for (Item att : getAttachments().values()) {
			String partNumber = ((ZimbraAttachment) att).getFieldValue("part");
			if (!StringUtils.equals(partNumber, partNumberToDelete))
				attachemntsPartNumbers.add(partNumber);
		}
		ModifyAppointmentResponse mar = zimbraInstance.user_modifyAppointment(appointmentId, eventData, null,
				attachemntsPartNumbers.toArray(new String[attachemntsPartNumbers.size()]));
		if (mar != null)
			return true;
		return false;
	}

	@Override
	public String getFieldValue(String fieldName) {
		// A null fieldName throws NullPointerException; unknown names return null.
		switch (fieldName) {
		case "title":
			return eventData.name;
		case "organizer": // the input name, read back when MODIFY leaves it out
		case "organiser":
			return eventData.organizer;
		case "startTime":
			return String.valueOf(eventData.startTime.getTime());
		case "endTime":
			return String.valueOf(eventData.endTime.getTime());
		case "isDraft":
			return String.valueOf(isDraft);
		case "inviteStatus":
			return String.valueOf(inviteStatus);
		case "autoHtmlNote":
			return autoHtmlNote;
		case "isAllDay":
			return String.valueOf(eventData.isAllDay);
		case "freeBusyState":
			return String.valueOf(eventData.freeBusyState);
		case "description":
			return eventData.description;
		}
		return null;
	}

	private void readAppointment(boolean reread) {
		synchronized (this) {
			// reread forces a fetch; otherwise the server is asked only when no appointment is
			// held. The lock is held across the server call.
			if (appointment == null || reread) {
				GetAppointmentResponse gar = zimbraInstance.user_getAppointment_base(getNodeName());
				appointment = gar.getAppt();
				processMimeParts();
			}
		}
	}

	private void processMimeParts() {
		this.attachments = new HashMap<>();
		// Only the first invitation is scanned, and entries that are not PartInfo are skipped.
		List<Object> mps = ((Invitation) appointment.getInv().get(0)).getMpOrShrOrDlSubs();
		for (Object o : mps) {
			if (!(o instanceof PartInfo))
				continue;
			PartInfo partInfo = (PartInfo) o;
			processMimeParts(partInfo);
		}
	}

	private void processMimeParts(PartInfo partInfo) {
		// Parts without a non-blank filename are not attachments, but their nested parts are still
		// walked, depth first.
		if (StringUtils.isNoneBlank(partInfo.getFilename())) {
			ZimbraAttachment att = ZimbraAttachment.createFrom(this, partInfo);
			// attachments was set just before the walk, so getAttachments does not call
			// readAppointment again. Parts with the same number overwrite each other.
			getAttachments().put(att.getFieldValue("part"), att);
		}
		for (PartInfo pi : partInfo.getMp()) {
			processMimeParts(pi);
		}
	}

	/**
	 * Delete relevant attendee from appointment (mail)
	 * 
	 * @param userName
	 *            user name of the attendee to remove
	 * @return always true
	 */
	public boolean deleteAttendee(String userName) {
		// Works on the held eventData without refetching it; removing a name that is absent
		// changes nothing. The server response is ignored, so this always returns true.
		eventData.mandatoryAttendees.remove(userName);
		eventData.optionalAttendees.remove(userName);
		zimbraInstance.user_modifyAppointment(appointmentId, eventData, null, getAttachmentPartNumbers());
		synchronized (this) {
			mandatoryAttendees = null;
			optionalAttendees = null;
		}
		return true;
	}
}
