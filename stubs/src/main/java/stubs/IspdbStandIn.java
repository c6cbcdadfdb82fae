/*
 * Stand-in for Mozilla's ISPDB (the Thunderbird autoconfig database, GET <base>/<mail domain>), which
 * AutoConfigRepository asks through the setting autoconfig.ispdb.url. It serves clientConfig XML for a
 * small fixed list of domains and 404 for all others. Not part of the product.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** Serves ISPDB clientConfig (version 1.1) documents under /ispdb/&lt;domain&gt;. */
public final class IspdbStandIn implements HttpHandler {

	/**
	 * Providers: id, its domains ('|'-separated), then its servers as "type hostname port socketType" in the
	 * order ISPDB lists them (incoming first).
	 */
	private static final String[][] PROVIDERS = {
		{ "1und1.de", "1und1.de|online.de|mailhost.example",
			"imap imap.1und1.de 993 SSL", "imap imap.1und1.de 143 STARTTLS",
			"pop3 pop.1und1.de 995 SSL", "pop3 pop.1und1.de 110 STARTTLS",
			"smtp smtp.1und1.de 587 STARTTLS" },
		{ "mail.local", "mail.local",
			"imap 127.0.0.1 3143 plain", "pop3 127.0.0.1 3110 plain", "smtp 127.0.0.1 25 plain" },
	};

	@Override
	public void handle(final HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath();
		String domain = path.substring(path.indexOf("/ispdb/") + "/ispdb/".length()).toLowerCase(Locale.ROOT);
		if (domain.endsWith("/"))
			domain = domain.substring(0, domain.length() - 1);
		final String[] provider = find(domain);
		final byte[] body = (provider != null ? clientConfig(provider) : "<html><body>404 Not Found</body></html>")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type",
				provider != null ? "text/xml; charset=UTF-8" : "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(provider != null ? 200 : 404, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String[] find(final String domain) {
		for (final String[] provider : PROVIDERS)
			for (final String d : provider[1].split("\\|"))
				if (d.equals(domain))
					return provider;
		return null;
	}

	private static String clientConfig(final String[] provider) {
		final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<clientConfig version=\"1.1\">\n");
		xml.append("  <emailProvider id=\"").append(provider[0]).append("\">\n");
		for (final String d : provider[1].split("\\|"))
			xml.append("    <domain>").append(d).append("</domain>\n");
		xml.append("    <displayName>").append(provider[0]).append("</displayName>\n");
		xml.append("    <displayShortName>").append(provider[0]).append("</displayShortName>\n");
		for (int i = 2; i < provider.length; i++) {
			final String[] s = provider[i].split(" ");
			final String tag = "smtp".equals(s[0]) ? "outgoingServer" : "incomingServer";
			xml.append("    <").append(tag).append(" type=\"").append(s[0]).append("\">\n");
			xml.append("      <hostname>").append(s[1]).append("</hostname>\n");
			xml.append("      <port>").append(s[2]).append("</port>\n");
			xml.append("      <socketType>").append(s[3]).append("</socketType>\n");
			xml.append("      <authentication>password-cleartext</authentication>\n");
			xml.append("      <username>%EMAILADDRESS%</username>\n");
			xml.append("    </").append(tag).append(">\n");
		}
		xml.append("  </emailProvider>\n");
		xml.append("</clientConfig>\n");
		return xml.toString();
	}
}
