/*
 * Works out incoming and outgoing mail server settings for an address and can test them.
 * getAutoConfig first asks the ISPDB service for the address's domain, then for the registered
 * domain of each MX host of that domain. Only if all of those give nothing does it probe six fixed
 * port and TLS combinations on the domain host itself. ISPDB answers are parsed from XML into
 * MailServerConfigView entries, while probed entries assume a plain password login with the full
 * address as user name. checkConfig stands apart: it logs in with one such config to verify it.
 */
package biz.evvimex.middleware.datarepository;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.common.DNSHelper;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.common.XmlHelper;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.model.AutoConfigResponse;
import biz.evvimex.middleware.model.MailServerAuthType;
import biz.evvimex.middleware.model.MailServerConfigView;
import biz.evvimex.middleware.model.MailServerDirection;
import biz.evvimex.middleware.model.MailServerProtocol;
import biz.evvimex.middleware.model.MailServerSocketType;
import biz.evvimex.middleware.model.MailServerUserNameType;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Service;
import javax.mail.Session;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Detects the IMAP/POP3/SMTP settings of a mail address: from the ISPDB (setting autoconfig.ispdb.url) for the
 * mail domain or the registered domain of its mail exchangers, else by probing the usual ports of the mail domain host.
 */
public class AutoConfigRepository {

	private static final String UNIT = AutoConfigRepository.class.getSimpleName();

	/**
	 * Bounds HTTP connect and read, socket connect and read, and the JavaMail connection and I/O
	 * waits, so each step against an unreachable server gives up after about ten seconds.
	 */
	private static final int TIMEOUT_MILLIS = 10000;

	/**
	 * combinations probed on the mail domain host, in this order: direction, socket type, protocol, port
	 */
	private static final Object[][] PROBES = {
		{MailServerDirection.OUTGOING, MailServerSocketType.STARTTLS, MailServerProtocol.SMTP, 587},
		{MailServerDirection.OUTGOING, MailServerSocketType.STARTTLS, MailServerProtocol.SMTP, 25},
		{MailServerDirection.INCOMING, MailServerSocketType.SSL, MailServerProtocol.IMAP, 993},
		{MailServerDirection.INCOMING, MailServerSocketType.SSL, MailServerProtocol.POP3, 995},
		{MailServerDirection.INCOMING, MailServerSocketType.STARTTLS, MailServerProtocol.IMAP, 143},
		{MailServerDirection.INCOMING, MailServerSocketType.STARTTLS, MailServerProtocol.POP3, 110}
	};

	public String getDomainNameFromEmail(String emailAddress) {
		VNC.AssertNotNullOrEmpty(emailAddress, "emailAddress");
		return emailAddress.substring(emailAddress.indexOf('@') + 1);
	}

	/**
	 * @return the detected configs, incoming and outgoing; empty if none was found
	 */
	public List<MailServerConfigView> getAutoConfig(String emailAddress, String password) {
		String domainName = getDomainNameFromEmail(emailAddress);
		AutoConfigResponse config = getISPDBConfig(emailAddress, password, domainName);
		// Fallback to the mail exchangers, covering domains whose mail is handled under another
		// registered domain: example.org with MX mx1.example.net is retried as example.net.
		// Registered domains equal to the mail domain are skipped because that lookup already gave
		// nothing, and the first hit ends the loop.
		if (config == null) {
			for (String mxHost : DNSHelper.lookupMXHosts(domainName)) {
				String registeredDomain = DNSHelper.getRegisteredDomain(mxHost);
				if (registeredDomain != null && !registeredDomain.equals(domainName)) {
					config = getISPDBConfig(emailAddress, password, registeredDomain);
					if (config != null)
						break;
				}
			}
		}
		if (config == null) {
			config = probeMailHost(emailAddress, password, domainName);
		}
		// The probe path can leave this list empty when no port answered.
		return new ArrayList<>(config.getAllServerConfigs());
	}

	/**
	 * @return the configs the ISPDB holds for the domain, or null if it knows none
	 */
	private AutoConfigResponse getISPDBConfig(String emailAddress, String password, String domainName) {
		// The domain is appended directly, so the configured URL must end exactly where the domain
		// name belongs.
		String urlString = SiteConfig.Settings.getAutoConfigISPDBUrl() + domainName;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try {
				// Any status other than 200 yields null, so getAutoConfig moves on to its next
				// source.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					Log.debug(UNIT, "getISPDBConfig(" + domainName + ") => " + connection.getResponseCode());
					return null;
				}
				Document doc = new XmlHelper().getXmlDocument(IOUtils.toString(connection.getInputStream(), "UTF-8"));
				AutoConfigResponse result = new AutoConfigResponse();
				result.setEmailAddress(emailAddress);
				addISPDBServers(result, doc.getElementsByTagName("incomingServer"), MailServerDirection.INCOMING, emailAddress, password);
				addISPDBServers(result, doc.getElementsByTagName("outgoingServer"), MailServerDirection.OUTGOING, emailAddress, password);
				// An answer whose servers are all of unsupported types counts as no answer, so the
				// fallbacks still run.
				return result.getAllServerConfigs().isEmpty() ? null : result;
			} finally {
				try { connection.disconnect(); } catch (Throwable th) {}
			}
		} catch (Exception e) {
			// Any failure while fetching or parsing discards the whole ISPDB answer for that
			// domain. This includes a missing or non-numeric port, or an address without '@'
			// reaching addISPDBServers.
			Log.error(UNIT, "getISPDBConfig(" + domainName + ") from " + urlString + " failed: " + VNC.toShortString(e));
			return null;
		}
	}

	private void addISPDBServers(AutoConfigResponse result, NodeList servers, MailServerDirection direction, String emailAddress, String password) {
		String localPart = emailAddress.substring(0, emailAddress.indexOf('@'));
		String domainName = getDomainNameFromEmail(emailAddress);
		for (int i = 0; i < servers.getLength(); i++) {
			Element server = (Element) servers.item(i);
			// getAttribute gives an empty string when type is absent, and getEnum gives null for
			// any name not in MailServerProtocol, so such servers are skipped instead of failing.
			MailServerProtocol protocol = EnumUtils.getEnum(MailServerProtocol.class, server.getAttribute("type").toUpperCase());
			if (protocol == null) {
				continue; // e.g. exchange
			}
			String userName = getChildText(server, "username");
			result.getAllServerConfigs().add(new MailServerConfigView(0, emailAddress, direction,
					getChildText(server, "hostname"),
					Integer.parseInt(getChildText(server, "port")),
					EnumUtils.getEnum(MailServerSocketType.class, StringUtils.upperCase(getChildText(server, "socketType")), MailServerSocketType.UNDEFINED),
					MailServerAuthType.fromString(StringUtils.upperCase(getChildText(server, "authentication"))),
					MailServerUserNameType.fromString(userName),
					StringUtils.replaceEach(userName,
							new String[]{"%EMAILADDRESS%", "%EMAILLOCALPART%", "%EMAILDOMAIN%"},
							new String[]{emailAddress, localPart, domainName}),
					password, protocol));
		}
	}

	private static String getChildText(Element element, String tagName) {
		NodeList nodes = element.getElementsByTagName(tagName);
		// Takes the first matching descendant, trimmed, or null when the tag is absent; a null
		// socketType later falls back to UNDEFINED through the default of getEnum.
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
	}

	/**
	 * Tries the usual ports on the mail domain host, keeping the combinations that accept a connection.
	 */
	private AutoConfigResponse probeMailHost(String emailAddress, String password, String hostName) {
		AutoConfigResponse result = new AutoConfigResponse();
		result.setEmailAddress(emailAddress);
		// Every combination is tried, not just until the first success, so one host can yield
		// several configs; if every connect times out, the loop takes about a minute.
		for (Object[] probe : PROBES) {
			MailServerSocketType socketType = (MailServerSocketType) probe[1];
			int port = (Integer) probe[3];
			if (canConnect(hostName, port, socketType)) {
				result.getAllServerConfigs().add(new MailServerConfigView(0, emailAddress, (MailServerDirection) probe[0],
						hostName, port, socketType, MailServerAuthType.PASSWORD_PLAIN, MailServerUserNameType.FULL_ADDRESS,
						emailAddress, password, (MailServerProtocol) probe[2]));
			}
		}
		return result;
	}

	private static boolean canConnect(String hostName, int port, MailServerSocketType socketType) {
		try (Socket socket = socketType == MailServerSocketType.SSL ? SSLSocketFactory.getDefault().createSocket() : new Socket()) {
			socket.connect(new InetSocketAddress(hostName, port), TIMEOUT_MILLIS);
			// Set before the handshake, so a server that accepts TCP but never speaks TLS fails
			// after the timeout instead of hanging. STARTTLS probes stop at the TCP connect and
			// never test TLS.
			socket.setSoTimeout(TIMEOUT_MILLIS);
			if (socket instanceof SSLSocket) {
				((SSLSocket) socket).startHandshake();
			}
			return true;
		} catch (IOException e) {
			Log.debug(UNIT, "canConnect(" + hostName + ":" + port + ", " + socketType + ") => " + e);
			return false;
		}
	}

	/**
	 * Connects to the mail server of the config and logs in with its user name and password.
	 *
	 * @return true if the login succeeded
	 */
	public static boolean checkConfig(MailServerConfigView config) {
		VNC.AssertNotNull(config, "config");
		// Builds the JavaMail protocol name: IMAP over SSL becomes "imaps", whose properties then
		// live under "mail.imaps."; a socket type of UNDEFINED keeps the plain protocol without
		// TLS.
		String protocol = StringUtils.lowerCase(String.valueOf(config.getProtocol()));
		if (config.getSocketType() == MailServerSocketType.SSL) {
			protocol += "s"; // imaps, pop3s, smtps
		}
		Properties props = new Properties();
		props.put("mail." + protocol + ".connectiontimeout", String.valueOf(TIMEOUT_MILLIS));
		props.put("mail." + protocol + ".timeout", String.valueOf(TIMEOUT_MILLIS));
		if (config.getSocketType() == MailServerSocketType.STARTTLS) {
			// starttls.required makes the connection fail when the server does not offer STARTTLS,
			// so the check cannot pass over an unencrypted link.
			props.put("mail." + protocol + ".starttls.enable", "true");
			props.put("mail." + protocol + ".starttls.required", "true");
		}
		if (config.getProtocol() == MailServerProtocol.SMTP) {
			// Without auth set, the SMTP transport connects without logging in, so a wrong
			// password would still pass.
			props.put("mail." + protocol + ".auth", "true");
		}
		Session session = Session.getInstance(props);
		try {
			Service service = config.getProtocol() == MailServerProtocol.SMTP ? session.getTransport(protocol) : session.getStore(protocol);
			// A connect that returns means the login was accepted; only the outcome is needed, so
			// the connection is closed at once.
			service.connect(config.getHostName(), config.getPort(), config.getUsername(), config.getPassword());
			service.close();
			return true;
		} catch (MessagingException e) {
			Log.info(UNIT, "checkConfig(" + config + ") failed: " + e);
			return false;
		}
	}
}
