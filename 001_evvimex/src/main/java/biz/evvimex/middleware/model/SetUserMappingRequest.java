/*
 * Request with a token and a list of string maps; both start null.
 */
package biz.evvimex.middleware.model;

import java.util.HashMap;
import java.util.List;

public class SetUserMappingRequest extends SessionedRequest {
	public String auth_token;
	public List<HashMap<String, String>> userList;
}
