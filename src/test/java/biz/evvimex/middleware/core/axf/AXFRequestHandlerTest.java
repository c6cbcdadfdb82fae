package biz.evvimex.middleware.core.axf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import biz.evvimex.middleware.ServiceTestBase;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.datarepository.DirectoryData;

/** The AXF tree as WAMPInterface reaches it: the decoded keyword arguments handed to DirectoryData.AXFRequestHandler. */
public class AXFRequestHandlerTest extends ServiceTestBase {
	@Before
	public void configureZimbra() {
		configure("vncmail", "127.0.0.1", "admin@vnc.local", "adminpass");
	}

	private static AXFResponse request(String json) throws IOException {
		DirectoryData.SingletonInstance.clearThreadContext(); // no Auth: anonymous
		return DirectoryData.AXFRequestHandler.request(new ObjectMapper().readValue(json, AXFRequest.class));
	}

	@Test
	public void typesAreListedAndUnknownPathsAreNotFound() throws IOException {
		// MaxDepth 1 lists the type nodes directly below /types.
		AXFResponse types = request("{\"Operation\":\"READ\",\"Resource\":\"/types\",\"Parameters\":{\"MaxDepth\":1}}");
		assertEquals(ResponseStatus.OK, types.Status);
		Set<String> names = new HashSet<>();
		for (PathItem i : types.ResultItems)
			names.add(i.Item.getNodeName());
		// The set goes into the failure message, so a failed run shows which types were found.
		assertTrue(names.toString(), names.containsAll(Arrays.asList("Session", "MailFolder", "MailMessage", "ContactFolder", "Contact", "Calendar", "Appointment")));
		assertEquals(ResponseStatus.NOT_FOUND, request("{\"Operation\":\"READ\",\"Resource\":\"/types/NoSuchType\"}").Status);
		assertEquals(ResponseStatus.NOT_FOUND, request("{\"Operation\":\"READ\",\"Resource\":\"/nowhere/mail\"}").Status);
	}

	@Test
	public void aSearchKeepsTheItemsWhoseSearchFieldsHoldASearchString() throws IOException {
		// Keeps the AXFType items whose isVirtual field holds the string false; asking for true
		// must find none.
		AXFResponse found = request("{\"Operation\":\"READ\",\"Resource\":\"/types\",\"Parameters\":{\"MaxDepth\":1,"
				+ "\"SearchStrings\":[\"false\"],\"SearchFields\":{\"AXFType\":[\"isVirtual\"]}}}");
		assertEquals(ResponseStatus.OK, found.Status);
		assertFalse(found.ResultItems.isEmpty());
		assertTrue(request("{\"Operation\":\"READ\",\"Resource\":\"/types\",\"Parameters\":{\"MaxDepth\":1,"
				+ "\"SearchStrings\":[\"true\"],\"SearchFields\":{\"AXFType\":[\"isVirtual\"]}}}").ResultItems.isEmpty());
	}

	@Test
	public void failedLoginsAndAnonymousMailboxAccessAreRefused() throws IOException {
		// a Zimbra token of an account the program does not know yet: getAndSyncSession creates account and session
		String token = DirectoryData.SingletonInstance.getZimbra().createUserSession("admin@vnc.local", "adminpass").getAuthToken();
		assertEquals("admin@vnc.local", DirectoryData.SingletonInstance.serviceOps.getAndSyncSession(null, token).getAccount().getUserName());
		// known account, wrong password: the Zimbra login throws, which the handler answers as an internal error
		assertEquals(ResponseStatus.INTERNAL_SERVER_ERROR, request("{\"Operation\":\"POST\",\"Resource\":\"/sessions\","
				+ "\"ObjectData\":{\"userName\":\"admin@vnc.local\",\"password\":\"wrong\"}}").Status);
		// The nanoTime suffix makes the user name unknown, which gives UNAUTHORIZED instead of the
		// error above.
		assertEquals(ResponseStatus.UNAUTHORIZED, request("{\"Operation\":\"POST\",\"Resource\":\"/sessions\","
				+ "\"ObjectData\":{\"userName\":\"nobody" + System.nanoTime() + "@vnc.local\",\"password\":\"x\"}}").Status);
		// A login without userName and password gives BAD_REQUEST.
		assertEquals(ResponseStatus.BAD_REQUEST, request("{\"Operation\":\"POST\",\"Resource\":\"/sessions\",\"ObjectData\":{}}").Status);
		// the mailbox needs a session
		assertEquals(ResponseStatus.UNAUTHORIZED, request("{\"Operation\":\"READ\",\"Resource\":\"/"
				+ SiteConfig.Settings.ProductHostName() + "/mail\",\"Parameters\":{\"MaxDepth\":1}}").Status);
	}
}
