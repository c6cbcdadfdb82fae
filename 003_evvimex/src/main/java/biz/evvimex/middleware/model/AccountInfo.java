/*
 * Plain holder of one account's details, read and written through public fields with no checks on
 * any value.
 */
package biz.evvimex.middleware.model;

import java.util.ArrayList;
import java.util.List;

public class AccountInfo
{
    public static final String ROLE_ZIMBRA_ADMIN = "ZimbraAdmin";

    public int Id;
    public String FirstName;
    public String LastName;
    public String Title;
    public String JobTitle;
    public String DisplayName;
    public String OfficePhoneNumber;
    public String MobilePhoneNumber;
    /**
     * The primary address is split: a local part here and the numeric id of its domain below.
     */
    public String PrimaryMailboxLocalPart;
    public int PrimaryMailboxDomainId;
    public boolean IsCompanyAdmin;
    public AccountState AccountState;
    public String UserName;
    public String Password;
    public final List<String> AccountRoles = new ArrayList<String>();
    public String ExternalEMailAddress;
}
