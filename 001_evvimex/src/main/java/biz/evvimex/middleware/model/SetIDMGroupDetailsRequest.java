/*
 * Request data with public group fields and a member list, extending SessionedRequest.
 */
package biz.evvimex.middleware.model;

import java.util.ArrayList;
import java.util.List;

public class SetIDMGroupDetailsRequest extends SessionedRequest {
	public String gid;
	public String mail;
	public String displayName;
	public String description;
	/**
	 * Final and created empty, so never null.
	 */
	public final List<IDMMember> members = new ArrayList<IDMMember>();
	public String auth_token;
}
