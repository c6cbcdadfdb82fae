/*
 * Abstract container that adds a deleteAttachment operation to ZimbraContainer. Its constructor
 * passes every argument through unchanged, and subclasses decide how the attachment named by
 * nodeName is removed.
 */
package biz.evvimex.middleware.core.axf.items.messages.zimbra;

import biz.evvimex.middleware.core.axf.AXFTypeInfo;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;

import java.util.Set;

public abstract class ZimbraAttachmentContainer extends ZimbraContainer {

	protected ZimbraAttachmentContainer(ZimbraInstance zimbraInstance, String nodeName, AXFTypeInfo contentType,
			Set<AXFTypeInfo> childContentTypes) {
		super(zimbraInstance, nodeName, contentType, childContentTypes);
	}

	public abstract boolean deleteAttachment(String nodeName);

}
