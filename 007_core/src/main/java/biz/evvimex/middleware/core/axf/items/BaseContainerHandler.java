/*
 * Shared base for container nodes that stores the name and type and resolves paths, searches and
 * contained types through the subclass's getDirectChilds and getChildByNodeName. getItemByPath
 * consumes one path element per level and hands the rest of the path to the matching child
 * container. searchChilds and getContainedTypes recurse in the same way through child containers.
 */
package biz.evvimex.middleware.core.axf.items;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.axf.AXFPath;
import biz.evvimex.middleware.core.axf.AXFPathPointer;
import biz.evvimex.middleware.core.axf.AXFRequest;
import biz.evvimex.middleware.core.axf.AXFTypeInfo;
import biz.evvimex.middleware.core.axf.SearchResult;
import biz.evvimex.middleware.core.logging.Log;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseContainerHandler implements Container {
	private final String nodeName;
	private final AXFTypeInfo typeInfo;
	/**
	 * Types the subclass declares it can hold, even when no child of that type exists yet;
	 * getContainedTypes starts from this set.
	 */
	protected final Set<AXFTypeInfo> LocallyContainedTypes = new HashSet<>();

	protected BaseContainerHandler(String nodeName, AXFTypeInfo type, Set<AXFTypeInfo> locallyContainedTypes) {
		VNC.AssertNotNullOrEmpty(nodeName, "nodeName");
		VNC.AssertNotNull(type, "type");
		this.nodeName = nodeName;
		this.typeInfo = type;
		if (locallyContainedTypes != null)
			LocallyContainedTypes.addAll(locallyContainedTypes);
	}

	@Override
	public String getNodeName() {
		return nodeName;
	}

	@Override
	public AXFTypeInfo getType() {
		return typeInfo;
	}

	@Override
	public Item getItemByPath(AXFPathPointer relativePath)
	{
		// An exhausted path resolves to this container itself.
		if (relativePath.hasNoElements())
			return this;

		final String nextLevelName = relativePath.currentElement();
		final Item nextLevelChild = getChildByNodeName(nextLevelName);
		if (nextLevelChild == null)
			return null;

		// On the last path element the child is returned whether or not it is a container.
		if (!relativePath.canMoveForward())
			return nextLevelChild;

		if (nextLevelChild instanceof Container)
			return ((Container)nextLevelChild).getItemByPath(relativePath.getPositionBelow());

		// Path continues below an item that is not a container
		return null;
	}

	@Override
	public Item deleteItemByPath(AXFPathPointer pathPosition)
	{
		return null;
	}

	@Override
	public boolean searchChilds(AXFPath position, AXFRequest request, SearchResult result,
			int levelsToDescend)
	{
		// A depth of 0 or less searches nothing and still returns true, so the caller carries on.
		if (levelsToDescend < 1)
			return true;

		final Set<AXFTypeInfo> returnTypes = request.Parameters != null ? request.Parameters.ReturnTypes : null;

		// above the last level the containers are needed too, to descend into them
		for (final Item child : getDirectChilds(levelsToDescend > 1 ? null : returnTypes))
		{
			AXFPath subPath = position.clone();
			subPath.add(child.getNodeName());

			// A false from result.add aborts the whole search, and that false propagates up
			// through every recursive level.
			if (request.matches(child))
				if (!result.add(subPath, child))
					return false;

			// Non-matching children are descended as well, with one level less. For example, depth
			// 2 lists all children and then searches each child container with depth 1, where the
			// return-type filter finally applies.
			if (child instanceof Container)
				if (!((Container)child).searchChilds(subPath, request, result, levelsToDescend-1))
					return false;
		}

		return true;
	}

	@Override
	public Set<AXFTypeInfo> getContainedTypes()
	{
		// The local set is copied so that the additions below do not alter it.
		final Set<AXFTypeInfo> result = new HashSet<>(LocallyContainedTypes);

		for (final Item i : getDirectChilds(null))
		{
			result.add(i.getType());
			if (i instanceof Container)
				result.addAll(((Container)i).getContainedTypes());
		}
		debug("getContainedTypes() : " + LocallyContainedTypes.size() + " local types, " + result.size() + " overall");

		return result;
	}

	protected void debug(String s) {
		Log.debug(BaseContainerHandler.class.getSimpleName() + "::" + this, s);
	}
}
