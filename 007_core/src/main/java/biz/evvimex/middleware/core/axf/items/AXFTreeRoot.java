/*
 * Root of the item tree: a fixed-content container always named "/", whose field map is built from
 * the pair {"name", "/"}.
 */
package biz.evvimex.middleware.core.axf.items;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.axf.AXFTypeInfo;

public class AXFTreeRoot extends StaticContainer {
	public final static String RootNodeName = "/";
	public final static AXFTypeInfo TypeInfo = new AXFTypeInfo("root", new String[] { "name" });

	public AXFTreeRoot(Item... items) {
		super(RootNodeName, TypeInfo, VNC.stringMap(new String[] { "name", RootNodeName }), null, items);
	}

	@Override
	public String getNodeName() {
		return RootNodeName;
	}
}
