/*
 * Keeps lists of active and inactive licences, built from the X.509 certificate files in a fixed
 * licences directory and rescanned at most once a minute. Each getter calls scanLicenses, which
 * reloads every file in the directory. It keeps only certificates whose signature verifies against
 * a signing certificate embedded in Data. It then sorts them by validity at the scan time. The
 * lists and the last-scan time are shared state guarded by the instance lock.
 */
package biz.evvimex.middleware.core.licensing;

import biz.evvimex.common.CertTools;
import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.logging.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.naming.ldap.Rdn;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DateUtils;

public class LicensesManager
{
	private static final int s_scanIntervalSeconds = 60;

	/**
	 * Starts at the epoch, so the scan from the constructor always runs.
	 */
	private Date m_lastScanned = new Date(0);
	private final List<License> m_activeLicenses = new ArrayList<>();
	private final List<License> m_inactiveLicenses = new ArrayList<>();

	public LicensesManager()
	{
		scanLicenses();
	}

	/**
	 * The result reflects the most recent scan, so it can be up to a minute stale. toArray gives
	 * callers their own array.
	 */
	public synchronized License[] getActiveLicenses()
	{
		scanLicenses();
		return m_activeLicenses.toArray(new License[0]);
	}

	public synchronized License[] getInactiveLicenses()
	{
		scanLicenses();
		return m_inactiveLicenses.toArray(new License[0]);
	}

	/**
	 * The stamp is updated before the directory check. A missing directory is therefore logged at
	 * most once per interval, and the previous lists are kept.
	 */
	private synchronized void scanLicenses()
	{
		final Date now = new Date();
		final Date oldestLastScanned = DateUtils.addSeconds(now, -s_scanIntervalSeconds);
		if(m_lastScanned.before(oldestLastScanned))
		{
			m_lastScanned = now;

			final File licensesDirectory = new File("/etc/clouddirectory", "licenses");
			if(!licensesDirectory.isDirectory())
			{
				error("Licenses directory '" + licensesDirectory.getAbsolutePath() + "' does not exist");
				return;
			}

			// Lists are cleared only after the directory is known to exist.
			m_activeLicenses.clear();
			m_inactiveLicenses.clear();

			// A null extension filter means all files, and false means subdirectories are not
			// searched.
			final Iterator<File> files = FileUtils.iterateFiles(licensesDirectory, null, false);
			while(files.hasNext())
			{
				final License license = loadLicense(files.next());
				if(license == null)
					continue;
				// Validity is judged at the scan time, so a licence expiring between scans stays
				// active until the next scan.
				if(license.isValidAt(now))
					m_activeLicenses.add(license);
				else
					m_inactiveLicenses.add(license);
			}
			debug("scanning licenses ... " + m_activeLicenses.size() + " active / " + m_inactiveLicenses.size() + " inactive licenses found");
		}
	}

	/**
	 * Any verification or key-loading failure is rethrown unchecked, which loadLicense catches and
	 * logs.
	 */
	public static void checkSignatureCorrect(X509Certificate certificate) throws RuntimeException
	{
		VNC.AssertNotNull(certificate, "certificate");

		try
		{
			final PublicKey certificatePublicKey = Data.certificate().getPublicKey();
			certificate.verify(certificatePublicKey);
		}
		catch(Exception e)
		{
			throw VNC.toRuntimeException(e);
		}

	}

	public License loadLicense(String licenseFilePath)
	{
		VNC.AssertNotNullOrEmpty(licenseFilePath, "licenseFilePath");

		return loadLicense(new File(licenseFilePath));
	}

	/**
	 * Returns null, after logging, when the certificate can't be loaded or its signature fails.
	 */
	public License loadLicense(File licenseFile)
	{
		final License result;
		try
		{
			final X509Certificate certificate = CertTools.loadX509Certificate(licenseFile);

			checkSignatureCorrect(certificate);

			result = new License(certificate);
		}
		catch(RuntimeException e)
		{
			error("Unable to load license from '" + licenseFile.getAbsolutePath() + "' : " + e.getMessage());
			return null;
		}
		Log.debug("LicenseManager", "loaded " + result + "from " + licenseFile.getAbsolutePath());
		return result;

	}

	private static final class Data
	{
		// DER-encoded licence signing certificate with every byte XORed with 0xFF (placeholder)
		private static final byte[] encryptedData = new byte[] {
			/* placeholder */
		};
		private static byte[] m_decrypted;
		private static X509Certificate s_certificate;

		/**
		 * XOR with 255 flips every bit, for example 0x0F becomes 0xF0. The result is cached after
		 * the first call.
		 */
		private static final synchronized byte[] decrypted()
		{
			if(null == m_decrypted)
			{
				m_decrypted = new byte[encryptedData.length];
				int index = 0;
				for(byte value : encryptedData)
					m_decrypted[index++] = (byte)(value ^ (byte)255);
			}
			return m_decrypted;
		}

		/**
		 * Parses the decoded bytes once and keeps the certificate. A parse failure surfaces as a
		 * RuntimeException carrying only the message.
		 */
		private static final X509Certificate certificate()
		{
			if(null == s_certificate)
				try
				{
					s_certificate = (X509Certificate)CertTools.getX509Factory().generateCertificate(new ByteArrayInputStream(decrypted()));
				}
				catch(CertificateException e)
				{
					throw new RuntimeException(e.getMessage());
				}
			return s_certificate;
		}
	}

	/**
	 * Prints the certificate, then each subject RDN as a type -> value pair, to standard output.
	 */
	private static void dumpCert(X509Certificate cert, String licenseFilePath)
	{
		VNC.AssertNotNull(cert, "cert");
		System.out.println(cert);
		System.out.println();
		for(Rdn rdn : CertTools.getSubjectRdns(cert))
			System.out.println(rdn.getType() + " -> " + rdn.getValue());
	}

	private static void error(String message)
	{
		Log.error("LicenseManager", message);
	}

	private static void debug(String message)
	{
		Log.debug("LicenseManager", message);
	}
}
