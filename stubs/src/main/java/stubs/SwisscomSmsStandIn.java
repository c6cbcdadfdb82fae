/*
 * Stand-in for Swisscom's token-validation and SMS API (/v1/tokenvalidation, /v1/messaging/sms/outbound), which
 * SMSService calls through the setting swisscom.smsapi.url. It "sends" an SMS by writing its text to its log
 * (standard output). Not part of the product.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * POST tokenvalidation makes a token for a number and sends it (the same one again while it waits for validation);
 * GET tokenvalidation/&lt;number&gt;/&lt;token&gt; validates it (200, else 404); POST
 * messaging/sms/outbound/tel:&lt;sender&gt;/requests sends the message and answers with its delivery states.
 */
public final class SwisscomSmsStandIn implements HttpHandler {

	/** the token waiting for validation, by number (e.g. +41791234567) */
	public static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

	private static final SecureRandom RANDOM = new SecureRandom();

	@Override
	public void handle(final HttpExchange exchange) throws IOException {
		final String[] path = exchange.getRequestURI().getPath().substring("/v1/".length()).split("/");
		final String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
		int status = 404;
		JsonElement answer = null;
		if ("POST".equals(exchange.getRequestMethod()) && path.length == 1 && path[0].equals("tokenvalidation")) {
			final JsonObject request = JsonParser.parseString(body).getAsJsonObject();
			final String number = request.get("to").getAsString();
			final String token = TOKENS.computeIfAbsent(number,
					n -> token(request.get("tokenType").getAsString(), request.get("tokenLength").getAsInt()));
			System.out.println("SMS to " + number + ": " + request.get("text").getAsString().replace("%TOKEN%", token));
			status = 200;
		} else if ("GET".equals(exchange.getRequestMethod()) && path.length == 3 && path[0].equals("tokenvalidation")) {
			status = TOKENS.remove(path[1], path[2]) ? 200 : 404;
		} else if ("POST".equals(exchange.getRequestMethod()) && path.length == 5 && path[0].equals("messaging")
				&& path[3].startsWith("tel:") && path[4].equals("requests")) {
			final JsonObject request = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("outboundSMSMessageRequest");
			final String message = request.getAsJsonObject("outboundSMSTextMessage").get("message").getAsString();
			final JsonArray deliveryInfo = new JsonArray();
			for (final JsonElement address : request.getAsJsonArray("address")) {
				final boolean valid = address.getAsString().matches("tel:\\+\\d{7,15}");
				if (valid)
					System.out.println("SMS from " + path[3].substring(4) + " to " + address.getAsString().substring(4) + ": " + message);
				final JsonObject info = new JsonObject();
				info.add("address", address);
				info.addProperty("deliveryStatus", valid ? "DeliveredToNetwork" : "DeliveryImpossible");
				deliveryInfo.add(info);
			}
			final JsonObject deliveryInfoList = new JsonObject();
			deliveryInfoList.add("deliveryInfo", deliveryInfo);
			request.add("deliveryInfoList", deliveryInfoList);
			final JsonObject container = new JsonObject();
			container.add("outboundSMSMessageRequest", request);
			answer = container;
			status = 200;
		}
		final byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** a random token: digits for a numeric type, else digits and capital letters */
	private static String token(final String type, final int length) {
		final String chars = type.contains("NUMERIC") && !type.contains("ALPHA") ? "0123456789" : "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		final StringBuilder token = new StringBuilder();
		for (int i = 0; i < length; i++)
			token.append(chars.charAt(RANDOM.nextInt(chars.length())));
		return token.toString();
	}
}
