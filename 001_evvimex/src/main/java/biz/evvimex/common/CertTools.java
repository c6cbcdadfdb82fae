/*
 * Loads an X.509 certificate from a file, given as a path or a File, and splits a certificate's
 * subject name into relative distinguished names. The path overload rejects null or empty paths
 * and delegates to the File overload. That overload gets a factory, opens the file, decodes one
 * certificate, closes the stream and checks the type. Failures to open, decode or parse the name
 * surface as RuntimeException naming the file or certificate.
 */
package biz.evvimex.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public final class CertTools {

	public static CertificateFactory getX509Factory() {
		try {

			final CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return cf;
		} catch (final CertificateException e) {
			throw new RuntimeException("Unable to get X.509 cert factory : " + e.getMessage());
		}
	}

	public static X509Certificate loadX509Certificate(final String filePath) throws RuntimeException {
		VNC.AssertNotNullOrEmpty(filePath, "filePath");
		return loadX509Certificate(new File(filePath));
	}

	public static X509Certificate loadX509Certificate(final File file) throws RuntimeException {
		VNC.AssertNotNull(file, "file");
		final CertificateFactory cf = getX509Factory();
		final InputStream certData;
		try {
			certData = new FileInputStream(file);
		} catch (final Exception e) {
			throw new RuntimeException(
					"Unable to open file '" + file.getAbsolutePath() + "' : " + e.getMessage());
		}
		final Certificate c;
		try {
			// If decoding fails, the stream is closed first; a close error is ignored so the
			// decode error is the one thrown.
			c = cf.generateCertificate(certData);
		} catch (final CertificateException e) {
			try {
				certData.close();
			} catch (final IOException e2) {
			}
			throw new RuntimeException("Unable to decode certificate data from file '" + file.getAbsolutePath()
					+ "' : " + e.getMessage());
		}
		try {
			certData.close();
		} catch (final IOException e) {

		}
		if (c == null || !(c instanceof X509Certificate)) {
			throw new RuntimeException("Unexpected type of certificate encountered : " + c);
		}
		return (X509Certificate) c;
	}

	public static List<Rdn> getSubjectRdns(final X509Certificate certificate) throws RuntimeException {
		final String principalString = certificate.getSubjectX500Principal().getName();
		final LdapName dn;
		try {
			dn = new LdapName(principalString);
		} catch (final InvalidNameException e) {
			throw new RuntimeException("Malformed x500 subject principal in certificate '" + certificate + "' : "
					+ e.getMessage());
		}
		// LdapName indexes RDNs from the right, so for subject "CN=a,O=b" the list is [O=b, CN=a].
		return dn.getRdns();
	}
}
