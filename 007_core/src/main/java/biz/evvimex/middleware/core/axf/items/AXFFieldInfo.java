/*
 * Leaf item that carries only a name and the AXFField type. It has no fields, reports the current
 * time as its modification time, and refuses modify, delete and trash by returning false.
 */
package biz.evvimex.middleware.core.axf.items;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.axf.AXFRequest;
import biz.evvimex.middleware.core.axf.AXFTypeInfo;

import java.util.Date;

public class AXFFieldInfo implements Item {
	public static final AXFTypeInfo TypeInfo = new AXFTypeInfo("AXFField");

	private final String name;

	public AXFFieldInfo(String name) {
		// The name must be non-empty because it serves as the node name used in path lookups.
		VNC.AssertNotNullOrEmpty(name, "name");
		this.name = name;
	}

	@Override
	public String getNodeName() {
		return name;
	}

	@Override
	public AXFTypeInfo getType() {
		return TypeInfo;
	}

	@Override
	public Date getLastModified() {
		return new Date();
	}

	@Override
	public boolean modify(AXFRequest parameters) {
		return false;
	}

	@Override
	public boolean delete() {
		return false;
	}

	@Override
	public boolean trash() {
		return false;
	}

	@Override
	public String getFieldValue(String fieldName) {
		return null;
	}
}
