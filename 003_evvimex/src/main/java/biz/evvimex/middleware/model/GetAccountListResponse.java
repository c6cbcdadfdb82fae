/*
 * Generic response whose final list of accounts starts empty.
 */
package biz.evvimex.middleware.model;

import java.util.ArrayList;
import java.util.List;

public class GetAccountListResponse extends GenericResponse
{
    public final List<AccountInfo> Accounts = new ArrayList<AccountInfo>();
}
