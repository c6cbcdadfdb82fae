/*
 * Splits a collection of directory objects into lists grouped by a key, either the object's type
 * code or its runtime class. Both methods create each list when its key first appears, and keep
 * the input order within every list.
 */
package biz.evvimex.middleware.core.common;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.model.AutoIntIdObject;
import biz.evvimex.middleware.core.model.BaseObject;
import biz.evvimex.middleware.core.model.ObjectTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class DirectoryModel {
	/**
	 * An empty input yields an empty map; objects sharing a getObjectType value end up in one
	 * list.
	 */
	public static Map<ObjectTypes,Collection<AutoIntIdObject>> createByTypeCodeMap(Collection<AutoIntIdObject> objects) {
		VNC.AssertNotNull(objects, "objects");
		
		Map<ObjectTypes,Collection<AutoIntIdObject>> retval = new HashMap<ObjectTypes, Collection<AutoIntIdObject>>();
		for (AutoIntIdObject aiio : objects) {
			ObjectTypes key = aiio.getObjectType();
			Collection<AutoIntIdObject> relevantObjects = retval.get(key);
			if (relevantObjects == null) {
				relevantObjects = new ArrayList<AutoIntIdObject>();
				retval.put(key, relevantObjects);
			}
			relevantObjects.add(aiio);
		}
		return retval;
	}
	
	/**
	 * The key is the exact runtime class, so a subclass instance lands in its own list rather than
	 * its parent's.
	 */
	public static Map<Class<? extends BaseObject>,Collection<BaseObject>> createByClassMap(Collection<BaseObject> objects) {
		VNC.AssertNotNull(objects, "objects");
		
		Map<Class<? extends BaseObject>,Collection<BaseObject>> retval = new HashMap<Class<? extends BaseObject>, Collection<BaseObject>>();
		for (BaseObject aiio : objects) {
			Class<? extends BaseObject> key = aiio.getClass();
			Collection<BaseObject> relevantObjects = retval.get(key);
			if (relevantObjects == null) {
				relevantObjects = new ArrayList<BaseObject>();
				retval.put(key, relevantObjects);
			}
			relevantObjects.add(aiio);
		}
		return retval;
	}
}
