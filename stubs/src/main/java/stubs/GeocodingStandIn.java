/*
 * Stand-in for the Google Geocoding API (GET /maps/api/geocode/json?address=..), which
 * ServiceOperations.getGoogleGeoJSonForLocationName calls through the setting geocoding.url.
 * It answers from a small fixed list of cities instead of Google's data. Not part of the product.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** Answers geocoding requests in Google's JSON shape: results[].geometry, formatted_address, place_id, types, status. */
public final class GeocodingStandIn implements HttpHandler {

	/** names a query may contain ('|'-separated, lower case), formatted address, latitude, longitude */
	private static final Object[][] PLACES = {
		{ "zurich|zürich|zuerich", "Zürich, Switzerland", 47.3768866, 8.541694 },
		{ "bern", "Bern, Switzerland", 46.9479739, 7.4474468 },
		{ "geneva|genève|geneve|genf", "Geneva, Switzerland", 46.2043907, 6.1431577 },
		{ "berlin", "Berlin, Germany", 52.520007, 13.404954 },
		{ "munich|münchen|muenchen", "Munich, Germany", 48.1351253, 11.5819806 },
		{ "hamburg", "Hamburg, Germany", 53.5510846, 9.9936819 },
		{ "frankfurt", "Frankfurt, Germany", 50.1109221, 8.6821267 },
		{ "vienna|wien", "Vienna, Austria", 48.2081743, 16.3738189 },
		{ "paris", "Paris, France", 48.856614, 2.3522219 },
		{ "london", "London, UK", 51.5073509, -0.1277583 },
		{ "new york", "New York, NY, USA", 40.7127753, -74.0059728 },
		{ "tokyo", "Tokyo, Japan", 35.6761919, 139.6503106 },
	};

	@Override
	public void handle(final HttpExchange exchange) throws IOException {
		// Only the address parameter is read; this stub ignores key and all other parameters,
		// unlike Google, which answers REQUEST_DENIED without a valid key.
		final String address = queryParameter(exchange.getRequestURI().getRawQuery(), "address");
		final Object[] place = address == null ? null : find(address);
		final byte[] body;
		try {
			final JSONArray results = new JSONArray();
			if (place != null)
				results.put(result(place));
			final JSONObject answer = new JSONObject();
			answer.put("results", results);
			// A request with no address parameter gets ZERO_RESULTS here, unlike Google, which
			// answers INVALID_REQUEST.
			answer.put("status", place != null ? "OK" : "ZERO_RESULTS");
			body = answer.toString(3).getBytes(StandardCharsets.UTF_8);
		} catch (final JSONException e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** the first place one of whose names the address text contains (case-insensitive), or null */
	private static Object[] find(final String address) {
		final String text = address.toLowerCase(Locale.ROOT);
		for (final Object[] place : PLACES)
			for (final String name : ((String) place[0]).split("\\|"))
				if (text.contains(name))
					return place;
		return null;
	}

	private static JSONObject result(final Object[] place) throws JSONException {
		final double lat = (Double) place[2], lng = (Double) place[3];
		final JSONObject geometry = new JSONObject();
		geometry.put("location", latLng(lat, lng));
		geometry.put("location_type", "APPROXIMATE");
		// The viewport is a fixed box of ±0.1° latitude and ±0.15° longitude around the point, not
		// Google's computed bounds.
		geometry.put("viewport", new JSONObject().put("northeast", latLng(lat + 0.1, lng + 0.15))
				.put("southwest", latLng(lat - 0.1, lng - 0.15)));
		final JSONObject result = new JSONObject();
		result.put("formatted_address", place[1]);
		result.put("geometry", geometry);
		result.put("place_id", "standin-" + ((String) place[0]).split("\\|")[0].replace(' ', '-'));
		result.put("types", new JSONArray().put("locality").put("political"));
		return result;
	}

	private static JSONObject latLng(final double lat, final double lng) throws JSONException {
		return new JSONObject().put("lat", lat).put("lng", lng);
	}

	private static String queryParameter(final String rawQuery, final String name) throws IOException {
		if (rawQuery == null)
			return null;
		for (final String pair : rawQuery.split("&")) {
			final int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name))
				return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
		}
		return null;
	}
}
