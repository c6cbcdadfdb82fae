/*
 * Mail server authentication methods, parsed by exact constant name, with one hyphenated alias and
 * UNDEFINED for anything else.
 */
package biz.evvimex.middleware.model;

import java.util.HashMap;

public enum MailServerAuthType
{
	UNDEFINED,
	PASSWORD_ENCRYPTED,
	PASSWORD_PLAIN,
	OAUTH2,
	PASSWORDCLEARTEXT;

    public static MailServerAuthType fromString(String str){
       try  
    	{
    	   return MailServerAuthType.valueOf(str);
    	}catch (Exception ex){
    		HashMap<String, MailServerAuthType> mapAuthType = new HashMap<String, MailServerAuthType>();
    		mapAuthType.put("PASSWORD-CLEARTEXT", PASSWORDCLEARTEXT);
        	
        	if(mapAuthType.containsKey(str))
        	 return mapAuthType.get(str);
        	else 
        	 return UNDEFINED;
    	}
	}
}
