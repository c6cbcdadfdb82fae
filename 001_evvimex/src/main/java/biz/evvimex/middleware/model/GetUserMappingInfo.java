/*
 * Request carrying a single id string beyond the base request.
 */
package biz.evvimex.middleware.model;

public class GetUserMappingInfo extends BaseRequest {
	public String id;
}
