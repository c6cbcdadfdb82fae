/*
 * Posts a token built from the configured middleware admin password and one built from "wrong" to
 * /accountIDM/login; only the first may succeed.
 */
package biz.evvimex.middleware.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import biz.evvimex.middleware.ServiceTestBase;

public class ConnectorLoginTest extends ServiceTestBase {
	@Test
	public void loginAcceptsOnlyTheConfiguredCredential() {
		assertEquals("{\"Success\":true}", post("accountIDM/login", "{\"auth_token\":\"" + authToken() + "\"}"));
		assertEquals("{\"Success\":false}", post("accountIDM/login", "{\"auth_token\":\"" + authToken("wrong") + "\"}"));
	}
}
