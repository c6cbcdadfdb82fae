/*
 * Wraps one contact held on a Zimbra server, exposing its id, parent folder and attribute values,
 * and forwards changes through the shared ZimbraInstance. modify reads a JSON request and
 * dispatches on its operation type, either to a folder move or to an attribute update. A
 * successful update replaces the cached ContactInfo with the server's reply, so later
 * getFieldValue calls see the new values. trash and delete forward to the instance and report true
 * without looking at the result.
 */
package biz.evvimex.middleware.core.axf.items.contacts.zimbra;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.axf.AXFRequest;
import biz.evvimex.middleware.core.axf.AXFTypeInfo;
import biz.evvimex.middleware.core.axf.items.zimbra.ZimbraItem;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.zimbraconnector.zimbra.ContactAttr;
import biz.evvimex.zimbraconnector.zimbraMail.ContactInfo;
import biz.evvimex.zimbraconnector.zimbraMail.ItemActionResponse;
import biz.evvimex.zimbraconnector.zimbraMail.ModifyContactAttr;
import biz.evvimex.zimbraconnector.zimbraMail.ModifyContactResponse;
import biz.evvimex.zimbraconnector.zimbraMail.ModifyContactSpec;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZimbraContact implements ZimbraItem {
	private static final String LOGTAG = ZimbraContact.class.getSimpleName();
	/**
	 * Splits a key into a non-digit prefix and trailing digits, e.g. "email2" gives group 1
	 * "email" and group 2 "2".
	 */
	private static final Pattern ZIMBRA_KEY = Pattern.compile("^(\\D*)(\\d*)$");

	private final ZimbraInstance zimbraInstance;
	private final String parentFolderID;
	private final String contactId;
	private ContactInfo contactInfo; // Is not final , if a field is modified
										// this will be updated

	public ZimbraContact(ZimbraInstance zimbraInstance, String parentFolderID, ContactInfo contactInfo, String contactId) {
		this.zimbraInstance = zimbraInstance;
		this.parentFolderID = parentFolderID;
		this.contactId = contactId;
		this.contactInfo = contactInfo;

		// Logs each attribute's base name in quotes, so "email" and "email2" both log as "email".
		// contactInfo must be non-null here.
		StringBuilder sb = new StringBuilder();
		for (ContactAttr attr : contactInfo.getA()) {
			sb.append('"').append(getZimbraKeyBase(attr.getN())).append('"');
		}
		Log.debug("contact fields", sb.toString());
	}

	@Override
	public String getNodeName() {
		return this.contactId;
	}

	@Override
	public Date getLastModified() {
		return null;
	}

	@Override
	public String getParentFolderID() {
		return this.parentFolderID;
	}

	@Override
	public boolean modify(AXFRequest parameters) {
		Log.debug(LOGTAG, new StringBuilder("called: modify(").append(parameters).append(")").toString());
		boolean isModified = false;
		JsonObject jo = parameters.readJSONInputAsJsonObject();
		
		// The key must be spelled "opertaionType" exactly as written; a request without it gives a
		// null, and switching on a null String throws NullPointerException.
		String opertaionType = VNC.getStringOrNull(jo, "opertaionType");		
		
		switch (opertaionType) {
		case "move":
			isModified = moveContact(jo);
			break;
		case "modifyField":
			isModified = modifyContactField(jo);
			break;		
		// Unknown operation types change nothing and report false.
		default:
			break;
		}
		return isModified;
	}

	private boolean moveContact(JsonObject jo) {
		String value = VNC.getStringOrNull(jo, "parent_node_name");
		// Without "parent_node_name" no server call is made and the move still reports true; only
		// a null server response gives false.
		if (value != null) {
			Log.debug(LOGTAG, new StringBuilder("  moving contact to folder ").append(value).toString());
			ItemActionResponse far = this.zimbraInstance.user_moveItem(this.getNodeName(), value);
			if (far == null)
				return false;
		}
		return true;
	}

	private boolean modifyContactField(JsonObject jo) {
		ModifyContactSpec modifyContactSpec = new ModifyContactSpec();
		// The cached contact id must parse as an int, or NumberFormatException is thrown.
		modifyContactSpec.setId(Integer.parseInt(this.contactInfo.getId()));
		
		//Read new content fields
		for (Map.Entry<String, JsonElement> entry : jo.entrySet()) {
			String key = entry.getKey();
			// Every key except the operation type becomes an attribute, e.g.
			// {"opertaionType":"modifyField","email":"a@b"} sends the single attribute email=a@b.
			if (!key.equals("opertaionType"))
				modifyContactSpec.getA().add(getContactAttribute(key, entry.getValue().getAsString()));
		}	
		
		ModifyContactResponse res = this.zimbraInstance.user_modifyContact(modifyContactSpec);
		// Success is judged by whether the reply carries a contact; that contact becomes the new
		// cache.
		this.contactInfo = res.getCn();
		if (this.contactInfo != null)
			return true;
		else
			return false;
	}

	private ModifyContactAttr getContactAttribute(String field, String value) {
		ModifyContactAttr cAtt = new ModifyContactAttr();
		cAtt.setN(field);
		cAtt.setValue(value);
		return cAtt;
	}

	@Override
	public boolean trash() {
		this.zimbraInstance.user_trashItem(this.contactId);
		return true;
	}

	@Override
	public boolean delete() {
		this.zimbraInstance.user_deleteItem(this.contactId);
		return true;
	}

	/**
	 * Returns the value of the given {@code fieldName}. Using the suffix of
	 * zimbra keys.
	 * 
	 * @param fieldName
	 *            without any suffix
	 * @return value of this field or {@code null} if the field does not exists
	 */
	@Override
	public String getFieldValue(String fieldName) {
		// Matches on base names, so when "email" and "email2" both exist, the value of the later
		// one in the list is returned.
		String fieldValue = null;
		List<ContactAttr> contactAttributes = this.contactInfo.getA();
		for (ContactAttr attr : contactAttributes) {
			String indexedKey = attr.getN();
			String key = getZimbraKeyBase(indexedKey);

			if (fieldName.equals(key)) {
				fieldValue = attr.getValue();
			}
		}
		return fieldValue;
	}

	/**
	 * Returns null for keys with digits before other characters, e.g. "a1b"; such attributes never
	 * match any fieldName.
	 */
	private static String getZimbraKeyBase(String key) {
		Matcher m = ZIMBRA_KEY.matcher(key);

		if (m.find()) {
			return m.group(1);
		}
		return null;
	}

	@Override
	public AXFTypeInfo getType() {
		return AXFTypeInfo.Contact;
	}

}
