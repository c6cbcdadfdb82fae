/*
 * Maps a pair of keys to one value by using a map of inner HashMaps, with one inner map per first
 * key.
 */
package biz.evvimex.common;

import java.util.HashMap;
import java.util.Map;

public class NestedMap<T1, T2, T3> extends HashMap<T1, Map<T2, T3>> {
	private static final long serialVersionUID = 1L;

	public T3 get(final T1 key1, final T2 key2) {
		final Map<T2, T3> sub = this.get(key1);
		if (null == sub)
			return null;
		return sub.get(key2);
	}

	public void put(final T1 key1, final T2 key2, final T3 value) {
		// The inner map for key1 is created on its first put.
		Map<T2, T3> sub = this.get(key1);
		if (null == sub) {
			sub = new HashMap<T2, T3>();
			this.put(key1, sub);
		}

		sub.put(key2, value);
	}
}
