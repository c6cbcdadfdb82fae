/*
 * Turns a signed X.509 certificate into a license by reading its subject once, in the constructor.
 * The licensee comes from the O and OU entries, and settings and feature grants come from CN
 * entries. Each feature grant is stored in one of three private tables, and mayUse checks those
 * tables against an account count. The validity dates are read directly from the kept certificate.
 * Construction fails unless the subject carries a parsable accountLimit CN.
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.ldap.Rdn;

import org.apache.commons.lang3.StringUtils;

public class License extends HashMap<String, Integer> {
   private static final long serialVersionUID = 1L;

	// feature names
   public static final Set<String> CapabilityNames;
   static {
      // These are the exact strings accepted as feature names, both in CN entries and in mayUse.
      // An unrecognised name in a CN is ignored, but mayUse rejects it with an exception.
      Set<String> set = new HashSet<String>();
      set.add("vncTalk.video");
      set.add("vncTalk.externalGuestInvitation");
      set.add("vncTalk.singleTextChat");
      set.add("vncTalk.groupTextChat");
      set.add("vncTalk.fileTransfer");
      set.add("vncTalk.documentCollaboration");
      set.add("vncTalk.softphone");
      set.add("vncTalk.screenshare");
      set.add("vncTalk.calendarInvitation");
      // Wrapped read-only so code outside the class cannot change which names are recognised.
      CapabilityNames = Collections.unmodifiableSet(set);
   }

   // always enabled
   public static final Set<String> CapabilityNamesAlwaysEnabled;
   static {
      // Three names, each of which is also present in CapabilityNames.
      Set<String> set = new HashSet<String>();
      set.add("vncTalk.video");
      set.add("vncTalk.singleTextChat");
      set.add("vncTalk.fileTransfer");
      CapabilityNamesAlwaysEnabled = Collections.unmodifiableSet(set);
   }

   // features for which limit is defined
   private final Set<String> m_featuresWithGlobalLimit = new HashSet<String>();
   /**
    * Only tryDecodeFeature fills these. A bare capability CN goes to the global-limit set, name:-1
    * goes to the unlimited set, and name:N goes to this map with N as its ceiling. A repeated
    * name:N overwrites the earlier value.
    */
   private final Map<String, Integer> m_featuresWithLocalLimit = new HashMap<String, Integer>();
   private final Set<String> m_featuresWithoutLimit = new HashSet<String>();

   // limits
   public final int GlobalAccountLimit;

   // meta data
   public final String ResellerName;
   /**
    * EditionName and ResellerName stay null when the subject has no matching CN entry, and
    * toString then prints the word null.
    */
   public final String EditionName;
   public final String LicenseeOrgName;
   public final String LicenseeOrgUnitName;

   /**
    * Kept so the validity dates can be read later.
    */
   private X509Certificate m_certificate;

   /**
    * Throws RuntimeException when accountLimit is missing or malformed, or when a known feature
    * has a non-integer limit. So any constructed License has a parsed GlobalAccountLimit.
    */
   public License(X509Certificate certificate) {
      VNC.AssertNotNull(certificate, "certificate");
      m_certificate = certificate;

      Integer globalAccountLimit = null;
      String resellerName = null;
      String editionName = null;

      // These defaults apply when the subject has no O or OU. The loop keeps the last value it
      // sees, so a repeated O, OU or CN setting overwrites the earlier one.
      String licenseeOrgName = "unspecified";
      String licenseeOrgUnitName = "";

      List<Rdn> subjectItems = CertTools.getSubjectRdns(m_certificate);

      // Key points in the license data are stored in the subject CN field

      for (Rdn item: subjectItems) {
         // String concatenation turns any value object into text, and a null value into the text
         // null, so only a genuinely empty value is skipped.
         String value = "" + item.getValue();
         if (StringUtils.isEmpty(value))
            continue;

         if ("O".equals(item.getType())) {
            licenseeOrgName = value;
            continue;
         }

         if ("OU".equals(item.getType())) {
            licenseeOrgUnitName = value;
            continue;
         }

         if (!"CN".equals(item.getType()))
            continue;

         // Example: CN=accountLimit:250 gives GlobalAccountLimit 250, while CN=accountLimit:abc
         // throws. For accountLimit: with nothing after it, getValueParameter returns null and
         // that null is passed to tryParseInt.
         if (value.startsWith("accountLimit:")) {
            String limitStr = getValueParameter(value);
            globalAccountLimit = VNC.tryParseInt(limitStr);
            if (globalAccountLimit == null)
               throw new RuntimeException("Malformed parameter for 'accountLimit' CN field : '" + limitStr + "'");
            continue;
         }
         
         if (value.startsWith("reseller:")) {
            resellerName = getValueParameter(value);
            continue;
         }
         
         if (value.startsWith("edition:")) {
            editionName = getValueParameter(value);
            continue;
         }
         
         // Any other CN is treated as a possible feature grant.
         tryDecodeFeature(value);
      }

      if (globalAccountLimit == null)
         throw new RuntimeException("Missing 'accountLimit' CN field in license subject");

      GlobalAccountLimit = globalAccountLimit.intValue();
      ResellerName = resellerName;
      EditionName = editionName;
      LicenseeOrgName = licenseeOrgName;
      LicenseeOrgUnitName = licenseeOrgUnitName;
   }

   /**
    * Joins organisation and unit with a space, so O=Org with OU=Unit gives Org Unit. Without an OU
    * it returns just the organisation.
    */
   public String getLicenseeName() {
      if (StringUtils.isNotEmpty(LicenseeOrgUnitName))
         return LicenseeOrgName + " " + LicenseeOrgUnitName;
      else
         return LicenseeOrgName;
   }

   /**
    * Returns the text after the colon only when the entry splits into exactly two non-empty
    * tokens. StringUtils.split drops empty tokens, so edition: yields null, and a:b:c also yields
    * null.
    */
   private String getValueParameter(String value) {
      String[] parts = StringUtils.split(value, ':');
      if (parts.length==2 && !StringUtils.isEmpty(parts[1]))
         return parts[1];

      return null;
   }

   /**
    * Examples: vncTalk.video joins the global-limit set, and vncTalk.screenshare:-1 joins the
    * unlimited set. vncTalk.softphone:10 maps softphone to 10, vncTalk.softphone:x throws, and
    * other:5 is ignored.
    */
   private void tryDecodeFeature(String value) {
      if (StringUtils.isEmpty(value))
         return;

      if (CapabilityNames.contains(value)) {
         m_featuresWithGlobalLimit.add(value);
      } else {
         String[] parts = StringUtils.split(value, ':');
         if (parts.length!=2)
            return;

         if (!CapabilityNames.contains(parts[0]))
            return;

         Integer limit = VNC.tryParseInt(parts[1]);
         if (limit == null)
            throw new RuntimeException("Invalid parameter for feature '" + parts[0] + "' : '" + parts[1] + "'");

         if (limit.intValue()==-1)
            m_featuresWithoutLimit.add(parts[0]);
         else
            m_featuresWithLocalLimit.put(parts[0], limit);
      }
   }

   public Date getNotBefore() {
      return m_certificate.getNotBefore();
   }

   public Date getNotAfter() {
      return m_certificate.getNotAfter();
   }

   /**
    * Both bounds are exclusive, so a date equal to notBefore or notAfter counts as invalid.
    */
   public boolean isValidAt(Date date) {
      VNC.AssertNotNull(date, "date");
      return date.after(getNotBefore()) && date.before(getNotAfter());
   }

   /**
    * Checks run in a fixed order: unlimited, then the global limit, then the feature's own limit,
    * and a feature granted more than one way uses the first match. With GlobalAccountLimit 50 and
    * a bare vncTalk.video CN, 50 accounts pass and 51 fail. A known feature that was never granted
    * returns false.
    */
   public boolean mayUse(String featureName, int accountCount) {
      VNC.AssertNotNullOrEmpty(featureName, "featureName");

      if (!CapabilityNames.contains(featureName))
         throw new RuntimeException("Invalid feature name: '" + featureName + "'");

      if (m_featuresWithoutLimit.contains(featureName))
         return true;

      if (m_featuresWithGlobalLimit.contains(featureName))
         return GlobalAccountLimit >= accountCount;

      Integer limitObj = m_featuresWithLocalLimit.get(featureName);
      return limitObj != null && limitObj.intValue() >= accountCount;
   }

   /**
    * Global-limit features and unlimited features each get one line. Own-limit entries follow as
    * name=value pairs with no closing newline, and their order follows set and map iteration.
    */
   public String toString() {
      StringBuilder sb  = new StringBuilder();

      sb.append("License ")
        .append(EditionName)
        .append(" for ")
        .append(getLicenseeName())
        .append(" ")
        .append(getNotBefore())
        .append(" - ")
        .append(getNotAfter())
        .append(" (Reseller: ")
        .append(ResellerName)
        .append(")\n");

      if (m_featuresWithGlobalLimit.size()>0) {
         for (String featureName: m_featuresWithGlobalLimit)
            sb.append(featureName).append(" ");

         sb.append("with global limit = ")
           .append(GlobalAccountLimit)
           .append("\n");
      }

      if (m_featuresWithoutLimit.size()>0) {
         for (String featureName: m_featuresWithoutLimit)
            sb.append(featureName).append(" ");

         sb.append("with no limit").append("\n");
      }

      for (Map.Entry<String,Integer> item: m_featuresWithLocalLimit.entrySet()) {
         sb.append(item.getKey())
           .append("=")
           .append(item.getValue())
           .append(" ");
      }

      return sb.toString();
   }

   private void debug(String message) {
	   Log.debug("License", message);
   }
}
