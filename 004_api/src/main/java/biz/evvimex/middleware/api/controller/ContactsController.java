/*
 * Serves two JSON GET endpoints under /contacts: a contact list, either unfiltered or for one
 * folder, and the contact folder tree. Each request opens a transaction and requires a full
 * session; any exception rolls the transaction back and becomes a server error response. The
 * Zimbra connector is queried only when data.HasZimbra is set, otherwise the response carries an
 * empty result. Zimbra contacts are converted attribute by attribute, and each contact's folder
 * path is rebuilt by walking parent folder ids through a per-request cache.
 */
package biz.evvimex.middleware.api.controller;

import biz.evvimex.middleware.core.common.WebServiceSession;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.model.Address;
import biz.evvimex.middleware.model.Contact;
import biz.evvimex.middleware.model.ContactURL;
import biz.evvimex.middleware.model.Day;
import biz.evvimex.middleware.model.GetContactsResponse;
import biz.evvimex.middleware.model.GetFoldersResponse;
import biz.evvimex.middleware.model.PhoneNumber;
import biz.evvimex.zimbraconnector.zimbra.ContactAttr;
import biz.evvimex.zimbraconnector.zimbraMail.ContactInfo;
import biz.evvimex.zimbraconnector.zimbraMail.Folder;
import biz.evvimex.zimbraconnector.zimbraMail.GetFolderResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

@Path("/contacts")
public class ContactsController extends ApiController {

	private static final String LOGTAG = ContactsController.class.getSimpleName();

	
	@Path("/")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getContacts(@HeaderParam("X-VNC-Auth") String sessionId) {
		// Passes a null folder id, so which contacts come back is decided by the connector's
		// handling of null.
		return doGetContacts(sessionId, null);
	}

	@Path("/{folderId}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getContacts(@HeaderParam("X-VNC-Auth") String sessionId, @PathParam("folderId") String folderId) {
		return doGetContacts(sessionId, folderId);
	}

	
	/**
	 * The transaction starts before the session check, so a failed session lookup is also rolled
	 * back and reported through the catch block.
	 */
	private Response doGetContacts(String sessionId, String folderId) {
		try {
			startTransaction();
			getSessionFromRequestOrFail(sessionId,
					WebServiceSession.SessionType.Full);
			
			GetContactsResponse result = new GetContactsResponse();

			if (data.HasZimbra) {
				biz.evvimex.zimbraconnector.zimbraMail.GetContactsResponse response;
				
				response = data.getZimbra().user_getContactsByFolder(folderId);
				
				// Shared by every contact in this request, so each folder id is fetched from the
				// server at most once while parent chains are walked.
				Map<String, Folder> folders = new HashMap<>();
				// A null contact list from the server leaves result.contacts empty.
				if (response.getCn() != null)
				for (ContactInfo ci : response.getCn()) {
					Contact contact = fromZimbraContactInfo(ci);
					addFolders(contact, ci.getL(), folders);
					// addFolders has just cached this id, so this lookup does not reach the server
					// again.
					Folder folder = folders.get(ci.getL());
					if (folder != null) {
						contact.folderPath = folder.getAbsFolderPath();
					}
					
					result.contacts.add(contact);
				}
			}
			
			commitTransaction();
			return GenerateResponse(result);
		} catch (Exception e) {
			rollbackTransaction();
			return GenerateServerErrorResponse2(e);
		}
	}
	
	
	@Path("/folders")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getFolders(@HeaderParam("X-VNC-Auth") String sessionId) {
		try {
			startTransaction();
			getSessionFromRequestOrFail(sessionId,
					WebServiceSession.SessionType.Full);
			
			biz.evvimex.middleware.model.Folder folder = null;

			if (data.HasZimbra) {
				
				GetFolderResponse response = data.getZimbra().user_getContactsFolderStructure();
				
				// A null root folder leaves folder null in the response.
				Folder f = response.getFolder();
				if (f != null) {
					folder = createFolder(f);
				}
			}
			
			commitTransaction();
			return GenerateResponse(new GetFoldersResponse(folder));
		} catch (Exception e) {
			rollbackTransaction();
			return GenerateServerErrorResponse2(e);
		}
	}
	
	

	/**
	 * Copies the tree depth first and skips null children, so the result mirrors the server tree
	 * without gaps.
	 */
	private biz.evvimex.middleware.model.Folder createFolder(Folder f) {
		biz.evvimex.middleware.model.Folder folder = new biz.evvimex.middleware.model.Folder(f.getId(), f.getL(),
				biz.evvimex.middleware.model.Folder.FolderType.ZIMBRA_CONTACTS, f.getAbsFolderPath(), f.getName());
		
		// recurse
		for (Folder subf : f.getFolderOrLinkOrSearch()) {
			if (subf == null) continue;
			folder.subfolders.add(createFolder(subf));
		}
		
		return folder;
	}


	/**
	 * Prepends names while walking up the parent ids, e.g. a contact in Friends whose parent is
	 * Contacts, whose own parent id is empty, ends with folderParts [Contacts, Friends]. The walk
	 * stops at an empty parent id, a missing folder or a folder without a name.
	 */
	private void addFolders(Contact contact, String folderId, Map<String, Folder> folders) {
		Folder folder = folders.get(folderId); 
		if (folder == null) {
			folder = data.getZimbra().user_getFolderById(folderId);
			folders.put(folderId, folder);
		}
		if (folder != null && folder.getName() != null) {
			contact.folderParts.add(0, folder.getName());
			if (!StringUtils.isEmpty(folder.getL())) {
				addFolders(contact, folder.getL(), folders);
			}
		}
	}


	/**
	 * One list per address type is created up front, so addZimbraAttribute can call addresses.get
	 * without a null check. Addresses are copied in enum order, skipping null slots left by index
	 * padding.
	 */
	private static Contact fromZimbraContactInfo(ContactInfo zimbraContact) {
		Map<Address.AddressType, List<Address>> addresses = new HashMap<>();
		for (Address.AddressType type : Address.AddressType.values()) {
			addresses.put(type, new ArrayList<Address>());
		}
		
		Contact contact = new Contact(zimbraContact.getId());
		contact.displayName = zimbraContact.getFileAsStr();
		for (ContactAttr attr : zimbraContact.getA()) {
			addZimbraAttribute(contact, attr, addresses);
		}
		

		// copy all addresses into the contact
		for (Address.AddressType type : Address.AddressType.values())
			for (Address a : addresses.get(type))
				if (a != null)
					contact.addresses.add(a);
		
		contact.type = Contact.ContactType.ZIMBRA;
		
		return contact;
	}
	
	
	private static void addZimbraAttribute(Contact c, ContactAttr attr, Map<Address.AddressType, List<Address>> addresses) {
		Log.debug(LOGTAG, "  parsing attribute: " + attr.getN() + "=" + attr.getValue());
		final String indexedKey = attr.getN();
		// Splits the key into base and trailing number, e.g. email2 gives base email and later
		// index 2.
		final String key = getZimbraKeyBase(indexedKey);
		final String value = attr.getValue();
		
		// check Zimbra fields
		switch(key) {
		case "firstName": c.firstName = value; return;
		case "lastName": c.lastName = value; return;
		case "middleName": c.middleName = value; return;
		case "maidenName": c.maidenName = value; return;
		case "namePrefix": c.namePrefix = value; return;
		case "nameSuffix": c.nameSuffix = value; return;

		case "jobTitle": c.jobTitle = value; return;
		case "nickname": c.nickname = value; return;
		case "company": c.company = value; return;
		case "department": c.department = value; return;
		case "fullName": c.fullName = value; return;
		case "notes": c.notes = value; return;
		
		case "email": setAtIndex(c.emailAddresses, value, indexedKey); return;
		case "imAddress": setAtIndex(c.imAddresses, value, indexedKey); return;
		case "anniversary": setAtIndex(c.anniversaries, fromZimbraDateString(value, Day.DayType.ANNIVERSARY), indexedKey); return;
		case "birthday": setAtIndex(c.birthdays, fromZimbraDateString(value, Day.DayType.BIRTHDAY), indexedKey); return;
		// Only the attribute's filename is kept for images; the value is ignored.
		case "image": c.imageFileName = attr.getFilename(); return;
			
		// Phone numbers and URLs are appended in attribute order, and any index in the key is
		// ignored.
		case "homePhone": c.phoneNumbers.add(new PhoneNumber(value, PhoneNumber.PhoneType.HOME)); return;
		case "homeFax": c.phoneNumbers.add(new PhoneNumber(value, PhoneNumber.PhoneType.HOME_FAX)); return;
		case "workPhone": c.phoneNumbers.add(new PhoneNumber(value, PhoneNumber.PhoneType.WORK)); return;
		case "workFax": c.phoneNumbers.add(new PhoneNumber(value, PhoneNumber.PhoneType.WORK_FAX)); return;
		case "mobilePhone": c.phoneNumbers.add(new PhoneNumber(value, PhoneNumber.PhoneType.MOBILE)); return;
		case "pager": c.phoneNumbers.add(new PhoneNumber(value, PhoneNumber.PhoneType.PAGER)); return;
		
		case "otherPhone": c.phoneNumbers.add(new PhoneNumber(value, PhoneNumber.PhoneType.OTHER)); return;
		case "otherFax": c.phoneNumbers.add(new PhoneNumber(value, PhoneNumber.PhoneType.OTHER_FAX)); return;
		
		case "assistantPhone": c.phoneNumbers.add(new PhoneNumber(value, PhoneNumber.PhoneType.ASSISTANT)); return;
		case "callbackPhone": c.phoneNumbers.add(new PhoneNumber(value, PhoneNumber.PhoneType.CALLBACK)); return;
		case "carPhone": c.phoneNumbers.add(new PhoneNumber(value, PhoneNumber.PhoneType.CAR)); return;
		case "companyPhone": c.phoneNumbers.add(new PhoneNumber(value, PhoneNumber.PhoneType.COMPANY)); return;
		
		case "homeURL": c.urls.add(new ContactURL(value, ContactURL.URLType.HOME)); return;
		case "workURL": c.urls.add(new ContactURL(value, ContactURL.URLType.WORK)); return;
		case "otherURL": c.urls.add(new ContactURL(value, ContactURL.URLType.OTHER)); return;
		}

		
		// check address fields
		String type = key.replaceAll("[A-Z][a-z]*", "");
		// Removing every capitalised word leaves the lowercase prefix, e.g. homeStreet gives home
		// and workPostalCode gives work.
		Address.AddressType addressType = null;
		switch (type) {
		case "home": addressType = Address.AddressType.HOME; break;
		case "work": addressType = Address.AddressType.WORK; break;
		case "other": addressType = Address.AddressType.OTHER; break;
		}
		
		if (addressType != null) {
			// we have a address and a type
			boolean addressIsNew = false;
			// Key indexes start at 1, so homeCity2 lands at list position 1.
			int pos = getZimbraKeyIndex(indexedKey) - 1;
			List<Address> addressList = addresses.get(addressType);
			Address address = getAtIndex(addressList, pos);
			// An existing slot is reused, so homeStreet2 and homeCity2 fill the same Address.
			if (address == null) {
				address = new Address(addressType);
				addressIsNew = true;
			}
			
			// Removes the lowercase prefix, e.g. otherPostalCode gives PostalCode.
			String field = key.replaceAll("^[a-z]*", "");
			boolean fieldIsFromAddress = true;
			switch (field) {
			case "Street": address.street = value; break;	
			case "City": address.city = value; break;	
			case "State": address.state = value; break;	
			case "PostalCode": address.postalCode = value; break;	
			case "Country": address.country = value; break;	
			default: fieldIsFromAddress = false;
			}
			if (fieldIsFromAddress) {
				// A new Address is stored only once a known part has been set, so a key like
				// homeFoo creates no empty address and falls through to misc data.
				if (addressIsNew) setAtIndex(addressList, address, pos);
				return;
			}
		}

		// for all other attributes (custom ones from Zimbra like "linedIn:url", "facebabook:url"...) save to misc data field
		Log.debug(LOGTAG, "  misc data found: " + attr.getN() + "='" + attr.getValue() + "'");
		// Stored under the full indexed name, so email-like custom keys with different numbers
		// stay separate.
		c.miscData.put(attr.getN(), attr.getValue());
	}

	
	/**
	 * Returns null past the end of the list instead of throwing, so a missing slot reads like an
	 * unfilled one.
	 */
	private static <T> T getAtIndex(List<T> list, int index) {
		if (list.size() <= index) return null;
		return list.get(index);
	}

	
	private static <T> void setAtIndex(List<T> list, T value, String indexedKey) {
		int pos = getZimbraKeyIndex(indexedKey) - 1;
		setAtIndex(list, value, pos);
	}


	/**
	 * Pads with nulls up to the index, e.g. an empty list and index 2 gets three nulls and then
	 * slot 2 is set; earlier slots stay null unless filled later.
	 */
	private static <T> void setAtIndex(List<T> list, T value, int index) {
		while (list.size() <= index) list.add(null);
		list.set(index, value);
	}


	/**
	 * Group 1 is the leading non-digits and group 2 the trailing digits. A key with a digit
	 * inside, like a1b, does not match, so the whole key is used as its base.
	 */
	private final static Pattern ZIMBRA_KEY = Pattern.compile("^(\\D*)(\\d*)$");
	
	private static String getZimbraKeyBase(String key) {
		Log.debug(LOGTAG, "called: getZimbraKeyBase(" + key + ")");
		Matcher m = ZIMBRA_KEY.matcher(key);
		if (m.find())
			return m.group(1);
		else return key;
	}
	
	private static int getZimbraKeyIndex(String key) {
		Log.debug(LOGTAG, "called: getZimbraKeyIndex(" + key + ")");
		Matcher m = ZIMBRA_KEY.matcher(key);
		if (m.find()) {
			String index = m.group(2);
			// Defaulting to 1 maps an unnumbered key to the first slot, so email and email1 write
			// to the same position.
			if (StringUtils.isEmpty(index)) return 1; // no number found, but still inicates first element
			else return Integer.parseInt(index);
		}
		else return 1;
	}

	/**
	 * Sets the kind of day and clears the description after parsing.
	 */
	private static Day fromZimbraDateString(String value, Day.DayType type) {
		Day day = fromZimbraDateString(value);
		day.type = type;
		day.description = null;
		return day;
	}
		

	/**
	 * The year is either four digits or a single dash for no year, e.g. --05-17 gives month 5 and
	 * day 17 with no year, and 1980-05-17 also sets year 1980.
	 */
	private final static Pattern ZIMBRA_DATE_PATTERN = Pattern.compile("^(\\d\\d\\d\\d|-)-(\\d\\d)-(\\d\\d)$");
	
	private static Day fromZimbraDateString(String value) {
		Day day = new Day();
		Matcher matcher = ZIMBRA_DATE_PATTERN.matcher(value);
		if (matcher.find()) {
			String yearText = matcher.group(1);
			if (!"-".equals(yearText)) {
				day.year = Integer.valueOf(yearText);
			}
			day.month = Integer.valueOf(matcher.group(2));
			day.day = Integer.valueOf(matcher.group(3));
		} else {
			// This exception leaves the attribute loop and reaches doGetContacts' catch block, so
			// one bad date fails the whole request.
			throw new IllegalArgumentException("Zimbra date has unexpected format: '" + value + "'");
		}
		return day;
	}

}
