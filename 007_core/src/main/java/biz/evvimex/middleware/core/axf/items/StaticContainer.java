/*
 * Container whose children come from the constructor or from add and remove. The children are kept
 * in a map keyed by node name, together with an optional set of string fields. Creation,
 * modification, trash and deletion through the item interface all throw
 * UnsupportedOperationException. Its modification time is fixed when the container is constructed.
 */
package biz.evvimex.middleware.core.axf.items;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.axf.AXFRequest;
import biz.evvimex.middleware.core.axf.AXFTypeInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class StaticContainer extends BaseContainerHandler {
	/**
	 * Keyed by each child's node name, so child names must be unique, and iteration order is
	 * unspecified.
	 */
	private final Map<String, Item> childs = new HashMap<>();
	private final Map<String, String> fields = new HashMap<>();
	private final Date lastModified = new Date();

	public StaticContainer(String name, AXFTypeInfo type, Set<AXFTypeInfo> containedTypes, Item... childs)
	{
		this(name, type, null, containedTypes, childs);
	}

	public StaticContainer(String name, AXFTypeInfo type, Map<String, String> fields, Set<AXFTypeInfo> containedTypes, Item... childs)
	{
		super(name, type, containedTypes);

		if (fields != null)
			this.fields.putAll(fields);

		if (childs != null)
			for (Item child : childs)
				add(child);
	}

	public void add(Item item)
	{
		VNC.AssertNotNull(item, "item");
		String itemName = item.getNodeName();
		// A second child with the same node name is rejected with an exception instead of
		// replacing the first.
		if (childs.containsKey(itemName))
			throw new UnsupportedOperationException("Trying to add second item with name '"+itemName+"' to StaticContainer "+this);
		childs.put(itemName, item);
	}

	public Item remove(String itemName)
	{
		VNC.AssertNotNull(itemName, "itemName");
		// Returns the removed child, or null when no child had that name.
		return childs.remove(itemName);
	}

	@Override
	public Iterable<Item> getDirectChilds(final Set<AXFTypeInfo> types)
	{
		// With no type filter the map's live value view is returned, so it reflects later add or
		// remove calls.
		if (VNC.isNullOrEmpty(types))
			return childs.values();
		return VNC.WhereIterable(childs.values(), child -> types.contains(child.getType()));
	}

	@Override
	public Item getChildByNodeName(String name)
	{
		return childs.get(name);
	}

	@Override
	public Item createDirectChild(final AXFRequest parameters) {
		throw new UnsupportedOperationException("createDirectChild() not supported on StaticContainer");
	}

	@Override
	public Date getLastModified() {
		return lastModified;
	}

	@Override
	public boolean modify(final AXFRequest parameters) {
		throw new UnsupportedOperationException("modify() not supported on StaticContainer");
	}

	@Override
	public boolean trash() {
		throw new UnsupportedOperationException("trash() not supported on StaticContainer");
	}

	@Override
	public boolean delete() {
		throw new UnsupportedOperationException("delete() not supported on StaticContainer");
	}

	@Override
	public String getFieldValue(String fieldName) {
		return fields.get(fieldName);
	}
}
