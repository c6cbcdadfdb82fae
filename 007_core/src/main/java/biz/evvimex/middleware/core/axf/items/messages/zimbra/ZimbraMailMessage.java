/*
 * Represents one Zimbra mail message as a container whose only children are its attachments. The
 * message is fetched lazily by readMessage, which caches the raw response and derives the address
 * strings, subject, text bodies and an attachment map keyed by part number. Accessors call
 * readMessage(false) first, so the server is queried once until modify clears the cache or
 * createDirectChild forces a re-read. Changes go straight to the server: moving, saving drafts,
 * trashing, deleting, removing attachments and sending. The cache is guarded by synchronizing on
 * the instance.
 */
package biz.evvimex.middleware.core.axf.items.messages.zimbra;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.axf.AXFInputException;
import biz.evvimex.middleware.core.axf.AXFProcessingException;
import biz.evvimex.middleware.core.axf.AXFRequest;
import biz.evvimex.middleware.core.axf.AXFTypeInfo;
import biz.evvimex.middleware.core.axf.items.Item;
import biz.evvimex.middleware.core.axf.items.zimbra.ZimbraAttachment;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.zimbraconnector.zimbraMail.EmailInfo;
import biz.evvimex.zimbraconnector.zimbraMail.Folder;
import biz.evvimex.zimbraconnector.zimbraMail.GetMsgResponse;
import biz.evvimex.zimbraconnector.zimbraMail.ItemActionResponse;
import biz.evvimex.zimbraconnector.zimbraMail.MsgWithGroupInfo;
import biz.evvimex.zimbraconnector.zimbraMail.PartInfo;
import biz.evvimex.zimbraconnector.zimbraMail.RemoveAttachmentsResponse;
import biz.evvimex.zimbraconnector.zimbraMail.SaveDraftResponse;
import biz.evvimex.zimbraconnector.zimbraMail.SendMsgResponse;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ZimbraMailMessage extends ZimbraAttachmentContainer {
    private static final String LOGTAG = ZimbraMailMessage.class.getSimpleName();
	/**
	 * Passed to the superclass as the set of allowed child types; it holds only the attachment
	 * type.
	 */
	private static final Set<AXFTypeInfo> ChildTypes = new HashSet<AXFTypeInfo>();
	static {
		ChildTypes.add(ZimbraAttachment.TypeInfo);
	};
	
	/**
	 * Cached server response; null means the derived fields below have not been loaded yet or must
	 * be reloaded.
	 */
	private MsgWithGroupInfo message;
    
	/**
	 * Attachment items keyed by their "part" field value; processMimeParts replaces this map with
	 * a new one on every read.
	 */
	private Map<String, Item> attachments;
	
    private String draftId;
    private String from;
    private String reply_to;
    private String to;
    private String cc;
    private String bcc;
    private String subject;
    private String plainTextBody;
    private String htmlBody;

	public ZimbraMailMessage(ZimbraInstance zimbraInstance, String messageId) {
		super(zimbraInstance, messageId, AXFTypeInfo.MailMessage, ChildTypes);
	}
	
	@Override
	public Folder getFolder() {
		return null;
	}

	@Override
	public final Iterable<Item> getDirectChilds(Set<AXFTypeInfo> types) {
		// Anything other than a type filter that admits attachments yields null rather than an
		// empty collection.
		if (VNC.isNullOrEmptyOrContains(types, ZimbraAttachment.TypeInfo)) {
			readMessage(false);
			return getAttachments().values();
		}
		return null;
	}

	private Map<String, Item> getAttachments() {
	    if (attachments == null) {
	        attachments = new HashMap<String, Item>();
	    }
	    return attachments;
    }

    @Override
	public Item createDirectChild(AXFRequest parameters) {
        Log.debug(LOGTAG, "called: createDirectChild(" + parameters + ")");
		JsonObject jo = parameters.readJSONInputAsJsonObject();

		// only allowed attachments can be created
		String type = VNC.getStringOrNull(jo, "_type");
		if (!ZimbraAttachment.TypeInfo.TypeName.equals(type)) {
			throw new AXFInputException("can't create item of type " + type + " in this type of container");
		}

		String newAttachmentID = VNC.getStringOrNull(jo, "upload_id");
		readMessage(false);
		// The part numbers of the existing attachments are passed to the save so they are kept
		// next to the new upload.
		List<String> oldAttachemntsPartNumbers = new ArrayList<>();
        for (Item att : getAttachments().values()) {
            oldAttachemntsPartNumbers.add(((ZimbraAttachment) att).getFieldValue("part"));
        }
        
		// The node name must be a numeric string, or the Integer conversion throws
		// NumberFormatException.
		SaveDraftResponse sdr = zimbraInstance.user_saveDraft(
	            new Integer(getNodeName()),
				from, reply_to, to, cc, bcc, subject, plainTextBody, htmlBody,
				newAttachmentID, oldAttachemntsPartNumbers.toArray(new String[oldAttachemntsPartNumbers.size()]));
		
		if (sdr == null || sdr.getM() == null) {
            throw new AXFProcessingException("couldn't create attachment");
		}
        
        // This keeps a reference to the old map: the forced re-read assigns a fresh map, so the
        // two can be compared.
        Map<String, Item> formerAttachments = attachments;
        this.readMessage(true);
        
		// The first attachment not present in the old map is taken to be the one just added; if
		// none is found, the save is treated as failed.
		for (Item i : getAttachments().values()) {
		    if (formerAttachments.containsValue(i)) {
		        continue;
		    }
		    return i;
		}
		throw new AXFProcessingException("couldn't find attachment in saved message");
	}

	@Override
	public Item getChildByNodeName(String nodeName) {
		readMessage(false);
		
		// The field is read directly because readMessage has already filled it.
		return attachments.get(nodeName);
	}

	@Override
	public boolean modify(AXFRequest parameters) {
		Log.debug(LOGTAG, "called: modify(" + parameters + ")");
	    synchronized(this) {
	        // Clearing the cache makes the next accessor fetch the message again after the changes
	        // below.
	        this.message = null;
	    }
		JsonObject jo = parameters.readJSONInputAsJsonObject();

		String value = VNC.getStringOrNull(jo, "parent_node_name");
		if (value != null) {
		    Log.debug(LOGTAG, "  moving mail to folder " + value);
            ItemActionResponse r = zimbraInstance.user_moveItem(this.getNodeName(), value);
            // A failed move ends the call before any draft is saved.
            if (r == null) {
                return false;
            }
		}
		
		Integer draftId = VNC.getIntegerOrNull(jo, "draft_id");
		if (draftId != null) {
			// Passing true makes draft_id mandatory, which the surrounding check already ensures.
			SaveDraftResponse sdr = ZimbraMailUtils.saveDraft(zimbraInstance, jo, true);
			if (sdr == null || sdr.getM() == null) {
	            throw new AXFProcessingException("could not save draft");
			}
		}
		return true;
	}
	
	@Override
	public boolean trash() {
        zimbraInstance.user_trashItem(this.getNodeName());
		return true;
	}
	
	@Override
	public boolean delete() {
        zimbraInstance.user_deleteItem(this.getNodeName());
		return true;
	}
	
	@Override
	public boolean deleteAttachment(String partNumber) {
	    List<String> parts = new ArrayList<String>();
	    parts.add(partNumber);
	    RemoveAttachmentsResponse rar = zimbraInstance.user_removeAttachments(this.getNodeName(), parts);
	    if (rar != null) {
	        return true;
	    }
	    return false;
	}
	
	@Override
	public String getFieldValue(String fieldName) {
		// readMessage synchronizes on the same instance, so this nested lock is re-entrant and
		// keeps the fields consistent while they are read.
		synchronized(this) {
			this.readMessage(false);

			switch (fieldName) {
				// Unknown field names fall through to null.
				case "draft_id": return draftId;
				case "from": return from;
				case "reply_to": return reply_to;
				case "to": return to;
				case "cc": return cc;
				case "bcc": return bcc;
				case "subject": return subject;
				case "plain_text_body": return plainTextBody;
				case "html_body": return htmlBody;
			}
			return null;
		}
	}
	
	@Override
	public String getParentFolderID() {
	    readMessage(false);
	    return message.getL();
	}
	
    private void readMessage(boolean reread) {
        synchronized(this) {
            // reread forces a fetch even when a cached message exists.
            if ((this.message == null) || reread) {
    			GetMsgResponse gmr = zimbraInstance.user_getEmail(getNodeName(), null);
    			this.message = gmr.getM();
    		
    			this.draftId = message.getId();
    	    	this.from = getAddressList(ZimbraInstance.ZimbraAddressType.FROM);
    	    	this.reply_to = getAddressList(ZimbraInstance.ZimbraAddressType.REPLY_TO);
    	    	this.to = getAddressList(ZimbraInstance.ZimbraAddressType.TO);
    	    	this.cc = getAddressList(ZimbraInstance.ZimbraAddressType.CC);
    	    	this.bcc = getAddressList(ZimbraInstance.ZimbraAddressType.BCC);
    	    	
    	    	this.subject = message.getSu();
    	    	
    	    	processMimeParts();
            }
        }
	}
	
	private String getAddressList(ZimbraInstance.ZimbraAddressType addressType) {
		ArrayList<String> addresses = new ArrayList<String>();

		for (EmailInfo e : message.getE()) {
			// Only entries whose type code matches the requested address type are used.
			if (! addressType.value.equals(e.getT())) {
				continue;
			}

			StringBuilder address = new StringBuilder();
			if (StringUtils.isNotBlank(e.getP())) {
				String sourroundWith = "";

				if (e.getP().indexOf(",") >= 0) {
					sourroundWith = "\"";
				}

				address.append(sourroundWith + e.getP() + sourroundWith);
			}
			if (StringUtils.isNotBlank(e.getA())) {
				if (address.length() > 0) {
					address.append(" <" + e.getA() + ">");
				} else {
					// With no usable display name, the bare address is used; if both are blank, an
					// empty string is still added to the list.
					address.append(e.getA());
				}
			}

			addresses.add(address.toString());
		}

		// Entries are joined with ", ", so a message with no matching entries gives an empty
		// string.
		return String.join(", ", addresses);
    }

    private void processMimeParts() {
        this.attachments = new HashMap<String, Item>();
	    // Only PartInfo entries are MIME parts; any other element of the mixed list is skipped.
	    List<Object> mps = message.getMpOrShrOrDlSubs();
	    for (Object o : mps) {
	        if (!(o instanceof PartInfo)) {
	            continue;
	        }
	        processMimeParts((PartInfo)o);
	    }
	}
	
	private void processMimeParts(PartInfo partInfo) {
        // Parts without a filename are treated as bodies; when several match, the last one visited
        // wins.
        if (StringUtils.isEmpty(partInfo.getFilename()) && "text/plain".equals(partInfo.getCt())) {
            this.plainTextBody = partInfo.getContent();
        } else if (StringUtils.isEmpty(partInfo.getFilename()) && "text/html".equals(partInfo.getCt())) {
            this.htmlBody = partInfo.getContent();
        } else if (StringUtils.isNoneBlank(partInfo.getFilename())) {
            // A part with a non-blank filename becomes an attachment, keyed by its "part" value,
            // so a repeated part number overwrites the earlier entry.
            ZimbraAttachment att = ZimbraAttachment.createFrom(this, partInfo);
            getAttachments().put(att.getFieldValue("part"), att);
        }
        // Every part's subparts are visited, depth first, whatever the part itself was.
        for (PartInfo pi : partInfo.getMp()) {
            processMimeParts(pi);
        }
	}
    
    /**
     * Sends the cached message's id as a draft; success means only that the server returned a
     * response.
     */
    public boolean send() {
        readMessage(false);
        SendMsgResponse smr = this.zimbraInstance.user_sendDraft(this.message.getId());
        if (smr != null) {
            return true;
        } else {
            return false;
        }
    }
    
}
