/*
 * Builds the fixed AXF item tree for one site and a name-to-type lookup for every type the tree
 * can hold. The constructor first creates an empty "types" container and places it in the root. It
 * then collects the contained types from the whole root and registers each distinct type name once
 * in TypeMap. For each newly registered name it adds an AXFTypeInfoContainer to the types branch,
 * so types can be browsed as items. The static dumpItem writes an indented text outline of any
 * subtree, with limits on depth and on children per container.
 */
package biz.evvimex.middleware.core.axf;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.axf.items.AXFSite;
import biz.evvimex.middleware.core.axf.items.AXFTreeRoot;
import biz.evvimex.middleware.core.axf.items.Container;
import biz.evvimex.middleware.core.axf.items.Item;
import biz.evvimex.middleware.core.axf.items.SessionsContainer;
import biz.evvimex.middleware.core.axf.items.StaticContainer;
import biz.evvimex.middleware.core.axf.items.messages.zimbra.ZimbraRootFolder;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.logging.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AXFTree
{
	public final AXFTreeRoot RootContainer;
	
	public final Map<String, AXFTypeInfo> TypeMap;
	
	public AXFTree(String siteName)
	{
		// The types container is created before the root so that the loop below can still fill it
		// once all types are known.
		StaticContainer typesContainer = new StaticContainer("types", AXFTypeInfo.GenericContainer, VNC.readOnlySet(AXFTypeInfo.TypeInfoType));
		RootContainer = new AXFTreeRoot(
				new AXFSite(
						siteName,
                        new ZimbraRootFolder(DirectoryData.SingletonInstance.getZimbra(), "mail", VNC.readOnlySet(AXFTypeInfo.MailFolder, AXFTypeInfo.MailMessage)),
                        new ZimbraRootFolder(DirectoryData.SingletonInstance.getZimbra(), "contacts", VNC.readOnlySet(AXFTypeInfo.ContactFolder, AXFTypeInfo.Contact)),
                        new ZimbraRootFolder(DirectoryData.SingletonInstance.getZimbra(), "events", VNC.readOnlySet(AXFTypeInfo.Calendar, AXFTypeInfo.Appointment))
				),
				new SessionsContainer(),
				typesContainer
			);
		// The types come from every branch under the root, including the three mail, contact and
		// event folders.
		Set<AXFTypeInfo> types = RootContainer.getContainedTypes();
		Map<String, AXFTypeInfo> typesByName = new HashMap<>();
		for (AXFTypeInfo t : types)
		{
			// Null entries are skipped so that the map lookups below never see a null type.
			if (t == null)
				continue;
			AXFTypeInfo existingType = typesByName.get(t.TypeName);
			if (existingType != null)
			{
				// Repeating a name is allowed only with the same field set; otherwise construction
				// fails with an AXFException listing both field sets.
				if (!VNC.setEquals(existingType.FieldNames, t.FieldNames))
					throw new AXFException("Type '" + t.TypeName + "' was declared multiple times with distinct field names:\n"
							+ "1: " + StringUtils.join(t.FieldNames, ", ") + "\n"
							+ "2: " + StringUtils.join(existingType.FieldNames, ", "));
			}
			else
			{
				typesByName.put(t.TypeName, t);
				// Only the first occurrence of a name gets a child in the types branch, so each
				// type name appears there once.
				typesContainer.add(new AXFTypeInfoContainer(t));
			}
		}
		// Read-only view, so callers cannot change the lookup after construction.
		TypeMap = Collections.unmodifiableMap(typesByName);
		debug("initialized. " + TypeMap.size() + " known types");
	}
	
	private void debug(String msg)
	{
		Log.debug(toString(), msg);
	}
	
	/**
	 * Depth starts at 0 for the given item. With maxDepth 0 only that item's own line is written.
	 */
	public static void dumpItem(Item item, Appendable result, int maxDepth, int maxChildsPerContainer) throws IOException
	{
		_dumpItem(item, result, maxDepth, maxChildsPerContainer, 0);
	}
	
	private static void _dumpItem(Item item, Appendable result, int maxDepth, int maxChildsPerContainer, int currentDepth) throws IOException
	{
		VNC.AssertNotNull(result, "result");
		if (item == null)
			return;
		// Each line is indented by two spaces per level and has the form "[type] name". For
		// example, an item at depth 2 starts with four spaces.
		result.append(StringUtils.repeat(" ", currentDepth * 2))
			.append('[').append(item.getType().toString()).append("] ")
			.append(item.getNodeName()).append('\n');
		if (currentDepth < maxDepth)
		{
			if (item instanceof Container)
			{
				Container c = (Container)item;
				int childCount = 0;
				// containers are dumped first, plain items afterwards
				List<Item> postponedNonContainers = new ArrayList<>();
				// Children are fetched with a null type filter.
				for (Item i : c.getDirectChilds(null))
				{
					if (i instanceof Container)
					{
						_dumpItem(i, result, maxDepth, maxChildsPerContainer, currentDepth+1);
						childCount++;
						// childCount is shared by both loops, so the cap counts containers and
						// plain items together. For example, with maxChildsPerContainer 3, two
						// containers and five plain items, both containers are written, then one
						// plain item, then the abort marker. The marker is indented at the
						// parent's level, not the child's.
						if (childCount >= maxChildsPerContainer)
						{
							result.append(StringUtils.repeat(" ", currentDepth * 2))
							.append("[... aborting after ").append(String.valueOf(childCount)).append(" childs ...]\n");
							break;
						}
					}
					else
						postponedNonContainers.add(i);
				}
				for (Item i : postponedNonContainers)
				{
					_dumpItem(i, result, maxDepth, maxChildsPerContainer, currentDepth+1);
					childCount++;
					if (childCount >= maxChildsPerContainer)
					{
						result.append(StringUtils.repeat(" ", currentDepth * 2))
						.append("[... aborting after ").append(String.valueOf(childCount)).append(" childs ...]\n");
						break;
					}
				}
			}
		}
	}
}
