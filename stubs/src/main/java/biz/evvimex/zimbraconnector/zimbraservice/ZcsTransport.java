// Stand-in for the Zimbra SOAP client transport (generated code not available).
package biz.evvimex.zimbraconnector.zimbraservice;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Port calls as HTTP POST to &lt;endpoint&gt;&lt;methodName&gt;: the request body is the Java serialization of
 * Object[]{request, headerContext}, the response body the Java serialization of the response or of a Throwable.
 */
final class ZcsTransport {
	private ZcsTransport() {}

	/** protocol://host[:port] of the WSDL location, or null without a location. */
	static String baseUrl(URL location) {
		if (location == null) return null;
		return location.getProtocol() + "://" + location.getHost() + (location.getPort() == -1 ? "" : ":" + location.getPort());
	}

	static <T> T port(final Class<T> portType, final String endpoint) {
		return portType.cast(Proxy.newProxyInstance(portType.getClassLoader(), new Class<?>[] { portType }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getDeclaringClass() == Object.class) {
					if ("equals".equals(method.getName())) return proxy == args[0];
					if ("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
					return portType.getSimpleName() + "@" + endpoint;
				}
				if (endpoint == null) throw new IllegalStateException("No Zimbra service location for " + method.getName());
				Object result = post(endpoint + method.getName(), new Object[] { args[0], args[1] });
				if (result instanceof RuntimeException) throw (RuntimeException) result;
				if (result instanceof Error) throw (Error) result;
				if (result instanceof Throwable) throw new RuntimeException((Throwable) result);
				return result;
			}
		}));
	}

	private static Object post(String url, Object[] body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-java-serialized-object");
			OutputStream out = con.getOutputStream();
			try {
				ObjectOutputStream oos = new ObjectOutputStream(out);
				oos.writeObject(body);
				oos.flush();
			} finally {
				out.close();
			}
			InputStream in = con.getInputStream();
			try {
				return new ObjectInputStream(in).readObject();
			} finally {
				in.close();
			}
		} finally {
			con.disconnect();
		}
	}
}
