/*
 * Wraps an HTTP SMS API, whose base URL comes from SiteConfig, for three jobs: requesting a
 * validation token for a phone number, checking a code the user typed in, and sending a plain text
 * message. Each public method normalizes the number with ServiceOperations.qualifyPhoneNumber. It
 * then opens its own HttpURLConnection, sending a client_id header taken from AccessConfig. Errors
 * are logged and never thrown. A method returns true only when the response status is exactly 200,
 * so a caller sees any failure as false.
 */
package biz.evvimex.middleware.core.dataaccess.swisscomSMS;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.ServiceOperations;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.logging.Log;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;

public class SMSService {

	/**
	 * Holds the two client ids and the sender number; the constructor checks both ids, so an
	 * instance never holds a null or empty id.
	 */
	public static class AccessConfig {

		public AccessConfig(final String tokenClientId, 
				final String messageClientId,
				final String messageSenderNumber) {

			VNC.AssertNotNullOrEmpty(tokenClientId, "sms token service client id");
			VNC.AssertNotNullOrEmpty(messageClientId, "sms message service client id");

			this.TokenClientId = tokenClientId;
			this.MessageClientId = messageClientId;

			// A '+' is put in front of whatever the normalizer returns, and sendMessage places
			// this value right after "tel:" in the request path.
			this.MessageSenderNumber = '+' + VNC.assertAndNormalizePhoneNumber(messageSenderNumber);
		}
		
		public final String TokenClientId;
		public final String MessageClientId;

		public final String MessageSenderNumber;

	}

	/**
	 * Fixed at construction; TokenClientId is used by the two token methods and MessageClientId by
	 * sendMessage.
	 */
	private final AccessConfig m_config;

	public SMSService(AccessConfig config) {

		VNC.AssertNotNull(config, "config");

		m_config = config;
	}

	/**
	 * One instance serves both request serialization and response parsing for this service.
	 */
	private final Gson gson = new Gson();

	private static String prepareNumber(final String number) {
		return ServiceOperations.qualifyPhoneNumber(number);
	}

	/**
	 * URLEncoder does form encoding, which turns a space into '+', so '+' is rewritten to %20; '.'
	 * is also escaped so a code such as ".." cannot act as a relative path segment. Example: "a
	 * b.c" becomes "a%20b%2Ec".
	 */
	private static String encodePathSegment(final String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace(".", "%2E");
	}

	public boolean sendValidationMessage(final String phoneNumber, 
			final int tokenLength, 
			final String message, 
			String tokenType) {
		// Delegates with fakeIt false, so only the AcceptAll flag can skip the request.
		return sendValidationMessage(phoneNumber, tokenLength, message, tokenType, false);
	}

	/**
	 * POSTs a JSON SendTokenRequest built from the number, token type, message text, the
	 * configured expiry seconds and the token length, then reports whether the status was 200.
	 */
	public boolean sendValidationMessage(String phoneNumber, 
			final int tokenLength, 
			final String message, 
			String tokenType, 
			boolean fakeIt) {

		phoneNumber = prepareNumber(phoneNumber);

		debug(new StringBuilder("sendValidationMessage(").append(phoneNumber)
				.append(", '").append(tokenLength)
				.append("', '").append(tokenType).append("', '")
				.append(message).append("')").toString());

		// This check comes after the debug log, so fake calls are still logged; it returns before
		// any URL or connection is created.
		if (AcceptAll || fakeIt) {
			debug("fake mode: on, not sending anything");
			return true;
		}

		// Stays 0 if an exception hits before a response code is read, which makes the final check
		// return false.
		int status = 0;

		try {

			final URL baseURL = new URL(SiteConfig.SwisscomSMSAPI.getUrl() + "/v1/tokenvalidation");
			final HttpURLConnection connection = (HttpURLConnection)baseURL.openConnection();

			connection.setDoOutput(true);
			connection.setDoInput(true);

			connection.setRequestProperty("client_id", m_config.TokenClientId);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setRequestProperty("Accept", "application/json; charset=utf-8");
			connection.setRequestMethod("POST");
			connection.connect();

			try {
				IOUtils.write(
						this.gson.toJson(
								new SendTokenRequest(phoneNumber, tokenType, message, SiteConfig.SwisscomSMSAPI.getTokenExpireSeconds(), tokenLength)), 
								connection.getOutputStream(), 
								Charsets.UTF_8);

				// Only the status code and message are read; the response body is ignored.
				status = connection.getResponseCode();
				String msg = connection.getResponseMessage();
				info(new StringBuilder("sendValidationMessage(").append(phoneNumber)
						.append(", '").append(tokenLength).append("') = (").append(status)
						.append("):").append(msg).toString());

			} finally {
				// Runs whether or not the write succeeded; any error from disconnect is dropped so
				// it cannot hide the status already read.
				try { connection.disconnect(); } catch (Throwable t) {}
			}
		} catch (Exception ex) {
			error(VNC.toVerboseString(ex));
		}
		// Only exactly 200 counts as success; 201 or 204, for example, return false.
		if (status == 200)
			return true;
		else
			return false;

	}

	public boolean approveValidationCode(final String phoneNumber, 
			final String validationCode) {

		return approveValidationCode(phoneNumber, validationCode, false);
	}

	/**
	 * Checks the code with a GET to /v1/tokenvalidation/{number}/{code}; only the code is
	 * percent-encoded, and the number goes into the path as prepareNumber returned it.
	 */
	public boolean approveValidationCode(String phoneNumber, 
			final String validationCode, 
			boolean fakeIt) {

		phoneNumber = prepareNumber(phoneNumber);
		VNC.AssertNotNullOrEmpty(validationCode, "userEnteredValidationCode");

		// the validation code is a secret and is not written to the log
		debug(new StringBuilder("approveValidationCode(").append(phoneNumber)
				.append(", '").append("***").append("')").toString());

		if (AcceptAll || fakeIt) {
			debug("fake mode: on, not checking anything");
			return true;
		}

		int status = 0;
		try {

			final URL serverAddress = new URL(
					new StringBuilder(SiteConfig.SwisscomSMSAPI.getUrl()).append("/v1/tokenvalidation/")
					.append(phoneNumber).append("/").append(encodePathSegment(validationCode)).toString());

			final HttpURLConnection connection = (HttpURLConnection)serverAddress.openConnection();

			connection.setRequestProperty("client_id", m_config.TokenClientId);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestMethod("GET");

			connection.connect();

			try {
				status = connection.getResponseCode();
				String msg = connection.getResponseMessage();
				info(new StringBuilder("approveValidationCode(").append(phoneNumber).append(", '")
						.append("***").append("') = (").append(status).append("):")
						.append(msg).toString());
			} finally {
				try { connection.disconnect(); } catch (Throwable t) {}
			}

		} catch (Throwable t) {
			error(VNC.toVerboseString(t));
		}

		if (status == 200)
			return true;
		else
			return false;
	}

	/**
	 * A public, mutable switch that makes both token methods return true without a network call;
	 * sendMessage does not read it.
	 */
	public boolean AcceptAll = false;

	/**
	 * Returns true only when the POST gives 200 and the parsed response reports every delivery
	 * entry as delivered to the network.
	 */
	public boolean sendMessage(String phoneNumber, final String message) {

		phoneNumber = prepareNumber(phoneNumber);
		VNC.AssertNotNullOrEmpty(message, "sms message text");
		
		int status = 0;

		try {

			final URL url = new URL(
					new StringBuilder(SiteConfig.SwisscomSMSAPI.getUrl()).append("/v1/messaging/sms/outbound/tel:")
					.append(m_config.MessageSenderNumber).append("/requests").toString());

			final HttpURLConnection connection = (HttpURLConnection)url.openConnection();	

			connection.setRequestProperty("client_id", m_config.MessageClientId);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setRequestProperty("Accept", "application/json; charset=utf-8");
			connection.setRequestMethod("POST");

			connection.setDoOutput(true);
			connection.setDoInput(true);

			// The recipient is sent as "tel:" plus the prepared number, inside the nested request
			// shape of SendSMSRequestContainer.
			final String requestBody = this.gson.toJson(
								new SendSMSRequestContainer(
										new StringBuilder("tel:").append(phoneNumber).toString(), 
										message));

			debug(new StringBuilder("sendMessage(").append(phoneNumber).append(", '")
					.append(message).append("') => ").append(requestBody).toString());

			connection.connect();

			try {
			
				IOUtils.write(requestBody, connection.getOutputStream(), "UTF-8");

				status = connection.getResponseCode();

				final String msg = connection.getResponseMessage();

				debug(new StringBuilder("sendMessage(").append(phoneNumber).append(", '")
							.append(message).append("') = (").append(status)
							.append("):").append(msg).toString());

				// A 200 status alone is not enough; the body must also show delivery, otherwise
				// status is moved off 200 below.
				if (status == 200) { // is success?
					// read and parse response
					try {
						final String responseBody = IOUtils.toString(connection.getInputStream(), "UTF-8");
						
						debug(new StringBuilder("sendMessage(").append(phoneNumber).append(", '").append(message)
								.append("') response : ").append(responseBody).toString());
						
						SendSMSResponseContainer response = this.gson.fromJson(responseBody, SendSMSResponseContainer.class);
						
						if (!response.isSuccess()) {
							error(new StringBuilder("sendMessage(").append(phoneNumber).append(", '").append(message)
									.append("') delivery state : ").append(response.getDeliveryStates()).toString());
							// 999 marks a parsed response whose delivery states are not all
							// successful, which turns the result into false.
							status = 999;
						}
						
					} catch (Exception reqEx) {
						error(new StringBuilder("sendMessage(").append(phoneNumber).append(", '").append(message)
								.append("') error reading response: ").append(VNC.toShortString(reqEx)).toString());
						// 998 marks any error while reading or parsing the body, including a
						// parsed response that comes back null; the method then returns false.
						status = 998;
					}
				}
				
			} finally {
				try { connection.disconnect(); } catch (Throwable t) {}
			}
		} catch (Throwable e) {
			error(VNC.toVerboseString(e));
		}
		if (status == 200)
			return true;
		else
			return false;
	}

	private void error(String message) {
		Log.error("SMSService", message);
	}

	private void info(String message) {
		Log.info("SMSService", message);
	}

	private void debug(String message) {
		Log.debug("SMSService", message);
	}
}
