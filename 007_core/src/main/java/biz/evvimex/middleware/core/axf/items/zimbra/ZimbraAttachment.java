/*
 * Wraps one attachment part of a Zimbra item as an AXF item that can be read field by field and
 * deleted, but not modified or trashed. Instances are built from a PartInfo by createFrom or
 * directly through the constructor, and hold immutable copies of the part's metadata. Deletion and
 * the parent folder ID are delegated to the owning ZimbraAttachmentContainer, which identifies the
 * part by its part number.
 */
package biz.evvimex.middleware.core.axf.items.zimbra;

import biz.evvimex.middleware.core.axf.AXFRequest;
import biz.evvimex.middleware.core.axf.AXFTypeInfo;
import biz.evvimex.middleware.core.axf.items.Item;
import biz.evvimex.middleware.core.axf.items.messages.zimbra.ZimbraAttachmentContainer;
import biz.evvimex.zimbraconnector.zimbraMail.PartInfo;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class ZimbraAttachment implements Item, ZimbraItem {
	
	private static final String LOGTAG = ZimbraAttachment.class.getSimpleName();
	
	/** the list of supported properties for this resource type */
	public static final AXFTypeInfo TypeInfo = new AXFTypeInfo("attachment", new String[] {
		 "part", "content_type", "content_description", "size", "filename"
	});	
	
	private final ZimbraAttachmentContainer parent;
	/**
	 * Set once in the constructor; the part number doubles as the node name and as the key passed
	 * to the container on delete.
	 */
	private final String partNumber, contentType, contentDescription, filename;
	private final int size;

	public ZimbraAttachment(ZimbraAttachmentContainer parent,
			String partNumber, String contentType, String contentDescription, int size, String filename) {
		this.parent = parent;
		this.partNumber = partNumber;
		this.contentType = contentType;
		this.contentDescription = contentDescription;
		this.size = size;
		this.filename = filename;
	}
	
	@Override
	public String getNodeName() {
		return partNumber;
	}

	@Override
	public AXFTypeInfo getType() {
		return TypeInfo;
	}

	@Override
	public Date getLastModified() {
		// Attachments carry no modification time here, so this is null in every case.
		return null;
	}

	@Override
	public boolean modify(AXFRequest parameters) {
		throw new UnsupportedOperationException("modify() not supported on attachments");
	}

	@Override
	public boolean delete() {
		// The container removes the part by its number and its boolean result is passed through
		// unchanged.
		return parent.deleteAttachment(partNumber);
	}

	@Override
	public boolean trash() {
		throw new UnsupportedOperationException("trash() not supported on attachments");		
	}

	@Override
	public String getFieldValue(String fieldName) {
		// A null fieldName throws NullPointerException from the string switch; a name outside
		// TypeInfo's five returns null. Example: "size" on a 2048-byte part yields "2048".
		switch (fieldName) {
		case "part" : return partNumber;
		case "content_type" : return contentType;
		case "content_description" : return contentDescription;
		case "size" : return String.valueOf(size);
		case "filename" : return filename;
		}
		return null;
	}

	@Override
	public String getParentFolderID() {
		return parent.getParentFolderID();
	}

	public static ZimbraAttachment createFrom(ZimbraAttachmentContainer parent, PartInfo partInfo) {
		// A missing PartInfo yields null rather than an attachment, so callers must check the
		// result.
		if (partInfo == null)
			return null;

		return new ZimbraAttachment(parent, partInfo.getPart(), partInfo.getCt(), partInfo.getCd(), partInfo.getS(), partInfo.getFilename());
	}

	/**
	 * Compares size, filename, content type and description only; part number and parent are
	 * ignored, so identical files at parts "2" and "3" compare equal. As an overload taking
	 * ZimbraAttachment, it is chosen only when the argument's static type is ZimbraAttachment.
	 */
	public boolean equals(ZimbraAttachment that) {
		if (that == null) return false;
		
		if (this.size != that.size) return false;
		if (!StringUtils.equals(this.filename, that.filename)) return false;
		if (!StringUtils.equals(this.contentType, that.contentType)) return false;
		if (!StringUtils.equals(this.contentDescription, that.contentDescription)) return false;
		
		return true;
	}
}
