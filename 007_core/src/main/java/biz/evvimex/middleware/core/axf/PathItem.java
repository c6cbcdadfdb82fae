package biz.evvimex.middleware.core.axf;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.axf.items.Item;

/**
 * A piece of information retrieved from an {@link AXFPath}, containing an item and the AXFPath that points to that item.
 */
public class PathItem
{
	public final AXFPath Path;
	
	public final Item Item;
	
	/**
	 * Both path and item must be non-null, so consumers never need to check them.
	 */
	public PathItem(AXFPath path, Item item)
	{
		VNC.AssertNotNull(path, "path");
		VNC.AssertNotNull(item, "item");
		this.Path = path;
		this.Item = item;
	}
}
