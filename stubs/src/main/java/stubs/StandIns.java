// Stand-in program for the outside servers the middleware talks to (see the class comment). Not part of the product.
package stubs;

import java.net.InetSocketAddress;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in program for the outside servers the middleware talks to (Zimbra, OpenDJ's REST gateway, OpenIDM, Plone,
 * Redmine, ownCloud, Odoo, geocoding, ISPDB). They cannot be had on a development machine; each keeps its state in
 * memory and does the work of the calls the middleware makes. Not part of the product. It also starts GreenMail as the
 * mail server: SMTP on port 25 (the notification relay and the external SMTP server), IMAP on 3143 and POP3 on 3110,
 * with the users of the system property standin.mail.users (address:password,...).
 *
 * Usage: StandIns [port] (default 7070), listening on 127.0.0.1.
 */
public final class StandIns {
	public static void main(final String[] args) throws Exception {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 7070;
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		// contexts: one line per stand-in
		final stubs.zimbra.ZimbraStandIn zimbra = new stubs.zimbra.ZimbraStandIn();
		server.createContext("/service/", zimbra);
		server.createContext("/home/", zimbra);
		server.createContext("/maps/api/geocode/json", new GeocodingStandIn());
		server.createContext("/ispdb/", new IspdbStandIn());
		server.createContext("/v1/", new SwisscomSmsStandIn());
		server.createContext("/opendj/", new stubs.targets.OpenDjStandIn());
		server.createContext("/idm/", new stubs.targets.OpenIdmStandIn());
		server.createContext("/plone/", new stubs.targets.PloneStandIn());
		server.createContext("/redmine/", new stubs.targets.RedmineStandIn());
		server.createContext("/owncloud/", new stubs.targets.OwncloudStandIn());
		server.createContext("/odoo/", new stubs.targets.OdooStandIn());
		server.start();
		final GreenMail mail = new GreenMail(new ServerSetup[] { new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
				new ServerSetup(3143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP), new ServerSetup(3110, "127.0.0.1", ServerSetup.PROTOCOL_POP3) });
		for (final String user : System.getProperty("standin.mail.users", "user@mail.local:secret").split(","))
			mail.setUser(user.split(":")[0], user.split(":")[0], user.split(":")[1]);
		mail.start();
		System.out.println("stand-ins listening on 127.0.0.1:" + port);
	}
}
