/*
 * Container node of type accessContext that holds a fixed set of child items under the given name,
 * with no pre-declared contained types.
 */
package biz.evvimex.middleware.core.axf.items;

import biz.evvimex.middleware.core.axf.AXFTypeInfo;

import java.util.Set;

public class AXFAcccessContext extends StaticContainer {
	public final static AXFTypeInfo TypeInfo = new AXFTypeInfo("accessContext");

	public AXFAcccessContext(String contextName, Item... items) {
		super(contextName, TypeInfo, (Set<AXFTypeInfo>)null, items);
	}
}
