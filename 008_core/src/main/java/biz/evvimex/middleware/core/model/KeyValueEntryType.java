/*
 * Maps the stored string form of a key-value entry type back to its constant: each constant is
 * registered in a static map under its toString() value, and fromString throws
 * InvalidArgumentException for any other string.
 */
package biz.evvimex.middleware.core.model;

import biz.evvimex.common.VNC;
import biz.evvimex.common.exceptions.InvalidArgumentException;

import java.util.HashMap;

public enum KeyValueEntryType {
    VNCTalkConferenceMapping;

    public static KeyValueEntryType fromString(String value) {
        VNC.AssertNotNullOrEmpty(value, "entryType");

        KeyValueEntryType type = _stringMap.get(value);

        if(type == null) {
            throw new InvalidArgumentException("Invalid value for KeyValueEntryType : '" + value + "'");
        }

        return type;
    }

// <private>
    private static void register(KeyValueEntryType type) {
        _stringMap.put(type.toString(), type);
    }

    /**
     * The map must be declared before the static block that fills it, because static initialisers
     * run in source order.
     */
    private static HashMap<String, KeyValueEntryType> _stringMap = new HashMap<String, KeyValueEntryType>();

    static {
        register(VNCTalkConferenceMapping);
    }
// </private>
}
