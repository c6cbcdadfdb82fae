package biz.evvimex.middleware.model;

import java.util.HashMap;

/**
 * The user map is not initialized here, so it stays null until assigned.
 */
public class SetUserDetailRequest extends SessionedRequest {

	/**
	 * map of string keys to string values.
	 */
	public HashMap<String,String> user;
}
