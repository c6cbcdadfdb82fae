/*
 * Trust manager and hostname verifier that accept every certificate chain and every hostname
 * without any check.
 */
package biz.evvimex.common;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

public class SSLTrustAllManager implements X509TrustManager, HostnameVerifier {

	/**
	 * The name argument is not stored.
	 */
	public SSLTrustAllManager(final String name) {}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Returns null rather than a list of issuers.
		return null;
	}

	@Override
	public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
	}

	@Override
	public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
	}

	@Override
	public boolean verify(final String hostname, final SSLSession session) {
		return true;
	}
}
