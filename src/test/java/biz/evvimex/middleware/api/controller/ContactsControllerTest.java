/*
 * Tests the contacts REST endpoints for a freshly created user. A contact is written straight
 * through the Zimbra client inside the user's session, then read back from the list, filtered by
 * folder id, and located in the folder tree. The helper binds the session to the current thread on
 * DirectoryData and clears it in finally. This makes the client act for that user and keeps the
 * binding from outlasting the call.
 */
package biz.evvimex.middleware.api.controller;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import biz.evvimex.middleware.core.axf.items.messages.zimbra.AXFOperationHalper;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.zimbraconnector.zimbraMail.ContactSpec;

public class ContactsControllerTest extends ZimbraUserTestBase {

	/** creates a contact in the user's Contacts folder (id 7) with the Zimbra client in the user's session */
	private static void createContact(final String session) {
		final DirectoryData data = DirectoryData.SingletonInstance;
		data.setThreadContext(DirectoryData.Sessions.getByVNCId(session));
		try {
			final ContactSpec contact = new ContactSpec();
			// Folder 7 is the one the later get by folder id expects to hold the contact.
			contact.setL("7");
			contact.getA().add(AXFOperationHalper.getContactAttribute("firstName", "Anna"));
			contact.getA().add(AXFOperationHalper.getContactAttribute("lastName", "Muster"));
			contact.getA().add(AXFOperationHalper.getContactAttribute("email", "anna@example.org"));
			contact.getA().add(AXFOperationHalper.getContactAttribute("workCity", "Bern"));
			data.getZimbra().user_createContact(contact);
		} finally {
			data.clearThreadContext();
		}
	}

	@Test
	public void contactsAreReadWithTheirFoldersAndByFolder() throws Exception {
		final String session = login(createUser("con"));
		createContact(session);

		// The contact comes back mapped. firstName stays as it is, email goes into emailAddresses,
		// workCity becomes the city of the first address, and the folder appears as a path.
		final JsonObject contact = json(get("contacts/", session)).getAsJsonObject().getAsJsonObject("result")
				.getAsJsonArray("contacts").get(0).getAsJsonObject();
		assertEquals("Anna", contact.get("firstName").getAsString());
		assertEquals("anna@example.org", contact.getAsJsonArray("emailAddresses").get(0).getAsString());
		assertEquals("Bern", contact.getAsJsonArray("addresses").get(0).getAsJsonObject().get("city").getAsString());
		assertEquals("/Contacts", contact.get("folderPath").getAsString());

		// Folder 7 lists exactly the one contact and folder 13 lists none, so the filter really
		// selects by folder instead of returning every contact.
		assertEquals(1, json(get("contacts/7", session)).getAsJsonObject().getAsJsonObject("result").getAsJsonArray("contacts").size());
		assertEquals(0, json(get("contacts/13", session)).getAsJsonObject().getAsJsonObject("result").getAsJsonArray("contacts").size());

		final JsonArray folders = json(get("contacts/folders", session)).getAsJsonObject().getAsJsonObject("result")
				.getAsJsonObject("folder").getAsJsonArray("subfolders");
		// The Contacts folder is searched for by path among the subfolders of the returned root
		// folder.
		boolean contacts = false;
		for (int i = 0; i < folders.size(); i++)
			contacts |= "/Contacts".equals(folders.get(i).getAsJsonObject().get("path").getAsString());
		assertEquals(true, contacts);
	}

	@Test
	public void contactsNeedAValidSession() {
		// A missing session header and an unknown session id both give 401.
		assertEquals(401, get("contacts/", null).getStatus());
		assertEquals(401, get("contacts/folders", "no-such-session").getStatus());
	}
}
