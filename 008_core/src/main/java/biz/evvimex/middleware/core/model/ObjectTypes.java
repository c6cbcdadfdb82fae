package biz.evvimex.middleware.core.model;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * This enum represents the types of objects that are supported by the core module.
 */
public enum ObjectTypes {

    UNDEFINED,        /* for denoting an invalid or unknown object type */
    AllTypes,        /* denotes any object type */
    UserAccount, PropertyDefinition, OrgUnit, MailServerConfig, ActivationCode, DnsDomain, PendingTask, Folder, EMailAddress, Event;


    /**
     * Maps each registered enum value to its implementation class type.
     */
    public static final Map<ObjectTypes, Class<?>> enumToImplTypeMap = new EnumMap<ObjectTypes, Class<?>>(ObjectTypes.class);

    /**
     * For each registered implementation class type, this map has an entry that maps the class type to the corresponding enum value.
     */
    public static final Map<Class<?>, ObjectTypes> implTypeToEnumMap = new HashMap<Class<?>, ObjectTypes>();

    static {
        // Only these three values get entries; lookups of any other value return null.
        register(UserAccount, UserAccount.class);
        register(PropertyDefinition, PropertyDefinition.class);
        register(Event, Event.class);
    }


    /**
     * Keeps both maps in step. Registering a value twice replaces its class in the enum map, but
     * the earlier class still maps back to it.
     */
    private static void register(ObjectTypes type, Class<?> implType) {
        enumToImplTypeMap.put(type, implType);
        implTypeToEnumMap.put(implType, type);
    }
}
