/*
 * Operations offered by a tree node that holds children: listing children optionally filtered by
 * type, lookup by name, creation, path-based lookup and deletion, depth-limited search, and
 * reporting the types found beneath it.
 */
package biz.evvimex.middleware.core.axf.items;

import biz.evvimex.middleware.core.axf.AXFPath;
import biz.evvimex.middleware.core.axf.AXFPathPointer;
import biz.evvimex.middleware.core.axf.AXFRequest;
import biz.evvimex.middleware.core.axf.AXFTypeInfo;
import biz.evvimex.middleware.core.axf.SearchResult;

import java.util.Set;

public interface Container extends Item {

	Iterable<Item> getDirectChilds(Set<AXFTypeInfo> types);

	Item getChildByNodeName(String nodeName);

	Item createDirectChild(AXFRequest parameters);

	Item getItemByPath(AXFPathPointer relativePath);

	Item deleteItemByPath(AXFPathPointer pathPosition);

	boolean searchChilds(AXFPath position, AXFRequest request, SearchResult result, int levelsToDescend);

	Set<AXFTypeInfo> getContainedTypes();
}
