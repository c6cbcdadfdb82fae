/*
 * Lists the kinds of objects a relation can link and maps most of them to their model class in
 * both directions. UNDEFINED and AllTypes are never registered, so neither map contains them.
 */
package biz.evvimex.middleware.core.model;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Defines the types of objects.
 * 
 * These are stored within relations.
 * 
 * @see ObjectRelation
 * @see ObjectRelationType
 * 
 *
 */
public enum ObjectTypes
{
	 UNDEFINED
    ,AllTypes
    ,UserAccount
	,PropertyDefinition
	,OrgUnit
	,MailServerConfig
	,ActivationCode
    ,DnsDomain
	,PendingTask
	,Folder
	,EMailAddress
	,Event
	
	;
	
	// maps each registered type to its implementing class and back
	static public final Map<ObjectTypes, Class<?>> enumToImplTypeMap = 
			new EnumMap<ObjectTypes, Class<?>>(ObjectTypes.class);
	
    /**
     * Reverse lookup from model class to enum value, filled by the same registrations as
     * enumToImplTypeMap.
     */
    static public final Map<Class<?>, ObjectTypes> implTypeToEnumMap = 
            new HashMap<Class<?>, ObjectTypes>();
    

    /**
     * Writes both maps together so they stay inverses; registering the same class twice would
     * overwrite its reverse entry.
     */
    private static void register(ObjectTypes t, Class<?> c) {
        enumToImplTypeMap.put(t,c);
        implTypeToEnumMap.put(c, t);
    }

    static {
    	register(UserAccount, UserAccount.class);
 		register(PropertyDefinition, PropertyDefinition.class);
 		register(OrgUnit, OrgUnit.class);
 		register(MailServerConfig, MailServerConfig.class);
 		register(ActivationCode, ActivationCode.class);
 		register(DnsDomain, DnsDomain.class);
 		register(PendingTask, PendingTask.class);
 		register(Folder, Folder.class);
 		register(EMailAddress, EMailAddress.class);
 		register(Event, Event.class);
     }
	
}
