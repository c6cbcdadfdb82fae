/*
 * Maps free/busy states to and from one-letter codes; a static table built once when the enum
 * loads turns a code back into its state.
 */
package biz.evvimex.middleware.model;

import biz.evvimex.common.VNC;

import java.util.HashMap;
import java.util.Map;

public enum FreeBusyState {

    FREE("F"), BUSY("B"), TENTATIVE("T"), UNAVAILABLE("U");

    private static final Map<String, FreeBusyState> zimbraValues;

    static {
        // Runs after the constants are constructed, so each value field is already set when
        // registered.
        zimbraValues = new HashMap<>();
        putZimbraValue(FREE);
        putZimbraValue(TENTATIVE);
        putZimbraValue(UNAVAILABLE);
        putZimbraValue(BUSY);
    }

    /**
     * Asserts the code is not null or empty, then looks it up case-sensitively; an unknown code
     * such as "f" yields null.
     */
    public static FreeBusyState getByZimbraValue(String zimbraValue) {
        VNC.AssertNotNullOrEmpty(zimbraValue, "zimbraValue");
        return zimbraValues.get(zimbraValue);
    }

    private FreeBusyState(String value) {
        this.value = value;
    }

    private static void putZimbraValue(FreeBusyState s) {
        zimbraValues.put(s.value, s);
    }

    public final String value;
}
