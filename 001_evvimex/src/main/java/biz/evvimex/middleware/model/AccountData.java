/*
 * Plain holder for one directory account's name, contact, status and timestamp fields, with a
 * group list that starts empty rather than null.
 */
package biz.evvimex.middleware.model;

import java.util.ArrayList;
import java.util.List;

public class AccountData {
	public String uid;
	public String sn;
	public String givenName;
	public String displayName;
	public String telephoneNumber;
	public String mail;
	public String alternateMail;
	public String accountStatus;
	public String modifyTimeStamp;
	public String createTimeStamp;
	public String zimbraId;
	public List<VNCGroup> groups = new ArrayList<>();
}
