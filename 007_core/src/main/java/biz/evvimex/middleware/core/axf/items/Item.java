/*
 * What each tree node exposes: a name, a type, a modification time, field lookup by name, and
 * modify, delete and trash operations.
 */
package biz.evvimex.middleware.core.axf.items;

import biz.evvimex.middleware.core.axf.AXFRequest;
import biz.evvimex.middleware.core.axf.AXFTypeInfo;

import java.util.Date;

public interface Item extends Node {

	String getNodeName();
	AXFTypeInfo getType();

	Date getLastModified();

	boolean modify(AXFRequest parameters);
	boolean delete();
	boolean trash();
	String getFieldValue(String fieldName);
}
