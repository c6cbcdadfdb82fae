/*
 * Reads a license out of an X.509 certificate's subject and answers whether a named capability may
 * be used for a given number of users. The constructor walks the subject RDNs once. O and OU
 * entries give the licensee, and CN entries prefixed accountLimit:, reseller: or edition: fill the
 * public final fields. Every other CN is handed to tryDecodeFeature, which files known capability
 * names into one of three collections; mayUse consults those, while the validity window comes
 * straight from the certificate's dates.
 */
package biz.evvimex.middleware.core.licensing;

import biz.evvimex.common.CertTools;
import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.logging.Log;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.ldap.Rdn;

import org.apache.commons.lang3.StringUtils;

public class License extends HashMap<String, Integer>
	{
		/**
		 * The only feature names the license recognises; tryDecodeFeature drops CN entries naming
		 * anything else, and mayUse throws for them.
		 */
		public static final Set<String> CapabilityNames;
		
		static
			{
				Set<String> capNames = new HashSet<String>();
				capNames.add("vncTalk.video");
				capNames.add("vncTalk.externalGuestInvitation");
				capNames.add("vncTalk.singleTextChat");
				capNames.add("vncTalk.groupTextChat");
				capNames.add("vncTalk.fileTransfer");
				capNames.add("vncTalk.documentCollaboration");
				capNames.add("vncTalk.softphone");
				capNames.add("vncTalk.screenshare");
				capNames.add("vncTalk.calendarInvitation");
				
				CapabilityNames = Collections.unmodifiableSet(capNames);
			}
		
		private static final long serialVersionUID = 1L;
		
		private X509Certificate m_certificate;
		
		public final int GlobalAccountLimit;
		public final String ResellerName;
		public final String EditionName;
		public final String LicenseeOrgName;
		public final String LicenseeOrgUnitName;

		/**
		 * Only the constructor fills these; one feature can land in more than one if the subject
		 * lists it several times, and mayUse checks unlimited first, then global, then local.
		 */
		private final Set<String> m_featuresWithGlobalLimit = new HashSet<String>();
		private final Map<String, Integer> m_featuresWithLocalLimit = new HashMap<String, Integer>();
		private final Set<String> m_featuresWithoutLimit = new HashSet<String>();

		public License(X509Certificate certificate)
			{
				VNC.AssertNotNull(certificate, "certificate");
			
				m_certificate = certificate;
				
				// iterate over all Subject components and decode licensee, features, reseller, edition and accountLimit
				
				Integer accountLimit = null;
				String resellerName = null;
				String editionName = null;
				String licenseeName = "unspecified";
				String licenseeOrgUnitName = "";
				
				for (Rdn rdn : CertTools.getSubjectRdns(m_certificate))
					{
						String value = rdn.getValue() + "";
						
						if (StringUtils.isEmpty(value))
							continue;
						
						// A later O or OU entry overwrites an earlier one; if no O appears, the
						// licensee name stays "unspecified".
						if ("O".equals(rdn.getType()))
							{
								licenseeName = value;
								continue;
							}
						
						if ("OU".equals(rdn.getType()))
							{
								licenseeOrgUnitName = value;
								continue;
							}
						else if (!"CN".equals(rdn.getType()))
							{
								continue;
							}
						
						if (value.startsWith("accountLimit:"))
							{
								String param = getValueParameter(value);
								
								// Example: CN=accountLimit:250 yields param "250" and a limit of
								// 250; a non-numeric parameter ends construction with an
								// exception.
								accountLimit = VNC.tryParseInt(param);
								
								if (accountLimit == null)
									throw new RuntimeException("Malformed parameter for 'accountLimit' CN field : '" + param + "'");
							}
						else if (value.startsWith("reseller:"))
							{
								resellerName = getValueParameter(value);
							}
						else if (value.startsWith("edition:"))
							{
								editionName = getValueParameter(value);
							}
						else
							{
								tryDecodeFeature(value);
							}
					}
				
				// accountLimit is the one required field; reseller and edition stay null when
				// absent.
				if (accountLimit == null)
					throw new RuntimeException("Missing 'accountLimit' CN field in license subject");
					
				GlobalAccountLimit = accountLimit;
				ResellerName = resellerName;
				EditionName = editionName;
				LicenseeOrgName = licenseeName;
				LicenseeOrgUnitName = licenseeOrgUnitName;
			}
		
		public String getLicenseeName()
			{
				if (StringUtils.isNotEmpty (LicenseeOrgUnitName))
					return LicenseeOrgName + " " + LicenseeOrgUnitName;
				else
					return LicenseeOrgName;
					
			}
		
		
		/**
		 * commons-lang3 split drops empty tokens, so "edition:standard" gives "standard", while
		 * "edition:" or "edition:a:b" gives null.
		 */
		private String getValueParameter(String cnValue)
			{
				String[] splitted = StringUtils.split(cnValue, ':');
				
				if (splitted.length != 2 || StringUtils.isEmpty(splitted[1]))
					return null;
				
				return splitted[1];
			}
		
		private void tryDecodeFeature(String featureString)
			{
				if (StringUtils.isEmpty(featureString))
					return;
				
				// A bare capability name has no count of its own and is bounded by the global
				// account limit instead.
				if (CapabilityNames.contains(featureString))
					{
						// apparently a global feature, without local limit
						m_featuresWithGlobalLimit.add(featureString);
						return; 
					}
				
				// apparently read featrue string has a local limit in it
				String[] splitted = StringUtils.split(featureString, ':');
				
				// Example: "vncTalk.video:25" splits into the name and "25" and is stored as a
				// local limit of 25, while "vncTalk.video:-1" marks it unlimited; unknown names,
				// or entries without exactly one colon, are ignored.
				if (splitted.length != 2)
					return;
				
				if (!CapabilityNames.contains(splitted[0])) // this is not a know feature
					{
						return;
					}

				Integer localLimit = VNC.tryParseInt(splitted[1]);
				
				if (localLimit == null)
					throw new RuntimeException("Invalid parameter for feature '" + splitted[0] + "' : '" + splitted[1] + "'");
				
				if (localLimit.intValue() == -1)
					{
						m_featuresWithoutLimit.add(splitted[0]);
					}
				else
					{
						m_featuresWithLocalLimit.put(splitted[0], localLimit);
					}
			}
		
		public Date getNotBefore()
			{
				return m_certificate.getNotBefore();
			}
		
		public Date getNotAfter()
			{
				return m_certificate.getNotAfter();
			}
		
		/**
		 * Both bounds are strict, so a date exactly equal to notBefore or notAfter is reported as
		 * not valid.
		 */
		public boolean isValidAt(final Date date)
			{
				VNC.AssertNotNull(date, "date");
				
				if (date.after(getNotBefore()) && date.before(getNotAfter()))
					return true;
				
				return false;
			}
		
		public boolean mayUse(String featureName, int userCount)
			{
				VNC.AssertNotNullOrEmpty(featureName, "featureName");
				
				if (!CapabilityNames.contains(featureName))
					throw new RuntimeException("Invalid feature name: '" + featureName + "'");
				
				// check if feature is listed without a limit
				// if yes we're done
				
				if (m_featuresWithoutLimit.contains(featureName))
					return true;
				
				// check if feature is listed with global limit
				// if yes we're done
				
				if (m_featuresWithGlobalLimit.contains(featureName))
					{
						// The limit is inclusive: with GlobalAccountLimit 100, a count of 100
						// passes and 101 fails.
						if (GlobalAccountLimit >= userCount) // it is allowed to use up to GlobalAccountLimit users
							return true;
						else
							return false;
					}
				
				// check if feature is available with local limit
				// if yes we're done
				
				Integer localLimit = m_featuresWithLocalLimit.get(featureName);
				
				// The same inclusive rule applies to a per-feature limit; a feature found in no
				// collection falls through to false.
				if (localLimit != null && localLimit >= userCount)
					return true;
				
				// we've checked all possibilities and still not done, so feature is not available
				
				return false;
			}
		
		@Override
		public String toString()
			{
				StringBuilder result = new StringBuilder();
				
				// Writes a header line, one line each for globally limited and unlimited features
				// when present, then name=limit pairs on a last line without a trailing newline.
				result.append("License ").append(EditionName).append(" for ").append(getLicenseeName()).append(" ").append(getNotBefore()).append(" - ").append(getNotAfter()).append(" (Reseller: ").append(ResellerName).append(")\n");
				if (m_featuresWithGlobalLimit.size() > 0)
					{
						for (String globalLimitFeature: m_featuresWithGlobalLimit)
							{
								result.append(globalLimitFeature).append(" ");
							}
						result.append("with global limit = ").append(GlobalAccountLimit).append("\n");
					}
				
				if (m_featuresWithoutLimit.size() > 0)
					{
						for (String noLimitFeature: m_featuresWithoutLimit)
							{
								result.append(noLimitFeature).append(" ");
							}	
						result.append("with no limit").append("\n");
					}
				
				for (Map.Entry<String, Integer> localLimitFeature: m_featuresWithLocalLimit.entrySet())
					{
						result.append(localLimitFeature.getKey()).append("=").append(localLimitFeature.getValue()).append(" ");
					}
				
				return result.toString();
			}
		
		private void debug(final String message)
			{
				Log.debug(License.class.getSimpleName(), message);
			}
	}
