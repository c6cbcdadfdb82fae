/*
 * Static string helpers: a null-or-empty check, and JSON conversion through one shared Gson
 * instance with default settings.
 */
package biz.evvimex.common;

import com.google.gson.Gson;

public final class StrUtil {
	private static final Gson GSON = new Gson();

	private StrUtil() {
	}

	public static boolean isEmpty(final String s) {
		return s == null || s.isEmpty();
	}

	public static <T> T fromJson(final String json, final Class<T> type) {
		return GSON.fromJson(json, type);
	}

	public static String toJson(final Object o) {
		return GSON.toJson(o);
	}
}
