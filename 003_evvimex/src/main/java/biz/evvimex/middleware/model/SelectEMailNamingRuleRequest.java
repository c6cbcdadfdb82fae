/*
 * Carries the chosen e-mail naming rule as one string on a sessioned request.
 */
package biz.evvimex.middleware.model;

public class SelectEMailNamingRuleRequest extends SessionedRequest {
	public String EMailNamingRule;
}
