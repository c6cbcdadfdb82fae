package stubs;

import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in program for the outside servers the middleware talks to (Zimbra, OpenDJ's REST gateway, OpenIDM, Plone,
 * Redmine, ownCloud, Odoo, geocoding, ISPDB). They cannot be had on a development machine; each keeps its state in
 * memory and does the work of the calls the middleware makes. Not part of the product.
 *
 * Usage: StandIns [port] (default 7070), listening on 127.0.0.1.
 */
public final class StandIns {
	public static void main(final String[] args) throws Exception {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 7070;
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		// contexts: one line per stand-in
		server.createContext("/maps/api/geocode/json", new GeocodingStandIn());
		server.createContext("/ispdb/", new IspdbStandIn());
		server.start();
		System.out.println("stand-ins listening on 127.0.0.1:" + port);
	}
}
