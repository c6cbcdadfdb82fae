/*
 * Issues one GET with HTTP basic credentials and returns the response status code, creating and
 * closing a fresh client on each call. The credentials are scoped to the URL's host, port and
 * scheme. A BasicScheme is put in the auth cache for that host, so HttpClient sends the
 * Authorization header with the first request instead of waiting for a 401 challenge. Any status,
 * error codes included, is returned. Syntax, I/O and close failures are passed to
 * VNC.toRuntimeException and rethrown unchecked.
 */
package biz.evvimex.middleware.core.common;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.logging.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

public class HttpHelper {

    public static int getURLResponseCodeBasicAuth(String url, String user, String pass) {

        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw VNC.toRuntimeException(e);
        }
        // When the URL has no explicit port, getPort returns -1 and HttpHost then uses the
        // scheme's default port.
        HttpHost targetHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());

        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(new AuthScope(targetHost), new UsernamePasswordCredentials(user, pass));

        // Create AuthCache instance
        AuthCache authCache = new BasicAuthCache();
        // Generate BASIC scheme in the AuthCache
        authCache.put(targetHost, new BasicScheme());

        HttpClientBuilder clientBuilder = HttpClients.custom();
        CloseableHttpClient httpclient = clientBuilder.build();
        HttpClientContext context = HttpClientContext.create();

        // Add AuthCache to the execution context
        context.setCredentialsProvider(credsProvider);
        context.setAuthCache(authCache);

        HttpGet httpGet = new HttpGet(url);

        CloseableHttpResponse response = null;
        try {
            // Executing against targetHost with this context is what makes the cached scheme and
            // the credentials apply; the client itself is built without any.
            response = httpclient.execute(targetHost, httpGet, context);
            int statusCode = response.getStatusLine().getStatusCode();

            Log.debug("getURLResponseCodeBasicAuth()", httpGet + " = " + statusCode);
            return statusCode;
        } catch (Exception ex) {
            throw VNC.toRuntimeException(ex);
        } finally {
            // The response is closed before the client; it is still null here if execute threw.
            try {
                if (response != null)
                    response.close();

                httpclient.close();
            } catch (IOException e) {
                throw VNC.toRuntimeException(e);
            }
        }
    }
}
