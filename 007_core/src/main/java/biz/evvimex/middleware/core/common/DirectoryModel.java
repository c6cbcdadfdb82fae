/*
 * Groups a collection of model objects into lists keyed either by their object type or by their
 * exact runtime class.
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
	 * Groups the given objects by their object type. See {@link ObjectTypes}
	 *
	 */
	public static Map<ObjectTypes, Collection<AutoIntIdObject>> createByTypeCodeMap(Collection<AutoIntIdObject> objects) {
		// A null collection fails the assertion; a null element throws NullPointerException when
		// its type is read.
		VNC.AssertNotNull(objects, "objects");
		
		Map<ObjectTypes, Collection<AutoIntIdObject>> result = new HashMap<>();
		
		for (AutoIntIdObject o : objects) {
			ObjectTypes t = o.getObjectType();
			// A group's list is created on first sight of its key, and each list keeps the input's
			// iteration order.
			Collection<AutoIntIdObject> perType = result.get(t);
			if (perType == null)
				result.put(t, perType = new ArrayList<>());
			perType.add(o);
		}
		
		return result;
	}
	
	/**
	 * Groups the given objects by their runtime class
	 *
	 */
	public static Map<Class<? extends BaseObject>, Collection<BaseObject>> createByClassMap(
			Collection<BaseObject> objects) {
		VNC.AssertNotNull(objects, "objects");
		
		Map<Class<? extends BaseObject>, Collection<BaseObject>> result = new HashMap<>();
		
		for (BaseObject o : objects) {
			// Keys use the exact runtime class, so a subclass and its superclass land in separate
			// groups.
			Class<? extends BaseObject> t = o.getClass();
			Collection<BaseObject> perType = result.get(t);
			if (perType == null)
				result.put(t, perType = new ArrayList<>());
			perType.add(o);
		}
		
		return result;
	}		
}
