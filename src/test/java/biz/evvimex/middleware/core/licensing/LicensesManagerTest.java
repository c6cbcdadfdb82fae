/*
 * Makes a self-signed certificate with the JDK's keytool in a temporary folder and checks that
 * LicensesManager refuses it. The signature check throws, and loadLicense returns null. A file
 * with certificate markers but no valid certificate also loads as null. keytool runs as a child
 * process, and each run must exit with status 0.
 */
package biz.evvimex.middleware.core.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import biz.evvimex.common.CertTools;

public class LicensesManagerTest {
	@Rule
	public final TemporaryFolder dir = new TemporaryFolder();

	/** a certificate signed with its own new key (RSA 4096 like the issuer's), not by the licence issuer */
	private File selfSignedCertificate() throws Exception {
		final String keytool = System.getProperty("java.home") + "/bin/keytool";
		final File keystore = new File(dir.getRoot(), "self.p12"), pem = new File(dir.getRoot(), "self-made.pem");
		// Creates the key pair and a certificate valid for 365 days in a PKCS12 keystore inside
		// the temporary folder.
		run(keytool, "-genkeypair", "-alias", "lic", "-keyalg", "RSA", "-keysize", "4096", "-dname", "CN=Self Made, O=Nobody",
				"-validity", "365", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit");
		// -rfc exports the certificate in PEM text form, which is what
		// CertTools.loadX509Certificate is given here.
		run(keytool, "-exportcert", "-rfc", "-alias", "lic", "-keystore", keystore.getPath(), "-storepass", "changeit", "-file", pem.getPath());
		return pem;
	}

	private static void run(final String... command) throws Exception {
		// inheritIO sends keytool's output to the test's console, and waitFor blocks until the
		// process exits.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	@Test
	public void selfMadeCertificatesAreRejected() throws Exception {
		final File pem = selfSignedCertificate();
		try {
			LicensesManager.checkSignatureCorrect(CertTools.loadX509Certificate(pem));
			fail("a self-signed certificate passed the signature check");
		} catch (final RuntimeException expected) {
		}
		assertNull(new LicensesManager().loadLicense(pem));

		final File notACertificate = dir.newFile("garbage.pem");
		// The file has the PEM markers but no usable certificate between them, so loadLicense must
		// return null rather than throw.
		Files.write(notACertificate.toPath(), "-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----\n".getBytes(StandardCharsets.US_ASCII));
		assertNull(new LicensesManager().loadLicense(notACertificate));
	}
}
