/*
 * Gson serializes this into
 * {"outboundSMSMessageRequest":{"address":[number],"outboundSMSTextMessage":{"message":text}}},
 * with the public field names as the JSON keys.
 */
package biz.evvimex.middleware.core.dataaccess.swisscomSMS;

public class SendSMSRequestContainer {
	
	public static class SendSMSRequest {
		
		public SendSMSRequest(String phoneNumber, String text) {
			// The API takes a list of addresses; this always sends a single-element list.
			this.address = new String[] { phoneNumber };
			this.outboundSMSTextMessage = new SwisscomSendSMSMessage(text);
		}
		
		public String[] address;
		
		public SwisscomSendSMSMessage outboundSMSTextMessage;
		
		public static class SwisscomSendSMSMessage {
			
			public SwisscomSendSMSMessage(String msg) {
				this.message = msg;
			}
			
			public String message;
		}
		
	}
	
	public SendSMSRequestContainer(String phoneNumber, String message) {
		this.outboundSMSMessageRequest = new SendSMSRequest(phoneNumber, message);
	}
	
	public SendSMSRequest outboundSMSMessageRequest;
}
