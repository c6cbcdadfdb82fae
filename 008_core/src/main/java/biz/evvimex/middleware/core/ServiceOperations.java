/*
 * Groups service-level operations that run on top of a DirectoryData repository supplied at
 * construction: creating a local user account, sending plain-text or multipart HTML mail through
 * the relay host read from SiteConfig, and summarising license state. Both mail methods follow the
 * same pattern. A bad address, body or file raises IllegalArgumentException before anything is
 * sent, while a failure during the send itself is logged and its message returned. A null return
 * therefore means the mail was handed to the relay. The protected log helpers tag each message
 * with the runtime class name, so subclasses log under their own name.
 */
package biz.evvimex.middleware.core;

import biz.evvimex.common.EMailParts;
import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.licensing.License;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.model.AccountState;
import biz.evvimex.middleware.model.LicenseInfo;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.SimpleEmail;

public class ServiceOperations {
    private final DirectoryData data;

    public ServiceOperations(DirectoryData directoryData) {
        VNC.AssertNotNull(directoryData, "directoryData");
        this.data = directoryData;
    }

    public UserAccount userAccount_createLocal(String userName) {
        VNC.AssertNotNullOrEmpty(userName, "userName");
        // The account is built with three empty strings and the Active state, and the method
        // returns the result of the repository's save call.
        UserAccount ubo = new UserAccount(userName, "", "", "", AccountState.Active);
        return data.UserAccounts().save(ubo);
    }

    public String sendTextEMail(String fromName, String fromAddress, String toAddress, String subject, String msg) throws IllegalArgumentException {
        SimpleEmail mail = new SimpleEmail();

        mail.setSubject(subject);

        try {
            mail.setFrom(fromAddress, fromName);
        } catch (EmailException e) {
            throw new IllegalArgumentException("Invalid from-address: " + e.getMessage());
        }

        try {
            mail.addTo(toAddress);
        } catch (EmailException e) {
            throw new IllegalArgumentException("Invalid to-address: " + e.getMessage());
        }

        try {
            mail.setMsg(msg);
        } catch (EmailException e) {
            throw new IllegalArgumentException("Unable to consume mail body: " + e.getMessage());
        }

        // The relay host is read at send time, so a missing notification.email.relayServer entry
        // throws a RuntimeException from SiteConfig here, after the whole message has been
        // assembled.
        mail.setHostName(SiteConfig.Notification.EMail.RelayServer());


        try {
            mail.send();
            return null;
        } catch (EmailException e) {
            Log.error("Notification", "Failed sending email to '" + toAddress + "' : " + VNC.toShortString(e));
            return e.getMessage();
        }
    }

    public String sendMultiPartEMail(String fromName, String fromAddress, String toAddress, EMailParts parts) throws IllegalArgumentException {

        HtmlEmail mail = new HtmlEmail();
        mail.setCharset("UTF-8");


        mail.setSubject(parts.Subject);

        // embed inline items into the mail, remembering their content ids by file name
        HashMap<String, String> embeddMap = new HashMap<>();
        // Inline files are embedded first because embed returns the content id the HTML needs
        // later. The map is keyed by file name, so two files with the same name keep only the last
        // id. Example: embedding logo.png with returned id abc maps logo.png to abc.
        for (File file : parts.InlineFiles) {
            try {
                embeddMap.put(file.getName(), mail.embed(file));
            } catch (EmailException e) {
                throw new IllegalArgumentException("Unable to embedd file '" + file.getName() + "' into email : " + e.getMessage());
            }
        }

        // add attachments into the mail
        for (File file : parts.Attachments) {
            try {
                mail.attach(file);
            } catch (EmailException e) {
                throw new IllegalArgumentException("Unable to attach file '" + file.getName() + "' to email : " + e.getMessage());
            }
        }

        try {
            mail.setFrom(fromAddress, fromName);
        } catch (EmailException e) {
            throw new IllegalArgumentException("Invalid from-address: " + e.getMessage());
        }

        try {
            mail.addTo(toAddress);
        } catch (EmailException e) {
            throw new IllegalArgumentException("Invalid to-address: " + e.getMessage());
        }

        // The plain-text part is set only when Index_txt is non-empty; HtmlEmail sends it as the
        // alternative to the HTML part.
        if (StringUtils.isNotEmpty(parts.Index_txt)) {
            try {
                mail.setTextMsg(parts.Index_txt);
            } catch (EmailException e) {
                throw new IllegalArgumentException("Unable to consume mail text body: " + e.getMessage());
            }
        }

        if (StringUtils.isNotEmpty(parts.Index_html)) {
            // Every literal occurrence of an embedded file name in the HTML is replaced with cid:
            // plus its content id, so with the map above src="logo.png" becomes src="cid:abc". The
            // result is written back into parts.Index_html, changing the caller's object.
            for (Map.Entry<String, String> entry : embeddMap.entrySet()) {
                parts.Index_html = parts.Index_html.replace(entry.getKey(), "cid:" + entry.getValue());
            }

            try {
                mail.setHtmlMsg(parts.Index_html);
            } catch (EmailException e) {
                throw new IllegalArgumentException("Unable to consume mail html body: " + e.getMessage());
            }
        }

        mail.setHostName(SiteConfig.Notification.EMail.RelayServer());

        try {
            mail.send();
            return null;
        } catch (EmailException e) {
            Log.error("Notification", "Failed sending email to '" + toAddress + "' : " + VNC.toShortString(e));
            return e.getMessage();
        }
    }

    /**
     * The state is derived from the two license lists: Active when any active license exists,
     * NotPresent when both lists are empty, otherwise Expired. laDate starts at the epoch and is
     * raised to the latest NotAfter of the active licenses, or of the inactive ones in the Expired
     * case. With no licenses at all, ExpiryDate is the epoch formatted as ISO-8601 seconds.
     */
    public LicenseInfo getLicenseStateForSessionNumber(int sessionNumber) {
        LicenseInfo inf = new LicenseInfo();
        Date laDate = new Date(0);
        boolean hasActive = false;
        License[] listActive = this.data.LicensesManager.getActiveLicenses();
        License[] listInactive = this.data.LicensesManager.getInactiveLicenses();

        for (License l : listActive) {
            hasActive = true;
            if (laDate.before(l.getNotAfter()))
                laDate = l.getNotAfter();
        }

        if (hasActive)
            inf.State = LicenseInfo.LicenseState.Active;
        else if (listActive.length < 1 && listInactive.length < 1)
            inf.State = LicenseInfo.LicenseState.NotPresent;
        else {
            inf.State = LicenseInfo.LicenseState.Expired;
            for (License l : listInactive) {
                if (laDate.before(l.getNotAfter()))
                    laDate = l.getNotAfter();
            }
        }

        inf.ExpiryDate = VNC.ISO8601_SECONDS.format(laDate);

        // A capability is added once for each active license that allows it for this session
        // number, so two licenses allowing the same name run the add twice; inactive licenses
        // grant nothing.
        for (String capName : License.CapabilityNames) {
            for (License l : listActive) {
                if (l.mayUse(capName, sessionNumber))
                    inf.EnabledFeatures.add(capName);
            }
        }

        // Always-enabled names are added whatever the license state, including NotPresent.
        for (String f : License.CapabilityNamesAlwaysEnabled)
            inf.EnabledFeatures.add(f);

        return inf;
    }

    protected void debug(String s) {
        Log.debug(getClass().getName(), s);
    }

    protected void info(String s) {
        Log.info(getClass().getName(), s);
    }

    protected void error(String s) {
        Log.error(getClass().getName(), s);
    }

    protected void warn(String s) {
        Log.warning(getClass().getName(), s);
    }
}
