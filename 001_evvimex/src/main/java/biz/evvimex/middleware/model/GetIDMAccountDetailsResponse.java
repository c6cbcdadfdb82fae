/*
 * Response carrying zero or more account records in a list that starts empty.
 */
package biz.evvimex.middleware.model;

import java.util.ArrayList;
import java.util.List;

public class GetIDMAccountDetailsResponse extends GenericResponse
{
	public List<AccountData> accounts = new ArrayList<AccountData>();
}
