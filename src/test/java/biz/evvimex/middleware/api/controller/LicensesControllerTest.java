package biz.evvimex.middleware.api.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.google.gson.JsonParser;

import biz.evvimex.common.CertTools;
import biz.evvimex.middleware.ServiceTestBase;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.licensing.LicensesManager;

public class LicensesControllerTest extends ServiceTestBase {
	@Test
	public void withoutASessionTheSessionError() {
		final Response response = target("licenses/global").request().get();
		assertEquals(401, response.getStatus());
		assertEquals("{\"status\":401,\"message\":\"Empty session id in request.\"}", response.readEntity(String.class));
		assertEquals(401, target("licenses/current-domain").request().header("X-VNC-Auth", "no-such-session").get().getStatus());
	}

	@Test
	public void withoutLicencesTheStateIsNotPresent() {
		final String session = session("lic");
		for (final String path : new String[] { "licenses/global", "licenses/current-domain" })
			assertEquals("NotPresent", new JsonParser().parse(target(path).request().header("X-VNC-Auth", session).get(String.class))
					.getAsJsonObject().get("State").getAsString());
	}

	@Test
	public void aSelfMadeCertificateIsRejected() throws Exception {
		final File dir = Files.createTempDirectory("licence").toFile();
		try {
			final File cert = new File(dir, "self.pem");
			final String keytool = System.getProperty("java.home") + "/bin/keytool";
			final String keystore = new File(dir, "ks.p12").getPath();
			assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-alias", "l", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
					"-dname", "CN=accountLimit:10, OU=Test, O=Self Made", "-storetype", "PKCS12", "-keystore", keystore, "-storepass",
					"changeit", "-keypass", "changeit").inheritIO().start().waitFor());
			assertEquals(0, new ProcessBuilder(keytool, "-exportcert", "-rfc", "-alias", "l", "-keystore", keystore, "-storepass", "changeit",
					"-file", cert.getPath()).inheritIO().start().waitFor());
			try {
				LicensesManager.checkSignatureCorrect(CertTools.loadX509Certificate(cert));
				fail("a self-signed certificate passed the signature check");
			} catch (final RuntimeException expected) {
			}
			assertNull(DirectoryData.SingletonInstance.LicensesManager.loadLicense(cert));
		} finally {
			FileUtils.deleteDirectory(dir);
		}
	}
}
