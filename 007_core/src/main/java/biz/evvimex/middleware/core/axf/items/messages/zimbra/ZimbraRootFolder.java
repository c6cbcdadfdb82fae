/*
 * Exposes the account's top-level folder, path "/", as the object-domain container, so child
 * listing goes through the inherited container logic on that folder. Trash, delete and modify
 * throw UnsupportedOperationException, because the root cannot be removed or changed.
 */
package biz.evvimex.middleware.core.axf.items.messages.zimbra;

import biz.evvimex.middleware.core.axf.AXFRequest;
import biz.evvimex.middleware.core.axf.AXFTypeInfo;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.zimbraconnector.zimbraMail.Folder;

import java.util.Set;

public class ZimbraRootFolder extends ZimbraContainer {
    private static final String LOGTAG = ZimbraRootFolder.class.getSimpleName();

    public ZimbraRootFolder(ZimbraInstance zimbra, String objectDomainName, Set<AXFTypeInfo> childTypes) {
		super(zimbra, objectDomainName, AXFTypeInfo.ObjectDomain, childTypes);
	}
	
	@Override
	protected Folder getFolder() {
		// Looked up by path on each call instead of being cached.
		return zimbraInstance.user_getFolderByPath("/");
	}
	
	@Override
	public boolean trash() {
		throw new UnsupportedOperationException("trash() not supported on the root folder");
	}

	@Override
	public boolean delete() {
		throw new UnsupportedOperationException("delete() not supported on the root folder");
	}

	@Override
	public boolean modify(AXFRequest parameters) {
		throw new UnsupportedOperationException("modify() not supported on the root folder");
	}

}
