// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraAdmin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetAllAccountsResponse implements Serializable {
	private List<AccountInfo> account;
	public List<AccountInfo> getAccount() { if (account == null) account = new ArrayList<AccountInfo>(); return account; }
}
