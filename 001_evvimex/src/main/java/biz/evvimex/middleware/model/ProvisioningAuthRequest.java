/*
 * Request carrying a single auth token string.
 */
package biz.evvimex.middleware.model;

public class ProvisioningAuthRequest extends BaseRequest {

    public String auth_token;
}
