/*
 * Maps one Zimbra folder onto the AXF container interface, so subclasses only have to supply the
 * backing Folder through getFolder. Listing gathers subfolders, messages, contacts, calendars and
 * appointments from separate Zimbra queries, each gated by the requested types narrowed to the
 * locally contained ones. Creation reads the request JSON, checks its "_type" against the
 * contained types, and dispatches to folder creation, draft saving, contact creation or
 * appointment creation, wrapping each result in the matching item class. Lookup by node name goes
 * through getItemByNodeName, which treats hyphenated names as folder uuids and others as item ids;
 * getChildByNodeName then keeps only items whose parent folder is this one. Rename, move, trash
 * and delete all act on this folder's id.
 */
package biz.evvimex.middleware.core.axf.items.messages.zimbra;

import biz.evvimex.common.Lazy;
import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.axf.AXFInputException;
import biz.evvimex.middleware.core.axf.AXFPath;
import biz.evvimex.middleware.core.axf.AXFPathPointer;
import biz.evvimex.middleware.core.axf.AXFProcessingException;
import biz.evvimex.middleware.core.axf.AXFRequest;
import biz.evvimex.middleware.core.axf.AXFTypeInfo;
import biz.evvimex.middleware.core.axf.SearchResult;
import biz.evvimex.middleware.core.axf.items.BaseContainerHandler;
import biz.evvimex.middleware.core.axf.items.Item;
import biz.evvimex.middleware.core.axf.items.appointments.zimbra.ZimbraAppointment;
import biz.evvimex.middleware.core.axf.items.appointments.zimbra.ZimbraCalendar;
import biz.evvimex.middleware.core.axf.items.contacts.zimbra.ZimbraContact;
import biz.evvimex.middleware.core.axf.items.contacts.zimbra.ZimbraContactFolder;
import biz.evvimex.middleware.core.axf.items.zimbra.ZimbraItem;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.model.EventData;
import biz.evvimex.middleware.model.FreeBusyState;
import biz.evvimex.zimbraconnector.zimbra.SimpleSearchHit;
import biz.evvimex.zimbraconnector.zimbraMail.AppointmentHitInfo;
import biz.evvimex.zimbraconnector.zimbraMail.ContactInfo;
import biz.evvimex.zimbraconnector.zimbraMail.ContactSpec;
import biz.evvimex.zimbraconnector.zimbraMail.CreateAppointmentResponse;
import biz.evvimex.zimbraconnector.zimbraMail.CreateContactResponse;
import biz.evvimex.zimbraconnector.zimbraMail.CreateFolderResponse;
import biz.evvimex.zimbraconnector.zimbraMail.Folder;
import biz.evvimex.zimbraconnector.zimbraMail.GetContactsResponse;
import biz.evvimex.zimbraconnector.zimbraMail.ItemActionResponse;
import biz.evvimex.zimbraconnector.zimbraMail.MessageHitInfo;
import biz.evvimex.zimbraconnector.zimbraMail.SaveDraftResponse;
import biz.evvimex.zimbraconnector.zimbraMail.SearchResponse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.time.DateUtils;

public abstract class ZimbraContainer extends BaseContainerHandler implements ZimbraItem {

	private static final String LOGTAG = ZimbraContainer.class.getSimpleName();
	/**
	 * Connection used for every query and mutation in this class; it is handed on unchanged to
	 * each child item constructed here.
	 */
	protected final ZimbraInstance zimbraInstance;

	/**
	 * Supplies the Zimbra folder this container stands for. Its uuid, id, parent id and name drive
	 * every lookup and action below, so it must be available before any of them runs.
	 */
	protected abstract Folder getFolder();

	protected ZimbraContainer(ZimbraInstance zimbraInstance, String nodeName, AXFTypeInfo contentType, final Set<AXFTypeInfo> childContentTypes) {
		super(nodeName, contentType, childContentTypes);
		this.zimbraInstance = zimbraInstance;
	}

	@Override
	public Iterable<Item> getDirectChilds(final Set<AXFTypeInfo> _types) {
		final Collection<Item> items = new ArrayList<>();

		// Copies the requested types so that the narrowing below never alters the caller's set; a
		// null argument counts as no filter.
		Set<AXFTypeInfo> types = new HashSet<>();
		if (_types != null) {
			types.addAll(_types);
		}

		// Requested types are cut down to those this container holds, and an unfiltered request
		// asks for all of them. When none of the requested types is held here, retainAll leaves
		// the set empty, and the checks below then decide on that empty set.
		if (types.size() > 0) {
			types.retainAll(LocallyContainedTypes);
		} else {
			types.addAll(LocallyContainedTypes);
		}

		// The folder-structure query fetches depth-1 children under this folder's uuid. It is
		// wrapped in a Lazy and read through get() only by the mail-folder, contact-folder and
		// calendar branches, so a request for messages alone need not touch it.
		final Lazy<List<Folder>> zimbraFolders = new Lazy<>(() -> this.zimbraInstance.user_getFolderStructure(null, this.getFolder().getUuid(), null, 1).getFolder().getFolderOrLinkOrSearch());

		if (VNC.isNullOrEmptyOrContains(types, AXFTypeInfo.MailFolder)) {
			zimbraFolders.get().forEach(folder -> {
				if (ZimbraInstance.FolderType.MESSAGE.value.equals(folder.getView())) {
					items.add(new ZimbraMailFolder(this.zimbraInstance, folder));
				}
			});
			// This second pass adds any child whose flag string contains "y", whatever its view.
			// It matches the null-view case in getItemByNodeName, so such folders are listed and
			// resolvable alike.
			zimbraFolders.get().forEach(folder -> {
				if ((folder.getF() != null) && folder.getF().contains("y")) {
					items.add(new ZimbraMailFolder(this.zimbraInstance, folder));
				}
			});
		}

		if (VNC.isNullOrEmptyOrContains(types, AXFTypeInfo.MailMessage)) {

			// Messages are found by searching on this folder's numeric id rather than its uuid.
			// Every hit is read as a SimpleSearchHit, and only its id is passed on to
			// ZimbraMailMessage.
			SearchResponse sr = this.zimbraInstance.user_searchEmails("inid:" + getFolder().getId(), true);

			for (Object o : sr.getHitOrCOrM()) {
				items.add(new ZimbraMailMessage(this.zimbraInstance, ((SimpleSearchHit) o).getId()));
			}

		}

		if (VNC.isNullOrEmptyOrContains(types, AXFTypeInfo.ContactFolder)) {
			zimbraFolders.get().forEach(folder -> {
				if (ZimbraInstance.FolderType.CONTACT.value.equals(folder.getView())) {
					items.add(new ZimbraContactFolder(this.zimbraInstance, folder));
				}
			});
		}

		if (VNC.isNullOrEmptyOrContains(types, AXFTypeInfo.Contact)) {

			// Each contact is given this folder's id as its parent, which is what
			// getChildByNodeName later compares against.
			GetContactsResponse gcr = this.zimbraInstance.user_getContactsByFolder(this.getFolder().getId());

			List<ContactInfo> contactInfos = gcr.getCn();

			for (ContactInfo cf : contactInfos) {
				items.add(new ZimbraContact(this.zimbraInstance, this.getFolder().getId(), cf, cf.getId()));
			}
		}

		// Only the first child whose absolute path is exactly "/Calendar" is taken. Because only
		// depth-1 children are searched, it can only match when this folder is the root.
		if (VNC.isNullOrEmptyOrContains(types, AXFTypeInfo.Calendar)) {
			// Only the top-level "/Calendar" folder is listed
			final Optional<Folder> op = zimbraFolders.get().stream().filter(folder -> "/Calendar".equals(folder.getAbsFolderPath())).findFirst();

			if (op.isPresent()) {
				items.add(new ZimbraCalendar(this.zimbraInstance, op.get()));
			}
		}

		if (VNC.isNullOrEmptyOrContains(types, AXFTypeInfo.Appointment)) {

			// The search window runs from epoch millisecond 0 up to 365 days after the current
			// time, so appointments starting later than that are not listed.
			final List<EventData> result = this.zimbraInstance.user_searchAppointments(null, this.getFolder().getId(), null, 0L, DateUtils.addDays(new Date(), 365).getTime(), true);

			for (EventData eventData : result) {
				items.add(new ZimbraAppointment(this.zimbraInstance, eventData, eventData.zimbraId, this.getFolder()));
			}

		}

		return items;
	}

	/**
	 * gets a child node by relative path
	 */
	@Override
	public final Item getItemByPath(AXFPathPointer relativePath) {
		return super.getItemByPath(relativePath);
	}

	@Override
	public Item createDirectChild(final AXFRequest parameters) {

		Log.debug(LOGTAG, "called: createDirectChild(" + parameters + ")");

		JsonObject jo = parameters.readJSONInputAsJsonObject();
		// A missing "_type" yields null, which matches no contained type name, so the check below
		// rejects it.
		final String type = VNC.getStringOrNull(jo, "_type");

		// Rejects any type this container cannot hold before any server call is made. For example,
		// "Contact" sent to a container whose contained types lack Contact fails here.
		if (!this.LocallyContainedTypes.stream().anyMatch(ctype -> ctype.TypeName.equals(type))) {
			throw new AXFInputException("can't create item of type " + type + " in this type of container");
		}

		if (AXFTypeInfo.MailFolder.TypeName.equals(type)) {
			String foldername = VNC.getStringOrNull(jo, "name");
			VNC.AssertNotNullOrEmpty(foldername, "foldername");
			final Folder folder = createSubFolder(ZimbraInstance.FolderType.MESSAGE, foldername, this.getFolder().getId());
			// createSubFolder already throws on a null response; this check covers a response that
			// carries no folder.
			if (folder == null) {
				throw new AXFProcessingException("could not create sub folder '" + foldername + "'");
			}
			return new ZimbraMailFolder(zimbraInstance, folder);
		} else if (AXFTypeInfo.MailMessage.TypeName.equals(type)) {
			// A response without a message counts as failure; otherwise the new message is
			// addressed by the returned message id.
			SaveDraftResponse sdr = ZimbraMailUtils.saveDraft(this.zimbraInstance, jo, false);

			if ((sdr == null) || (sdr.getM() == null)) {
				throw new AXFProcessingException("could not save draft");
			}

			return new ZimbraMailMessage(this.zimbraInstance, sdr.getM().getId());
		} else if (AXFTypeInfo.ContactFolder.TypeName.equals(type)) {
			String foldername = VNC.getStringOrNull(jo, "name");
			VNC.AssertNotNullOrEmpty(foldername, "foldername");
			final Folder folder = createSubFolder(ZimbraInstance.FolderType.CONTACT, foldername, this.getFolder().getId());
			if (folder == null) {
				throw new AXFProcessingException("could not create sub folder '" + foldername + "'");
			}
			return new ZimbraContactFolder(zimbraInstance, folder);
		} else if (AXFTypeInfo.Contact.TypeName.equals(type)) {
			ContactSpec contactSpec = this.getContactSpec(jo);

			// The spec already targets this folder (see getContactSpec); the returned contact info
			// and its id build the item.
			CreateContactResponse createContactResponse = this.zimbraInstance.user_createContact(contactSpec);

			return new ZimbraContact(this.zimbraInstance, this.getFolder().getId(), createContactResponse.getCn(), createContactResponse.getCn().getId());
		} else if (AXFTypeInfo.Calendar.TypeName.equals(type)) {
			String foldername = VNC.getStringOrNull(jo, "name");
			VNC.AssertNotNullOrEmpty(foldername, "foldername");
			final Folder folder = createSubFolder(ZimbraInstance.FolderType.APPOINTMENT, foldername, this.getFolder().getId());
			if (folder == null) {
				throw new AXFProcessingException("could not create sub folder '" + foldername + "'");
			}
			return new ZimbraCalendar(zimbraInstance, folder);
		} else if (AXFTypeInfo.Appointment.TypeName.equals(type)) {
			CreateAppointmentResponse createAppointmentResponse = null;

			EventData eventData = null;

			// createAppointment can throw on missing or badly named fields before any null check
			// here. On success, the appointment is read back by its new id so that the item holds
			// the server's event data.
			createAppointmentResponse = this.createAppointment(jo);

			if (createAppointmentResponse == null) {
				throw new AXFProcessingException("could not create appointment.");
			}

			eventData = this.zimbraInstance.user_getAppointment(createAppointmentResponse.getApptId(), true);

			return new ZimbraAppointment(this.zimbraInstance, eventData, createAppointmentResponse.getApptId(), this.getFolder());
		}

		// Reached only when "_type" is contained here but matches none of the six branches above.
		return null;
	}

	@Override
	public final boolean searchChilds(AXFPath position, AXFRequest request, SearchResult result, int levelsToDescend) {
		return super.searchChilds(position, request, result, levelsToDescend);
	}

	@Override
	public Item getChildByNodeName(String nodeName) {

		// The node name is resolved anywhere in the mailbox first. The item is then accepted only
		// if its type is held here and its parent folder id equals this folder's id; otherwise it
		// is null.
		final Item item = this.getItemByNodeName(nodeName);
		if ((item != null) && this.LocallyContainedTypes.contains(item.getType())) {
			ZimbraItem zitem = (ZimbraItem) item;
			if (!this.getFolder().getId().equals(zitem.getParentFolderID())) {
				return null;
			}
			return item;
		} else {
			return null;
		}
	}

	@Override
	public final Date getLastModified() {
		// Containers report no modification time; callers always get null.
		return null;
	}

	@Override
	public String getFieldValue(String fieldName) {
		String s = fieldName;
		// Only "name" is answered, from the folder's name; every other field gives null. A null
		// fieldName makes the string switch throw NullPointerException.
		switch (s) {
			case "name":
				return this.getFolder().getName();
		}
		return null;
	}

	@Override
	public String getParentFolderID() {
		// The folder's l value is returned as the parent id, which a parent container compares
		// with its own id in getChildByNodeName.
		return this.getFolder().getL();
	}

	@Override
	public boolean trash() {
		// The outcome of the server call is not inspected, so true is returned whenever no
		// exception is thrown; delete below behaves the same way.
		this.zimbraInstance.user_trashItem(this.getFolder().getId());
		return true;
	}

	@Override
	public boolean delete() {
		this.zimbraInstance.user_deleteItem(this.getFolder().getId());
		return true;
	}

	@Override
	public boolean modify(final AXFRequest parameters) {

		Log.debug(LOGTAG, "called: modify(" + parameters + ")");

		JsonObject jo = parameters.readJSONInputAsJsonObject();

		String value;

		// The rename runs before the move. If the rename yields null, false is returned and the
		// move is never tried; with neither key present the method returns true without a call.
		if ((value = VNC.getStringOrNull(jo, "name")) != null) {
			Log.debug(LOGTAG, "  renaming folder to '" + value + "'");
			// Slashes separate segments in absolute folder paths such as "/Calendar", so a name
			// containing one is rejected before any call.
			if (value.indexOf("/") >= 0) {
				throw new AXFInputException("the new folder name must not contain slashes!");
			}

			ItemActionResponse iar = this.zimbraInstance.user_renameItem(this.getFolder().getId(), value);
			if (iar == null) {
				return false;
			}
		}

		// The value is passed unchanged as the target of the move.
		if ((value = VNC.getStringOrNull(jo, "parent_node_name")) != null) {
			Log.debug(LOGTAG, "  moving folder to parent " + value);
			ItemActionResponse iar = this.zimbraInstance.user_moveItem(this.getFolder().getId(), value);
			if (iar == null) {
				return false;
			}
		}

		return true;
	}

	@Override
	public Set<AXFTypeInfo> getContainedTypes() {
		return LocallyContainedTypes;
	}

	/* Helper methods */
	private final ZimbraItem getItemByNodeName(final String nodeName) {

		// A hyphen selects the uuid branch, so any name containing one is resolved only as a
		// folder, never as a message, contact or appointment. A null nodeName throws here.
		if (nodeName.contains("-")) {
			// Uuid has overriding priority

			final Folder folder = this.zimbraInstance.user_getFolderByUuid(nodeName);
			if (folder == null) {
				return null;
			}
			String view = folder.getView();
			if (view == null) {
				// the folder of a data source (listed as a mail folder by getDirectChilds)
				return (folder.getF() != null) && folder.getF().contains("y") ? new ZimbraMailFolder(this.zimbraInstance, folder) : null;
			}

			// A view string that FolderType does not know is logged and resolves to null rather
			// than failing.
			ZimbraInstance.FolderType zimbraType = ZimbraInstance.FolderType.getByValue(view);
			if (zimbraType == null) {
				Log.warning(LOGTAG, "unknown zimbra folder type: " + view);
				return null;
			}

			switch (zimbraType) {
				case MESSAGE: {
					return new ZimbraMailFolder(this.zimbraInstance, folder);
				}
				case CONTACT: {
					return new ZimbraContactFolder(this.zimbraInstance, folder);
				}
				case APPOINTMENT: {
					return new ZimbraCalendar(this.zimbraInstance, folder);
				}
				default: {
					return null;
				}

			}

		} else {

			// Searches by item id across all folders for the listed kinds. Only the class of the
			// first hit decides which item type is built.
			SearchResponse sr = this.zimbraInstance.user_search("is:anywhere item:" + nodeName, "message,contact,appointment,task,wiki,document", false);

			if (sr == null || sr.getHitOrCOrM() == null || sr.getHitOrCOrM().size() == 0) {
				return null;
			}

			Object o = sr.getHitOrCOrM().get(0);

			if (o instanceof MessageHitInfo) {
				return new ZimbraMailMessage(this.zimbraInstance, nodeName);
			} else if (o instanceof AppointmentHitInfo) {
				EventData eventData = this.zimbraInstance.user_getAppointment(nodeName, true);
				// The appointment is wrapped with this container's folder regardless of where the
				// search found it.
				return new ZimbraAppointment(this.zimbraInstance, eventData, nodeName, this.getFolder());
			} else if (o instanceof ContactInfo) {
				ContactInfo ci = (ContactInfo) o;
				// The contact gets this container's folder id as its parent id, not the folder the
				// search hit came from.
				return new ZimbraContact(this.zimbraInstance, this.getFolder().getId(), ci, ci.getId());
			} else {
				if (o != null) {
					// Event hit, Chat hit, Document Hit etc.
					Log.warning(LOGTAG, "found item of type '" + o.getClass().getCanonicalName() + "' (nodename='" + nodeName + "')");
				}
				return null;
			}
		}
	}

	private Folder createSubFolder(final ZimbraInstance.FolderType type, final String folderName, final String parentId) {

		Log.debug(LOGTAG, "creating subfolder '" + folderName + "'");

		// A null response throws here, so callers only need to handle a response whose folder is
		// missing.
		CreateFolderResponse cfr = this.zimbraInstance.user_createFolder(type, parentId, folderName);
		if (cfr == null) {
			throw new AXFProcessingException("could not create subfolder '" + folderName + "'");
		}

		return cfr.getFolder();
	}

	/* Helpers */
	private ContactSpec getContactSpec(JsonObject jo) {
		ContactSpec contactSpec = new ContactSpec();
		// Places the new contact in this folder.
		contactSpec.setL(this.getFolder().getId());

		// The tag is set only when present. Every attribute below is added in fixed order whether
		// or not the JSON holds it, so absent fields reach getContactAttribute as null.
		if (VNC.getStringOrNull(jo, "tagName") != null) {
			contactSpec.setTn(VNC.getStringOrNull(jo, "tagName"));
		}

		// Add contact attributes
		contactSpec.getA().add(AXFOperationHalper.getContactAttribute("lastName", VNC.getStringOrNull(jo, "lastName")));
		contactSpec.getA().add(AXFOperationHalper.getContactAttribute("firstName", VNC.getStringOrNull(jo, "firstName")));
		contactSpec.getA().add(AXFOperationHalper.getContactAttribute("jobTitle", VNC.getStringOrNull(jo, "jobTitle")));
		contactSpec.getA().add(AXFOperationHalper.getContactAttribute("email", VNC.getStringOrNull(jo, "email")));
		contactSpec.getA().add(AXFOperationHalper.getContactAttribute("workPhone", VNC.getStringOrNull(jo, "workPhone")));
		contactSpec.getA().add(AXFOperationHalper.getContactAttribute("birthday", VNC.getStringOrNull(jo, "birthday")));
		contactSpec.getA().add(AXFOperationHalper.getContactAttribute("anniversary", VNC.getStringOrNull(jo, "anniversary")));
		contactSpec.getA().add(AXFOperationHalper.getContactAttribute("workStreet", VNC.getStringOrNull(jo, "workStreet")));
		contactSpec.getA().add(AXFOperationHalper.getContactAttribute("workCity", VNC.getStringOrNull(jo, "workCity")));
		contactSpec.getA().add(AXFOperationHalper.getContactAttribute("workState", VNC.getStringOrNull(jo, "workState")));
		contactSpec.getA().add(AXFOperationHalper.getContactAttribute("workCountry", VNC.getStringOrNull(jo, "workCountry")));
		contactSpec.getA().add(AXFOperationHalper.getContactAttribute("workPostalCode", VNC.getStringOrNull(jo, "workPostalCode")));
		contactSpec.getA().add(AXFOperationHalper.getContactAttribute("company", VNC.getStringOrNull(jo, "company")));
		contactSpec.getA().add(AXFOperationHalper.getContactAttribute("workURL", VNC.getStringOrNull(jo, "workURL")));
		contactSpec.getA().add(AXFOperationHalper.getContactAttribute("notes", VNC.getStringOrNull(jo, "notes")));

		return contactSpec;
	}

	private CreateAppointmentResponse createAppointment(JsonObject jo) {

		// Attendee lists come from JSON arrays, and either key may be absent from the input.
		JsonArray mandatoryAttendeesJsonArray = VNC.getJsonArrayOrNull(jo, "mandatoryAttendees");
		List<String> mandatoryAttendees = VNC.getStringListFromJsonArray(mandatoryAttendeesJsonArray);

		JsonArray optionalAttendeesJsonArray = VNC.getJsonArrayOrNull(jo, "optionalAttendees");
		List<String> optionalAttendees = VNC.getStringListFromJsonArray(optionalAttendeesJsonArray);

		// "startTime" and "isDraft" are unboxed, and "freeBusyState" and "inviteStatus" go through
		// valueOf, so a missing key throws NullPointerException and an unknown enum name throws
		// IllegalArgumentException. The parent id comes from the JSON, not from this folder.
		CreateAppointmentResponse createAppointmentResponse = this.zimbraInstance.user_createAppointment(VNC.getStringOrNull(jo, "organizer"), // organizer
				VNC.getStringOrNull(jo, "parentId"), // parentId
				VNC.getStringOrNull(jo, "title"), // title
				VNC.getLongOrNull(jo, "startTime").longValue(), // startTime
				VNC.getLongOrNull(jo, "endTime"), // endTime
				VNC.getBooleanOrNull(jo, "isAllDay"), // isAllDay
				VNC.getBooleanOrNull(jo, "isDraft").booleanValue(), // save as draft
				FreeBusyState.valueOf(VNC.getStringOrNull(jo, "freeBusyState")), // freeBusyState
				ZimbraInstance.InviteStatus.valueOf(VNC.getStringOrNull(jo, "inviteStatus")), // inviteStatus
				VNC.getStringOrNull(jo, "description"), // description (notes)
				VNC.getStringOrNull(jo, "autoHtmlNote"), // htmlNotes
				VNC.getStringOrNull(jo, "mailTitle"), // mailTitle
				mandatoryAttendees, // mandatoryAttendees
				optionalAttendees, // optionalAttendees
				null, // Resources
				null); // File IDs

		return createAppointmentResponse;
	}

}
