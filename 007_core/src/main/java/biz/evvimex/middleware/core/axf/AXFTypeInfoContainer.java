/*
 * Presents one AXFTypeInfo as a read-only tree node whose children describe the type's fields. The
 * node name is the type name, and its only field value is isVirtual. Each field name becomes an
 * AXFFieldInfo child, created anew on each lookup or iteration. Create, modify, delete and trash
 * calls all go to AXFException helpers instead of changing anything.
 */
package biz.evvimex.middleware.core.axf;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.axf.items.AXFFieldInfo;
import biz.evvimex.middleware.core.axf.items.BaseContainerHandler;
import biz.evvimex.middleware.core.axf.items.Item;

import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.stream.Stream;

/**
 * A virtual item that does not itself store any data except in its child items.
 */
public class AXFTypeInfoContainer extends BaseContainerHandler
{
	public final AXFTypeInfo Type;
	
	public AXFTypeInfoContainer(AXFTypeInfo typeInfo)
	{
		// The third argument declares AXFFieldInfo.TypeInfo as the kind of child this node holds.
		super(typeInfo.TypeName, AXFTypeInfo.TypeInfoType, VNC.readOnlySet(AXFFieldInfo.TypeInfo));
		this.Type = typeInfo;
	}
	
	@Override
	public String getFieldValue(String fieldName)
	{
		// Returns "true" or "false". Any other field name gives null.
		if ("isVirtual".equals(fieldName))
		{
			return "" + Type.IsVirtual;
		}
		
		return null;
	}
	
	@Override
	public Iterable<Item> getDirectChilds(Set<AXFTypeInfo> types)
	{
		// Field children are returned when the filter is null, empty, or asks for field info; any
		// other filter gets an empty list.
		if (VNC.isNullOrEmptyOrContains(types, AXFFieldInfo.TypeInfo))
		{
			// The Iterable is lazy, so each iteration builds a fresh stream and new AXFFieldInfo
			// objects from the current field set.
			return () -> {
				Stream<Item> stream = Type.FieldNames.stream().map(n -> new AXFFieldInfo(n));
				return stream.iterator();
			};
		}
		else
		{
			return Collections.emptyList();
		}
	}
	
	@Override
	public Item getChildByNodeName(String nodeName)
	{
		// Only declared field names resolve; any other name, including null, returns null.
		if (Type.FieldNames.contains(nodeName))
			return new AXFFieldInfo(nodeName);
		else
			return null;
	}
	
	@Override
	public Item createDirectChild(AXFRequest parameters)
	{
		AXFException.throw_CreatingChildInReadOnlyContainer();
		return null;
	}
	
	@Override
	public Date getLastModified()
	{
		// Reports the current time on each call, so date filters always see this node as just
		// modified.
		return new Date();
	}
	
	@Override
	public boolean modify(AXFRequest parameters)
	{
		AXFException.throw_ModifyingReadOnlyItem();
		return false;
	}
	
	@Override
	public boolean delete()
	{
		AXFException.throw_DeletingStaticItem();
		return false;
	}
	
	@Override
	public boolean trash()
	{
		AXFException.throw_DeletingStaticItem();
		return false;
	}

	/**
	 * Shared read-only set, the same for every instance.
	 */
	private static final Set<AXFTypeInfo> ContainedTypes = VNC.readOnlySet(AXFTypeInfo.TypeInfoType, AXFFieldInfo.TypeInfo);
	@Override
	public Set<AXFTypeInfo> getContainedTypes()
	{
		return ContainedTypes;
	}
}
