/*
 * Builds Apache HttpClient instances whose HTTPS connections skip certificate and host name
 * checks; each call returns a new client with its own connection pool, which the caller owns and
 * must close.
 */
package biz.evvimex.middleware.povisioning.utilities;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;

public class ProvisioningUtility {

	private ProvisioningUtility() {

	}

	/**
	 * HTTP client for the target systems: accepts any server certificate and any host name.
	 */
	public static CloseableHttpClient createHttpClient_AcceptsUntrustedCerts() {
		try {
			HttpClientBuilder builder = HttpClientBuilder.create();

			// A null trust store combined with a strategy that returns true makes every presented
			// chain count as trusted, so expiry and issuer are not checked.
			SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, new TrustStrategy() {
				@Override
				public boolean isTrusted(X509Certificate[] chain, String authType) {
					return true;
				}
			}).build();
			builder.setSSLContext(sslContext);

			// NoopHostnameVerifier accepts any host name, so a certificate issued for a different
			// name still passes.
			SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext,
					NoopHostnameVerifier.INSTANCE);
			Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory())
					.register("https", sslSocketFactory).build();

			// No limits are set, so the pool keeps the library defaults of 2 connections per route
			// and 20 in total.
			PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(
					socketFactoryRegistry);
			builder.setConnectionManager(connectionManager);

			return builder.build();
		} catch (GeneralSecurityException e) {
			// The checked GeneralSecurityException from building the context is rethrown
			// unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}
}
