/*
 * Pairs each free/busy state with a one-letter code and looks states up by that code. The static
 * block indexes all four constants by code. getByZimbraValue checks its input with
 * VNC.AssertNotNullOrEmpty, then returns the match or null; for example, "T" gives TENTATIVE.
 */
package biz.evvimex.middleware.model;

import biz.evvimex.common.VNC;

import java.util.HashMap;
import java.util.Map;

public enum FreeBusyState {
	FREE("F"),
	BUSY("B"),
	TENTATIVE("T"),
	UNAVAILABLE("U");
	

	public final String value;
	
	static {
		// The field is declared below, but it can be assigned here because its declaration has no
		// initializer to overwrite this value.
		zimbraValues = new HashMap<String, FreeBusyState>();
		putZimbraValue(FREE);
		putZimbraValue(TENTATIVE);
		putZimbraValue(UNAVAILABLE);
		putZimbraValue(BUSY);
	}

	private FreeBusyState(String shortCode) {
		this.value = shortCode;
	}
	
	private static final Map<String, FreeBusyState> zimbraValues;
	
	public static FreeBusyState getByZimbraValue(String zimbraValue) {
		VNC.AssertNotNullOrEmpty(zimbraValue, "zimbraValue");
		return zimbraValues.get(zimbraValue);
	}

	private static void putZimbraValue(FreeBusyState state) {
		zimbraValues.put(state.value, state);
	}


}
