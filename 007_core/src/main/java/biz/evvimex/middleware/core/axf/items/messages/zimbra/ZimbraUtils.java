/*
 * Maps request JSON to Zimbra draft and contact calls. saveDraft reads each draft field by name,
 * optionally requires draft_id, and splits attachment_ids at commas. For example, "5,6" becomes
 * ["5","6"], empty tokens are dropped, and a missing value becomes null. The upload id string is
 * forwarded unchanged. getContactAttribute builds one contact attribute from a field name and its
 * value.
 */
package biz.evvimex.middleware.core.axf.items.messages.zimbra;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.zimbraconnector.zimbraMail.NewContactAttr;
import biz.evvimex.zimbraconnector.zimbraMail.SaveDraftResponse;

import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;

public class ZimbraUtils {

	static SaveDraftResponse saveDraft(ZimbraInstance zi, JsonObject jo, boolean draftIdMandatory) {
		Integer draftId = VNC.getIntegerOrNull(jo, "draft_id");
		if (draftIdMandatory) {
			// Runs only when the caller demands an existing draft; otherwise a null id is passed
			// on.
			VNC.AssertNotNull(draftId, "draft_id");
		}
		
		String from = VNC.getStringOrNull(jo, "from");
		String replyTo = VNC.getStringOrNull(jo, "reply_to");
		String to = VNC.getStringOrNull(jo, "to");
		String cc = VNC.getStringOrNull(jo, "cc");
		String bcc = VNC.getStringOrNull(jo, "bcc");
		String subject = VNC.getStringOrNull(jo, "subject");
		String plainTextBody = VNC.getStringOrNull(jo, "plain_text_body");
		String htmlBody = VNC.getStringOrNull(jo, "html_body");
		
		String uploadIDs = VNC.getStringOrNull(jo, "upload_id");
		String partIDs =  VNC.getStringOrNull(jo, "attachment_ids");
		
		return zi.user_saveDraft(draftId, from, replyTo, to, cc, bcc, subject,
				plainTextBody, htmlBody, uploadIDs, StringUtils.split(partIDs, ","));
	}

	public static NewContactAttr getContactAttribute(String field, String value) {
		NewContactAttr cAtt = new NewContactAttr();
		cAtt.setN(field);
		cAtt.setValue(value);
		return cAtt;
	}
	
}
