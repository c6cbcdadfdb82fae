/*
 * Keeps a cached view of the license certificates stored as files in one fixed directory, split
 * into those valid now and those not. Every public getter first calls scanLicenses, which rereads
 * the directory at most once per minute and rebuilds both lists. Each file goes through
 * loadLicense, which parses the certificate, checks its signature against an embedded issuer
 * certificate held by the nested Data class, and builds a License. Files that fail any step are
 * logged and left out. The two lists are shared mutable state, guarded by this object's monitor
 * through synchronized methods.
 */
package biz.evvimex.middleware.core.licensing;

import biz.evvimex.common.CertTools;
import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.logging.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.naming.ldap.Rdn;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.DateUtils;

public class LicensesManager {
   /**
    * Both lists are rebuilt together on each rescan. A loaded License goes into exactly one of
    * them, chosen by its validity at the scan's start time.
    */
   private final List<License> m_activeLicenses   = new ArrayList<License>();
   private final List<License> m_inactiveLicenses = new ArrayList<License>();

   /**
    * Starts at the epoch, so the first scanLicenses call, made by the constructor, always reads
    * the directory.
    */
   private Date  m_lastScanned = new Date(0);

   /**
    * Minimum gap between directory reads, in seconds.
    */
   private static final int s_scanIntervalSeconds = 1 * 60;

   public LicensesManager() {
      scanLicenses();
   }

   /**
    * Returns a fresh array copied from the list, so callers can keep it while later rescans clear
    * and refill the list. The License objects themselves are shared.
    */
   public synchronized License[] getActiveLicenses() {
      scanLicenses();
      return m_activeLicenses.toArray(new License[]{});
   }

   /**
    * Same rescan-then-copy pattern, for licenses outside their validity period, whether expired or
    * not yet started.
    */
   public synchronized License[] getInactiveLicenses() {
      scanLicenses();
      return m_inactiveLicenses.toArray(new License[]{});
   }

   /**
    * Example: after a scan at 10:00:00, a call at 10:00:30 has a cutoff of 09:59:30 and skips. A
    * call at 10:01:01 has a cutoff of 10:00:01 and rescans. A call at exactly 10:01:00 also skips,
    * because before is strict.
    */
   private synchronized void scanLicenses() {
      Date currentTime = new Date();
      if (m_lastScanned.before(DateUtils.addSeconds(currentTime, -s_scanIntervalSeconds))) {
         // The timestamp moves before the directory check, so a missing directory is reported at
         // most once per interval. The lists from the previous successful scan stay in place,
         // because the return comes before they are cleared.
         m_lastScanned = currentTime;

         File dir = new File("/etc/clouddirectory", "licenses");

         if (!dir.isDirectory()) {
            error("Licenses directory '" + dir.getAbsolutePath() + "' does not exist");
            return;
         }

         m_activeLicenses.clear();
         m_inactiveLicenses.clear();

         // Null extensions selects every file, and false limits the walk to the top level, so
         // subdirectories are not read.
         Iterator<File> it = FileUtils.iterateFiles(dir, null, false);
         while (it.hasNext()) {
            License license = loadLicense(it.next());
            if (license==null)
               continue;
            // Every license in one scan is judged against the same moment.
            if (license.isValidAt(currentTime))
               m_activeLicenses.add(license);
            else
               m_inactiveLicenses.add(license);
         }

         debug("scanning licenses ... " + m_activeLicenses.size() + " active / " + m_inactiveLicenses.size() + " inactive licenses found");
      }
   }

   /**
    * Throws if the certificate's signature does not verify against the embedded certificate's
    * public key. Any exception, including a failure to build the embedded certificate, is passed
    * to VNC.toRuntimeException and the result is thrown.
    */
   public static void checkSignatureCorrect(X509Certificate certificate) throws RuntimeException {
      VNC.AssertNotNull(certificate, "certificate");
      try {
         certificate.verify(Data.getCertificate().getPublicKey());
      } catch (Exception e) {
         throw VNC.toRuntimeException(e);
      }
   }

   /**
    * Tries to load certificate and decode its contents
    *
    * @param licenseFilePath
    * @return <code>null</code> if certificate contents is malformed or can't be loaded
    */
   public License loadLicense(String licenseFilePath) {
      // Checks that the path is non-empty, then delegates to the File overload.
      VNC.AssertNotNullOrEmpty(licenseFilePath, "licenseFilePath");
      return loadLicense(new File(licenseFilePath));
   }

   /**
    * Loading, signature check and subject parsing run in that order, so no License is built from a
    * certificate whose signature fails. Any RuntimeException from those steps is logged with the
    * file path and turns into null, which scanLicenses skips.
    */
   public License loadLicense(File file) {
      License license = null;
      try {
         X509Certificate cert = CertTools.loadX509Certificate(file);
         checkSignatureCorrect(cert);
         license = new License(cert);
      } catch (RuntimeException e) {
         error("Unable to load license from '" + file.getAbsolutePath() + "' : " + e.getMessage());
         return null;
      }

      debug("loaded " + license + "from " + file.getAbsolutePath());
      return license;
   }

   /**
    * Debug aid that writes the whole certificate, then each subject RDN as type -> value, to
    * standard output rather than through Log.
    */
   private static void dumpCert(X509Certificate cert, String certName) {
      VNC.AssertNotNull(cert, "cert");
      System.out.println(cert);
      System.out.println();
      // The double cast through raw List views whatever getSubjectRdns returns as List<Rdn>
      // without a compile-time check.
      for (Rdn item: (List<Rdn>) (List) CertTools.getSubjectRdns(cert))
         System.out.println(item.getType() + " -> " + item.getValue());
   }

   private static void error(String text) {
	   Log.error("LicenseManager", text);
   }

   private static void debug(String text) {
	   Log.debug("LicenseManager", text);
   }

	// embedded certificate whose public key verifies license signatures
	private static final class Data {
		/**
		 * Kept only in its stored form; decode() produces the bytes that getCertificate hands to
		 * the X.509 factory.
		 */
		private static final byte[] encodedCertificate =
				new byte[] { -49, 125, -7, -40, -49, 125, -5, -16, 95, -4, -3, -2, -3, -3, -2, -2,
						-49, -14, -7, -10, -43, 121, -73, 121, 8, -14, -2, -2, -12, -6, -1, -49,
						126, 99, -50, -12, -49, -10, -7, -4, -86, -5, -7, -20, -3, -68, -73,
						-50, -12, -49, -10, -7, -4, -86, -5, -9, -20, -3, -91, -72, -50, -13,
						-49, -11, -7, -4, -86, -5, -8, -20, -4, -91, -118, -104, -50, -42, -49,
						-40, -7, -4, -86, -5, -11, -20, -33, -87, -79, -68, -33, -46, -33, -87,
						-106, -115, -117, -118, -98, -109, -33, -79, -102, -117, -120, -112, -115,
						-108, -33, -68, -112, -111, -116, -118, -109, -117, -33, -66, -72, -50,
						-21, -49, -19, -7, -4, -86, -5, -12, -20, -12, -87, -79, -68, -33, -71,
						-98, -100, -117, -112, -115, -122, -50, -22, -49, -20, -7, -4, -86, -5, -4,
						-20, -13, -119, -111, -100, -33, -98, -113, -117, -33, -115, -102, -113,
						-112, -50, -27, -49, -25, -7, -10, -43, 121, -73, 121, 8, -14, -2, -10, -2,
						-23, -12, -116, -116, -98, -65, -119, -111, -100, -47, -99, -106, -123,
						-49, -31, -24, -14, -50, -55, -49, -52, -49, -56, -50, -56, -54, -52, -49,
						-49, -91, -24, -14, -51, -55, -49, -52, -49, -56, -50, -56, -54, -52, -49,
						-49, -91, -49, 126, 99, -50, -12, -49, -10, -7, -4, -86, -5, -7, -20, -3,
						-68, -73, -50, -12, -49, -10, -7, -4, -86, -5, -9, -20, -3, -91, -72,
						-50, -13, -49, -11, -7, -4, -86, -5, -8, -20, -4, -91, -118, -104, -50,
						-42, -49, -40, -7, -4, -86, -5, -11, -20, -33, -87, -79, -68, -33, -46,
						-33, -87, -106, -115, -117, -118, -98, -109, -33, -79, -102, -117, -120,
						-112, -115, -108, -33, -68, -112, -111, -116, -118, -109, -117, -33, -66,
						-72, -50, -21, -49, -19, -7, -4, -86, -5, -12, -20, -12, -87, -79, -68,
						-33, -71, -98, -100, -117, -112, -115, -122, -50, -22, -49, -20, -7, -4,
						-86, -5, -4, -20, -13, -119, -111, -100, -33, -98, -113, -117, -33, -115,
						-102, -113, -112, -50, -27, -49, -25, -7, -10, -43, 121, -73, 121, 8, -14,
						-2, -10, -2, -23, -12, -116, -116, -98, -65, -119, -111, -100, -47, -99,
						-106, -123, -49, 125, -3, -35, -49, -14, -7, -10, -43, 121, -73, 121, 8,
						-14, -2, -2, -2, -6, -1, -4, 125, -3, -16, -1, -49, 125, -3, -11, -3, 125,
						-3, -2, -1, 49, 76, 101, -49, 76, 36, -102, 31, 86, 126, 3, 86, 67, -37,
						65, 75, -88, 98, -25, 61, -57, 88, -31, -119, -62, 12, 78, 21, -124, -77,
						-41, 102, -116, -85, -72, -80, -107, 101, 102, 78, -47, -30, -78, 26, -41,
						-125, 20, -40, -79, 65, 40, 11, -86, 107, -20, 98, 127, 95, 68, 31, -52,
						75, 0, -3, 125, 109, 53, -109, 97, -60, -13, -61, 93, -93, -73, -8, 40,
						-109, -99, -95, -102, -65, -4, 68, -39, 75, -99, 106, -21, -9, -13, -102,
						-88, -80, -33, 93, 118, -112, 102, -67, 34, 82, 43, 41, 50, -70, 80, -15,
						-2, 86, -41, 100, -42, 24, -8, -104, 76, -121, -61, -22, 74, 126, -5,
						-121, -115, 44, -41, -46, -9, 30, 2, -41, -4, 65, -78, -26, 85, 26, -16,
						-62, -8, -36, 23, -60, -120, 107, -121, 9, -9, -12, 26, 44, -94, -89, 22,
						-107, 13, 31, 35, 37, 44, -18, -29, -98, 31, -14, -35, 11, -69, -54, -32,
						-118, -14, 105, 61, 65, 50, 62, -81, 122, 119, 25, -59, 53, 19, 127, -22,
						78, 75, 69, -65, -14, 27, 94, 56, 84, 125, -74, 92, -3, 112, 101, -114,
						-35, 55, -124, -116, 87, 29, 47, -21, 3, 91, 74, -46, -35, 127, -68, 103,
						96, -118, 32, 13, 31, 81, 76, 53, 68, 88, -25, 7, 94, 124, 67, -1, -113,
						47, 12, -36, -31, -16, -107, 11, 24, 108, -75, -97, 84, 59, -111, 75, -75,
						13, 24, 60, 29, 68, -57, 86, -72, -57, -2, -106, -103, -125, 70, -3, -16,
						-36, -26, -10, -82, 126, 107, 95, -45, -60, -125, 58, -102, 126, 110,
						-104, 42, -35, 110, -110, -22, 67, 9, 122, -47, -26, -48, -68, -53, 105, 0,
						124, 3, -28, 75, -23, -11, -25, 125, -61, 72, -89, 48, 58, -73, -23, -75,
						82, 12, -43, 20, -54, -63, 99, -122, 14, 102, -105, -57, 52, -19, -24, 9,
						98, -64, 11, 55, 60, 119, 105, 68, 80, 125, -102, -57, -76, 70, 41, -11,
						-27, -114, -83, -122, 36, -91, 123, -26, -25, -108, 90, 22, 20, -107, 122,
						120, -75, -85, -62, 20, -54, -30, 48, 10, -93, -8, -50, -114, -91, -1, 12,
						72, 46, 24, -118, 94, 82, 92, 80, 33, -118, -87, 34, 114, 35, 106, 125, 64,
						125, 116, 1, 87, -107, 90, -41, 37, 81, -106, 62, -16, 7, 86, 91, 96, -54,
						41, 71, 61, -45, -42, 127, 12, 28, -50, 72, 35, -49, -63, 92, -81, 28, 36,
						62, 11, -97, 47, -127, 47, -100, -70, -42, -62, 19, -8, 21, 14, -40, 40,
						-86, -49, -110, 79, 74, 26, 78, -54, 55, -120, -1, 98, 28, -6, -96, 57, 2,
						-25, 41, -4, 52, -16, 1, 21, 82, 102, 41, 41, -84, 115, 63, -101, 127,
						-49, -14, -54, 77, 38, 51, 36, -34, 48, 23, 84, -2, 27, 115, 84, 49, 110,
						71, -61, 117, 97, 43, -84, -119, -93, -69, 0, -32, -117, 65, 23, 82, 124,
						-5, -110, -3, -4, -2, -1, -2, 92, -115, -49, -113, -49, -16, -7, -4, -86,
						-30, -20, -2, -2, 0, -5, -6, -49, -4, -2, -2, 0, -49, -30, -7, -4, -86,
						-30, -15, -5, -23, -5, -21, -28, 32, 62, -15, 123, 35, 69, -37, 72, 116,
						-63, 27, 126, -78, -70, -95, 101, 35, 123, -67, -49, -12, -7, -4, -86,
						-30, -16, -5, -5, -4, -3, -2, -7, -49, -18, -7, -10, -97, 121, -73, -2,
						121, 7, -67, -2, -2, -5, -5, -4, -3, -1, -8, -49, -31, -7, -10, -97, 121,
						-73, -2, 121, 7, -67, -2, -14, -5, -18, -23, -16, -121, -100, -98, -33,
						-100, -102, -115, -117, -106, -103, -106, -100, -98, -117, -102, -49, -14,
						-7, -10, -43, 121, -73, 121, 8, -14, -2, -2, -12, -6, -1, -4, 125, -3, -2,
						-1, 51, -18, 81, 8, 58, 26, -60, 48, 89, 60, 111, -69, -76, 69, -103,
						-89, -107, -37, 74, 69, -33, -100, -62, 79, 22, 122, -66, 100, 3, -74,
						-128, 54, -19, -101, -108, -83, 86, 95, 123, -69, 52, 111, -53, 86, 119,
						72, 20, 58, 3, 123, 12, 21, 83, 127, 89, 63, 103, 94, -96, 62, -45, -25,
						62, -127, -50, -24, 120, -34, -71, -7, 107, -55, -109, -30, 59, -74, 111,
						-5, -28, 100, -101, -85, 12, 126, 91, -34, 120, -44, 2, -45, 82, -39, -97,
						-15, -20, -100, -10, 42, -71, -69, -125, -4, 13, -14, 67, 77, -20, 65,
						-103, 49, -87, 55, -60, -93, 96, -83, -35, 83, -63, -70, 28, 15, -95, 28,
						-46, 87, 117, 126, -38, -11, 115, 79, -117, 3, 48, 76, -89, -32, 18, -65,
						-49, 103, 96, 43, 24, -90, 107, 107, 68, 43, -126, -120, -111, 82, -84,
						108, -12, 77, 30, -89, -95, -106, 127, 49, -56, -7, -16, 70, 24, -58,
						-116, -124, -61, 68, 89, 55, 53, 57, -87, 33, -123, 83, -14, 47, 82, -56,
						-44, -92, -118, 103, -46, 12, 121, -83, -9, -5, 75, -10, 103, -41, -71,
						-11, -13, 0, 127, 18, -71, -123, -118, 49, 13, 93, -41, 71, -98, 104, 118,
						-96, 93, 23, -107, -119, -11, -52, -5, -119, 106, 19, 117, -14, 18, 77,
						-85, 8, -13, -50, -18, 23, -63, -84, 70, -37, -7, 76, -50, -127, 70, 105,
						55, -60, 119, -100, -28, -89, -16, -38, 38, 32, 41, 107, -37, 118, -105,
						-27, -13, 68, -38, -91, -103, -66, 120, -22, 77, -98, 64, 22, 22, 79, -98,
						-65, 100, -118, -72, 29, 2, 67, 43, -40, 3, -84, -80, -13, 40, -8, 63,
						-83, 29, -4, 124, 82, 9, -110, 121, 101, -72, -105, -11, -63, -20, 49, 10,
						-84, -110, 89, 125, 66, 122, 30, 72, -66, 125, 60, -18, 104, 25, 102, -109,
						-88, 14, -123, -92, -60, -59, -103, -69, 126, -124, -47, 111, 10, 80, -93,
						125, -43, -46, -89, 0, 99, -59, 88, -111, -27, 31, 27, -84, -110, -128,
						37, 23, 7, 0, -22, -59, 92, -117, 45, 33, -48, -114, -65, 45, 5, 40, 76,
						88, 103, -5, -107, 44, 93, 35, -22, -55, -93, 38, 9, -91, 85, 111, 32,
						-122, 93, 26, 0, -83, 19, -44, 48, -33, 36, -107, 110, -34, 114, 71, -89,
						-8, -44, 10, 19, -125, -125, 64, -34, -122, 49, -42, -90, -124, 77, -4,
						76, -80, -35, -52, 43, 15, 13, -67, -76, -10, 39, -13, -4, -122, 116, 51,
						122, 36, 53, -128, -52, -40, -41, -30, 65, 111, -32, -27, -13, -82, -71,
						72, -118, 66, 88, 87, 21, -73, 116, 109, -69, -73, -98, -117, 33, -55, 76,
						-17, -117, -23, -127, -58, 85, -34, 119, 4, 8, -67, 85, -32, 57, -87, -111,
						19, 122, 48, 29, -38, -16, 2, -64, 109, -93, -79, 102, 30, 28, -116, 61,
						27, -103, -58, -119, -89, 78, -84, -11, 54, -29, 124, 63 };

		/**
		 * Cache for decode(), which stays null until the first call.
		 */
		private static byte[] decodedBytes = null;

		// the stored bytes have every bit inverted
		private static final synchronized byte[] decode() {
			// Decoding happens once, under the class lock. After that the same array is returned
			// to every caller, so callers must not modify it.
			if (decodedBytes == null) {
				decodedBytes = new byte[encodedCertificate.length];
				int index = 0;
				for (byte item : encodedCertificate)
					decodedBytes[index++] = (byte) (item ^ 255);
			}
			return decodedBytes;
		}

		/**
		 * Parsed issuer certificate, created by the first getCertificate call and reused after
		 * that.
		 */
		private static X509Certificate cachedCertificate = null;

		/**
		 * Parses the decoded bytes with the X.509 factory from CertTools on first use. A
		 * CertificateException becomes a RuntimeException carrying only its message, and
		 * checkSignatureCorrect catches it like any other verification failure.
		 */
		private static final X509Certificate getCertificate() {
			if (cachedCertificate == null)
				try {
					cachedCertificate = (X509Certificate) CertTools.getX509Factory()
							.generateCertificate(new ByteArrayInputStream(decode()));
				} catch (CertificateException e) {
					throw new RuntimeException(e.getMessage());
				}

			return cachedCertificate;
		}

	}

}
