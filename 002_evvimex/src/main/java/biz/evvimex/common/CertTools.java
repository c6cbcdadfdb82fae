/*
 * Loads X.509 certificates from files and splits a certificate's subject into its name parts. Each
 * load gets a fresh factory from getX509Factory, opens the file, decodes one certificate and
 * closes the stream on both the success and the decode-failure path. Every failure is rethrown as
 * an unchecked RuntimeException that carries only the original message and the file or certificate
 * involved.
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
			return CertificateFactory.getInstance("X.509");
		} catch (CertificateException e) {
			// Only the message of the checked exception is kept; the original exception is not
			// attached as the cause.
			throw new RuntimeException("Unable to get X.509 cert factory : " + e.getMessage());
		}
	}

	public static X509Certificate loadX509Certificate(final String filePath) throws RuntimeException {
		// A null or empty path is rejected here, before any File object is built.
		VNC.AssertNotNullOrEmpty(filePath, "filePath");
		return loadX509Certificate(new File(filePath));
	}

	/**
	 * Load a X.509 certificate
	 */
	public static X509Certificate loadX509Certificate(final File file) throws RuntimeException {
		VNC.AssertNotNull(file, "file");
		final CertificateFactory fac = getX509Factory();
		InputStream istream = null;

		try {
			istream = new FileInputStream(file);
		} catch (Exception e) {
			throw new RuntimeException("Unable to open file '" + file.getAbsolutePath() + "' : " + e.getMessage());
		}

		Certificate cert = null;

		try {
			// The factory reads one certificate from the start of the stream.
			cert = fac.generateCertificate(istream);
		} catch (CertificateException e) {
			// The stream is closed before the rethrow so that a decode failure does not leave the
			// file open; an error while closing is ignored.
			try {
				istream.close();
			} catch (IOException ex) {}

			throw new RuntimeException("Unable to decode certificate data from file '" + file.getAbsolutePath() + "' : "
				+ e.getMessage());
		}

		try {
			istream.close();
		} catch (IOException e) {}

		if (cert != null && cert instanceof X509Certificate) {
			return (X509Certificate) cert;
		}

		// Reached when the factory produced a certificate of some other type.
		throw new RuntimeException("Unexpected type of certificate encountered : " + cert);
	}

	public static List<Rdn> getSubjectRdns(final X509Certificate cert) throws RuntimeException {
		// getName() returns the subject in RFC 2253 form, such as "CN=a,O=b,C=c", which LdapName
		// can parse.
		final String subjectStuff = cert.getSubjectX500Principal().getName();

		LdapName ldapName = null;
		try {
			ldapName = new LdapName(subjectStuff);
		} catch (InvalidNameException e) {
			throw new RuntimeException("Malformed x500 subject principal in certificate '" + cert + "' : "
				+ e.getMessage());
		}

		// LdapName puts the rightmost RDN at index 0, so "CN=a,O=b,C=c" yields [C=c, O=b, CN=a].
		return ldapName.getRdns();
	}
}
