/*
 * Mail server authentication kinds, parsed from text with UNDEFINED as the fallback.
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

    public static MailServerAuthType fromString(final String pValue)
    {
        MailServerAuthType result = UNDEFINED;
        try
        {
            result = Enum.valueOf (MailServerAuthType.class, pValue);
        }
        catch (Exception pE)
        {
            // Reached on null or unknown names; only PASSWORD-CLEARTEXT maps to PASSWORDCLEARTEXT,
            // and anything else, such as lowercase oauth2, stays UNDEFINED.
            HashMap<String, MailServerAuthType> fallBackMap = new HashMap<>();
            fallBackMap.put("PASSWORD-CLEARTEXT", PASSWORDCLEARTEXT); // the dash cannot be part of a constant name

            if (fallBackMap.containsKey(pValue))
            {
                result = fallBackMap.get(pValue);
            }
        }

        return result;
    }
}
