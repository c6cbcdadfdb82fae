/*
 * Holds the fields of a token request. The constructor maps phoneNumber to to, message to text and
 * expireSeconds to expireTime, and keeps tokenType and tokenLength under their own names.
 */
package biz.evvimex.middleware.core.dataaccess.swisscomSMS;

/**
 * Body of a Swisscom token validation request (POST /v1/tokenvalidation).
 */
public class SendTokenRequest {
	
	public SendTokenRequest(String phoneNumber, String tokenType, String message, int expireSeconds, int tokenLength) {
		this.to = phoneNumber;
		this.tokenType = tokenType;
		this.text = message;
		this.expireTime = expireSeconds;
		this.tokenLength = tokenLength;
	}
	
	public String to;
	
	public String text;
	
	public String tokenType;
	
	public int expireTime;
	
	public int tokenLength;
}
