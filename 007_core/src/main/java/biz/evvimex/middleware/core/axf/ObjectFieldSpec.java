/*
 * Identifies one field of one AXF type, for example as a sort key. Type and field name are both
 * required, and equality compares both, so instances work as set and map keys.
 */
package biz.evvimex.middleware.core.axf;

import biz.evvimex.common.VNC;

public class ObjectFieldSpec
{
	public final AXFTypeInfo Type;
	public final String FieldName;
	
	public ObjectFieldSpec(AXFTypeInfo type, String fieldName)
	{
		VNC.AssertNotNull(type, "type");
		// Empty field names are rejected as well as null.
		VNC.AssertNotNullOrEmpty(fieldName, "fieldName");
		this.Type = type;
		this.FieldName = fieldName;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof ObjectFieldSpec))
			return false;
		ObjectFieldSpec other = (ObjectFieldSpec)obj;
		if (other.Type.equals(Type) && other.FieldName.equals(FieldName))
			return true;
		else
			return false;
	}

	@Override
	public int hashCode()
	{
		// XOR of the two hashes stays consistent with equals, which compares the same two parts.
		return Type.hashCode() ^ FieldName.hashCode();
	}
}
