package biz.evvimex.middleware.core.axf.items.zimbra;

import biz.evvimex.middleware.core.axf.items.Item;

/**
 * Item that lives in a Zimbra folder and can report that folder's ID.
 */
public interface ZimbraItem extends Item {
	
	/**
	 * Returns the Folder ID of this zimbra item
	 */
	public String getParentFolderID();
}
