/*
 * Company details; the map keyed by account state holds an integer per state, is final and starts
 * empty.
 */
package biz.evvimex.middleware.model;

import java.util.HashMap;
import java.util.Map;

public class CompanyInfo
{
    public String Name;
    public String Description;
    public String PostalAddress;
    public String EMailNamingRule;
    public final Map<AccountState, Integer> AccountStates = new HashMap<AccountState, Integer>();
}
