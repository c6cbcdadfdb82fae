/*
 * Fixed-content container of type Site that is named by the caller and holds the given items, with
 * no pre-declared contained types.
 */
package biz.evvimex.middleware.core.axf.items;

import biz.evvimex.middleware.core.axf.AXFTypeInfo;

import java.util.Set;

public class AXFSite extends StaticContainer {
	public final static AXFTypeInfo TypeInfo = new AXFTypeInfo("Site");

	public AXFSite(String siteName, Item... items) {
		super(siteName, TypeInfo, (Set<AXFTypeInfo>)null, items);
	}
}
