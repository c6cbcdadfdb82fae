/*
 * Serves the /contacts REST endpoints, which read the session user's contacts and contact folder
 * tree from Zimbra and convert them into middleware model objects. Each endpoint starts a
 * transaction, requires a Full session from the X-VNC-Auth header, calls Zimbra only when
 * data.HasZimbra is set, then commits and wraps the result; any exception rolls the transaction
 * back and becomes an error response through GenerateServerErrorResponse2. Contact conversion
 * splits every Zimbra attribute key into a base name and a numeric suffix and routes it to a plain
 * field, an indexed list, an address slot or miscData. Folder paths are built by walking parent
 * folder ids through a per-request cache.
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
public class ContactsController extends ApiController
{
    /**
     * Used by the static conversion helpers, which cannot reach the instance logging helpers
     * inherited from ApiController.
     */
    private static final String LOGTAG = ContactsController.class.getSimpleName();

    @Path("/")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getContacts(@HeaderParam(VNCAuthHeaderName) String sessionId)
    {
        return doGetContacts(sessionId, null /* = folder--*/);
    }

    /**
     * Although "/folders" also fits this template, JAX-RS prefers the template with more literal
     * characters, so /contacts/folders reaches getFolders rather than this method.
     */
    @Path("/{folderId}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getContacts(
            @HeaderParam(VNCAuthHeaderName) String sessionId,
            @PathParam("folderId") String folderId)
    {
        return doGetContacts(sessionId, folderId);
    }

    /**
     * Shared body of both getContacts routes. The session returned by the check is not kept; the
     * call matters for its side effects (thread context, session renewal) and for throwing
     * SessionException, which the catch turns into an error response.
     */
    private Response doGetContacts(String sessionId, String folderId)
    {
        try
        {
            // Started before the session check because that check re-reads the account from the
            // datastore.
            startTransaction();

            // get session.
            getSessionFromRequestOrFail(sessionId, WebServiceSession.SessionType.Full);

            // prepare response object.
            final GetContactsResponse contactsResponse = new GetContactsResponse();

            // Without Zimbra nothing is added and the response object is sent as created.
            if (data.HasZimbra)
            {
                // folderMap is shared by all contacts of this response, so a folder found once is
                // not fetched again for the next contact in it.
                final biz.evvimex.zimbraconnector.zimbraMail.GetContactsResponse zimbraContactsResponse =
                        data.getZimbra().user_getContactsByFolder(folderId);

                // cache of the folders looked up so far, by folder id.
                Map<String, Folder> folderMap = new HashMap<>();
                if (zimbraContactsResponse.getCn() != null)
                {
                    // The cast through the raw List changes the element type without a check; an
                    // element that is not a ContactInfo fails with ClassCastException at the loop
                    // variable, which ends in the catch below.
                    for (ContactInfo zimbraContactInfo : (List<ContactInfo>) (List) zimbraContactsResponse.getCn())
                    {
                        Contact contact = fromZimbraContactInfo(zimbraContactInfo);

                        // 'build' the location the contact belongs to.
                        addFolders(contact, zimbraContactInfo.getL(), folderMap);

                        // find the folder the contact is in
                        final Folder theFolder = folderMap.get(zimbraContactInfo.getL());

                        // set folder path. if the folder is unknown, we'll leave it empty.
                        if (theFolder != null)
                            // this will get the whole absolute folder path like so: /contacts/thisfolder/that-one-belongs-to-this-folder
                            contact.folderPath = theFolder.getAbsFolderPath();

                        // finally, add the contact to that list
                        contactsResponse.contacts.add(contact);
                    }
                }
            }

            // Reached only after every Zimbra call and conversion succeeded.
            commitTransaction();
            return GenerateResponse(contactsResponse);

        }
        catch (Exception ex)
        {
            // Covers session failures as well as Zimbra or conversion errors; WebServiceException
            // and similar types keep their own HTTP status in the response.
            rollbackTransaction();
            return GenerateServerErrorResponse2(ex);
        }
    }

    @Path("/folders")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFolders(@HeaderParam(VNCAuthHeaderName) String sessionId)
    {
        try
        {
            startTransaction();

            // get session.
            getSessionFromRequestOrFail(sessionId, WebServiceSession.SessionType.Full);

            // the folder we need
            biz.evvimex.middleware.model.Folder topLevelContactsFolder = null;

            // if we have zimbra, convert its contacts folder tree
            if (data.HasZimbra)
            {
                // A null root folder is not converted, so the response then carries a null
                // top-level folder.
                final Folder zimbraFolder = data.getZimbra().user_getContactsFolderStructure().getFolder();
                if (zimbraFolder != null)
                    topLevelContactsFolder = createFolder(zimbraFolder);
            }

            commitTransaction();
            return GenerateResponse(
                    new GetFoldersResponse(topLevelContactsFolder)
            );
        }
        catch (Exception ex)
        {
            rollbackTransaction();
            return GenerateServerErrorResponse2(ex);
        }
    }

    /**
     * Recursively converts a Zimbra folder and its subfolders.
     *
     * @param zimbraFolder the folder as we received it from Zimbra
     * @return the converted folder, including its subfolders.
     **/
    private biz.evvimex.middleware.model.Folder createFolder(Folder zimbraFolder)
    {
        // Recursion depth equals the depth of the Zimbra folder tree; null subfolder entries are
        // skipped, and a non-Folder entry would fail the unchecked cast.
        final biz.evvimex.middleware.model.Folder folder = new biz.evvimex.middleware.model.Folder(
                zimbraFolder.getId(),
                zimbraFolder.getL(),
                biz.evvimex.middleware.model.Folder.FolderType.ZIMBRA_CONTACTS,
                zimbraFolder.getAbsFolderPath(),
                zimbraFolder.getName());

        for (Folder subFolder : (List<Folder>) (List) zimbraFolder.getFolderOrLinkOrSearch())
            if (subFolder != null)
                folder.subfolders.add(createFolder(subFolder));

        return folder;
    }

    /**
     * Builds contact.folderParts root first by inserting each folder name at index 0 while
     * following parent ids (getL). Example: folder 7 "Team" with parent 1, and folder 1 "Contacts"
     * with an empty parent id, give ["Contacts", "Team"]. The walk stops at an empty parent id, a
     * folder Zimbra does not return, or a folder without a name.
     */
    private void addFolders(Contact contact, String folderId, Map<String, Folder> cache)
    {
        // A cached null is indistinguishable from a missing entry, so a folder id Zimbra returned
        // nothing for is requested again on the next lookup.
        Folder theFolder = cache.get(folderId);

        if (null == theFolder)
        {
            theFolder = data.getZimbra().user_getFolder(folderId);
            cache.put(folderId, theFolder);
        }

        if (theFolder == null || theFolder.getName() == null)
            return;

        contact.folderParts.add(0, theFolder.getName());

        // little recursion
        // propagates up through the parent folders to the 'base' folder
        if(!StringUtils.isEmpty(theFolder.getL()))
            addFolders(contact, theFolder.getL(), cache);
    }

    private static Contact fromZimbraContactInfo(ContactInfo contactInfo)
    {
        // pre-init
        final Map<Address.AddressType, List<Address>> addresses = new HashMap<>();
        // One list per address type up front, so addZimbraAttribute can index into them without
        // null checks.
        for(Address.AddressType addrType : Address.AddressType.values())
            addresses.put(addrType, new ArrayList<>());

        final Contact contact = new Contact(contactInfo.getId());

        // set a few other values first.
        contact.displayName = contactInfo.getFileAsStr();

        for (ContactAttr attr : (List<ContactAttr>) (List) contactInfo.getA())
            addZimbraAttribute(contact, attr, addresses);

        // assemble addresses, skipping empty index slots
        for(Address.AddressType addrType : Address.AddressType.values())
        {
            // Lists may contain null padding left by setAtIndex; only the filled slots become
            // addresses, in enum order. Example: a lone workStreet2 leaves the WORK list as [null,
            // address] and yields one address.
            final List<Address> addressList = addresses.get(addrType);
            for(Address address : addressList)
                if(address != null)
                    contact.addresses.add(address);
        }

        contact.type = Contact.ContactType.ZIMBRA;

        return contact;
    }

    /**
     * Dispatches one attribute by its key base. Example: "email2" has base "email" and suffix 2,
     * so the value goes to emailAddresses slot 1. URLs and phone numbers are appended in attribute
     * order, while emails, IM addresses, dates and addresses keep the position given by the
     * suffix.
     */
    private static void addZimbraAttribute(Contact contact, ContactAttr attr, Map<Address.AddressType, List<Address>> addresses)
    {
        Log.debug(LOGTAG, "  parsing attribute: " + attr.getN() + "=" + attr.getValue());

        final String zimbraKey = attr.getN();
        final String zimbraBase = getZimbraKeyBase(zimbraKey);
        final String value = attr.getValue();

        switch(zimbraBase)
        {
            // directly assignable values
            case "firstName": contact.firstName = value; return;
            case "middleName": contact.middleName = value; return;
            case "lastName": contact.lastName = value; return;
            case "fullName": contact.fullName = value; return;
            case "jobTitle": contact.jobTitle = value; return;
            case "maidenName": contact.maidenName = value; return;
            case "nameSuffix": contact.nameSuffix = value; return;
            case "namePrefix": contact.namePrefix = value; return;
            case "nickname": contact.nickname = value; return;
            case "company": contact.company = value; return;
            case "department": contact.department = value; return;

            // account identifiers & lists which update at an index
            case "email": setAtIndex(contact.emailAddresses, value, zimbraKey); return;
            case "imAddress": setAtIndex(contact.imAddresses, value, zimbraKey); return;

            case "workURL": contact.urls.add(new ContactURL(value, ContactURL.URLType.WORK)); return;
            case "homeURL": contact.urls.add(new ContactURL(value, ContactURL.URLType.HOME)); return;
            case "otherURL": contact.urls.add(new ContactURL(value, ContactURL.URLType.OTHER)); return;

            case "callbackPhone": contact.phoneNumbers.add(new PhoneNumber(value, PhoneNumber.PhoneType.CALLBACK)); return;
            case "carPhone": contact.phoneNumbers.add(new PhoneNumber(value, PhoneNumber.PhoneType.CAR)); return;
            case "pager": contact.phoneNumbers.add(new PhoneNumber(value, PhoneNumber.PhoneType.PAGER)); return;
            case "companyPhone": contact.phoneNumbers.add(new PhoneNumber(value, PhoneNumber.PhoneType.COMPANY)); return;
            case "otherFax": contact.phoneNumbers.add(new PhoneNumber(value, PhoneNumber.PhoneType.OTHER_FAX)); return;
            case "homeFax": contact.phoneNumbers.add(new PhoneNumber(value, PhoneNumber.PhoneType.HOME_FAX)); return;
            case "homePhone": contact.phoneNumbers.add(new PhoneNumber(value, PhoneNumber.PhoneType.HOME)); return;
            case "workFax": contact.phoneNumbers.add(new PhoneNumber(value, PhoneNumber.PhoneType.WORK_FAX)); return;
            case "mobilePhone": contact.phoneNumbers.add(new PhoneNumber(value, PhoneNumber.PhoneType.MOBILE)); return;
            case "otherPhone": contact.phoneNumbers.add(new PhoneNumber(value, PhoneNumber.PhoneType.OTHER)); return;
            case "assistantPhone": contact.phoneNumbers.add(new PhoneNumber(value, PhoneNumber.PhoneType.ASSISTANT)); return;
            case "workPhone": contact.phoneNumbers.add(new PhoneNumber(value, PhoneNumber.PhoneType.WORK)); return;


            // dates
            // dates in an unexpected format are kept as misc data below.
            case "birthday": if (ZIMBRA_DATE_PATTERN.matcher(value).find()) { setAtIndex(contact.birthdays, fromZimbraDateString(value, Day.DayType.BIRTHDAY), zimbraKey); return; } break;
            // A birthday or anniversary is parsed only when it matches yyyy-mm-dd or --mm-dd;
            // otherwise break leads to the address step, where "birthday" or "anniversary" is no
            // address type, so the raw value lands in miscData.
            case "anniversary": if (ZIMBRA_DATE_PATTERN.matcher(value).find()) { setAtIndex(contact.anniversaries, fromZimbraDateString(value, Day.DayType.ANNIVERSARY), zimbraKey); return; } break;

            // media type objects
            case "image": contact.imageFileName = attr.getFilename(); return;
            // Unlike image, which stores the attachment's file name rather than the value, notes
            // keep the attribute value.
            case "notes":
                contact.notes = value;
                return;
        }

        // everything else: address parts, or otherwise misc data.

        // strip off the capitalized part, leaving the address type (e.g. 'work' from 'workStreet')
        final String addrString = zimbraBase.replaceAll("[A-Z][a-z]*","");
        // Removing every capitalized word leaves the address type prefix. Example:
        // "homePostalCode" becomes "home"; a base such as "assistantName" becomes "assistant",
        // matches nothing and ends in miscData.
        Address.AddressType addrType = null;
        switch(addrString)
        {
            case "home": addrType = Address.AddressType.HOME; break;
            case "work": addrType = Address.AddressType.WORK; break;
            case "other": addrType = Address.AddressType.OTHER; break;
        }

        if(addrType != null)
        {
            // Tracks whether the address must still be placed into the list; an existing one is
            // changed in place.
            boolean isNew = false;

            // keys may carry an index suffix (e.g. 'workStreet2'), which is 'index + 1'
            final int zimbraAddressIndex = getZimbraKeyIndex(zimbraKey) - 1;

            // first, find existing address of same type (if any)
            final List<Address> addrList = addresses.get(addrType);
            // Returns null both beyond the list end and for a padding slot, in which case a fresh
            // address is created.
            Address address = getAtIndex(addrList, zimbraAddressIndex);
            if (address == null)
            {
                // add a new address of the right type
                address = new Address(addrType);
                isNew = true;
            }

            // now attempt to set the attribute
            boolean wasSet = true;
            // Removing the leading lowercase run leaves the part name. Example: "workPostalCode"
            // becomes "PostalCode".
            switch (zimbraBase.replaceAll("^[a-z]*", "" /* = possible leading address designator */))
            {
                case "City":
                    address.city = value;
                    break;
                case "PostalCode":
                    address.postalCode = value;
                    break;
                case "Street":
                    address.street = value;
                    break;
                case "Country":
                    address.country = value;
                    break;
                case "State":
                    address.state = value;
                    break;
                // An unknown part such as "workZip" sets nothing, so a freshly created address is
                // dropped instead of stored empty and the attribute goes to miscData.
                default:
                    wasSet = false;
            }

            // unknown address part: treat it as misc data below. this prevents writing empty instances.
            if(wasSet)
            {
                // a new address needs to be stored at its index
                if(isNew)
                    setAtIndex(addrList, address, zimbraAddressIndex);

                // done here.
                return;
            }
        }

        // Keyed by the full original key, suffix included, so a repeated key keeps only the last
        // value.
        Log.debug(LOGTAG,"  misc data found: "+attr.getN()+"='"+attr.getValue()+"'");
        contact.miscData.put(attr.getN(), attr.getValue());
    }

    private static <T>T getAtIndex(List<T> accounts, int index)
    {
        if (accounts.size() <= index)
            return null;
        return accounts.get(index);
    }

    private static <T>void setAtIndex(List<T> accounts, T account, String zimbraKey)
    {
        setAtIndex(accounts, account, getZimbraKeyIndex(zimbraKey)-1);
    }

    /**
     * Pads with nulls up to the index and overwrites any existing entry. Example: index 2 on an
     * empty list gives [null, null, value].
     */
    private static <T>void setAtIndex(List<T> accounts, T account, int index)
    {
        while(accounts.size() <= index)
            accounts.add(null);
        accounts.set(index, account);
    }

    /**
     * Group 1 is the leading non-digit text, group 2 the trailing digits. Example: "workStreet2"
     * gives "workStreet" and "2"; a key with digits before other characters does not match, and
     * getZimbraKeyBase then returns the whole key.
     */
    private final static Pattern ZIMBRA_KEY = Pattern.compile("^(\\D*)(\\d*)$");

    private static String getZimbraKeyBase(String key)
    {
        Log.debug(LOGTAG, "called: getZimbraKeyBase("+key+")");
        Matcher matcher = ZIMBRA_KEY.matcher(key);
        if(matcher.find())
            return matcher.group(1);
        return key;
    }

    /**
     * A missing suffix counts as 1, so unsuffixed keys map to list index 0 after callers subtract
     * one. A suffix too long for an int makes parseInt throw NumberFormatException, which fails
     * the whole request.
     */
    private static int getZimbraKeyIndex(String key)
    {
        Log.debug(LOGTAG, "called: getZimbraKeyIndex("+key+")");
        Matcher matcher = ZIMBRA_KEY.matcher(key);
        if(matcher.find())
        {
            String indexPortion = matcher.group(2);

            if (StringUtils.isEmpty(indexPortion))
                indexPortion = "1";

            return Integer.parseInt(indexPortion);

        }
        return 1;
    }

    /**
     * The description is cleared so only the date and the given type describe the day.
     */
    private static Day fromZimbraDateString(String date, Day.DayType type)
    {
        final Day ret = fromZimbraDateString(date);
        ret.type = type;
        ret.description = null;
        return ret;
    }

    private final static Pattern ZIMBRA_DATE_PATTERN = Pattern.compile("^(\\d\\d\\d\\d|-)-(\\d\\d)-(\\d\\d)$");

    /**
     * Year "-" (as in "--05-17") leaves year unset; month and day are taken from the two-digit
     * groups without range checks. The throw is not reached from addZimbraAttribute, which matches
     * the pattern before calling.
     */
    private static Day fromZimbraDateString(String date)
    {
        final Day ret = new Day();
        Matcher matcher = ZIMBRA_DATE_PATTERN.matcher(date);
        if(matcher.find())
        {
            final String yearStr = matcher.group(1);
            if(!"-".equals(yearStr))
                ret.year = Integer.valueOf(yearStr);
            ret.month = Integer.valueOf((matcher.group(2)));
            ret.day = Integer.valueOf((matcher.group(3)));
        }
        else
            throw new IllegalArgumentException("Zimbra date has unexpected format: '"+date+"'");

        return ret;
    }
}
