/*
 * Static helpers for argument checks, lenient parsing, exception formatting, collection indexing,
 * address normalisation, XML indentation and console input. The Assert methods throw
 * IllegalArgumentException or InvalidArgumentException with a hint naming the bad argument. The
 * tryParse methods return null or a given default rather than throwing. The Func interfaces are
 * the callbacks that groupBy and toMap use to pull out keys.
 */
package biz.evvimex.common;

import biz.evvimex.common.exceptions.InvalidArgumentException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;
import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public final class VNC {
	public static final SimpleDateFormat ISO8601_SECONDS_NO_TZ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * The pattern 'X' writes the zone as an ISO 8601 offset, or as Z for UTC.
	 */
	public static final SimpleDateFormat ISO8601_SECONDS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");

	public static void Assert(final boolean ok, final String msg) {
		if (false == ok)
			throw new IllegalArgumentException(msg);
	}

	public static void AssertNotNull(final Object o, final String hint) {
		if (null == o)
			throw new IllegalArgumentException("'" + hint + "' is null");
	}

	public static void AssertNotNullOrEmpty(final String s, final String hint) throws InvalidArgumentException {
		if (StrUtil.isEmpty(s))
			throw new InvalidArgumentException("'" + hint + "' is null or empty");
	}

	public static void printError(final Throwable t, final String prefix) {
		if (null == t)
			return;

		// The cause chain is printed first, with two more spaces of indent at each level; for t
		// caused by c, c's message is printed above t's.
		final Throwable cause = t.getCause();
		if (null != cause) {
			printError(cause, prefix + "  ");
		}

		System.err.println(prefix + "    " + t.getMessage());
	}

	public static String toVerboseString(final Throwable t) {
		final StringBuilder result = new StringBuilder();

		// Each throwable in the cause chain, starting with t, gives one block: its message, its
		// stack trace and a separator line.
		for (final Throwable ex : ExceptionUtils.getThrowableList(t)) {
			result.append(StringUtils.trimToEmpty(ex.getMessage())).append('\n')
				.append(ExceptionUtils.getStackTrace(ex)).append('\n')
				.append("-------------------------------------------------------\n");
		}

		return StringUtils.trimToEmpty(result.toString());
	}

	public static String toShortString(final Throwable t) {
		final StringBuilder result = new StringBuilder();

		// Messages run from outermost to innermost, for example "outer <==  inner".
		for (final Throwable ex : ExceptionUtils.getThrowableList(t)) {
			if (result.length() > 0) {
				result.append(" <==  ");
			}

			result.append(StringUtils.trimToEmpty(ex.getMessage()));
		}

		return result.toString();
	}

	public static UUID tryUUIDFromString(final String str) {
		if (StringUtils.isEmpty(str)) {
			return null;
		}

		try {
			return UUID.fromString(str);
		} catch (NullPointerException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static Integer tryParseInt(final String str) {
		if (StringUtils.isEmpty(str)) {
			return null;
		}

		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static int tryParseIntOrDefault(final String str, final int def) {
		if (StringUtils.isEmpty(str)) {
			return def;
		}

		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static Long tryParseLong(final String str) {
		if (StringUtils.isEmpty(str)) {
			return null;
		}

		try {
			return Long.parseLong(str);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Boolean tryParseBool(final String str) {
		if (StringUtils.isEmpty(str)) {
			return null;
		}

		try {
			return Boolean.parseBoolean(str);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static <T extends Enum<T>> T tryParseEnum(final Class<T> enumClazz, final String value) {
		// A blank value returns null before the enum class is checked.
		if (StringUtils.isBlank(value))
			return null;

		VNC.AssertNotNull(enumClazz, "enum class");
		T ret = null;
		try {
			// valueOf needs the exact constant name, case included; an unknown name leaves ret
			// null.
			ret = Enum.valueOf(enumClazz, value);
		} catch (IllegalArgumentException e) {}
		return ret;
	}

	public interface Func0<TReturn> {
		public TReturn method();
	}

	public interface Func1<TReturn, TArg1> {
		public TReturn method(final TArg1 value);
	}

	public interface Func2<TReturn, TArg1, TArg2> {
		public TReturn method(final TArg1 value1, final TArg2 value2);
	}

	public interface Func3<TReturn, TArg1, TArg2, TArg3> {
		public TReturn method(final TArg1 value1, final TArg2 value2, final TArg3 value3);
	}

	public static String assertAndUnifyEMailAddress(final String input) throws InvalidArgumentException {
		if (StringUtils.isEmpty(input)) {
			throw new InvalidArgumentException("empty email address");
		}

		// Strings shorter than three characters cannot hold a non-blank part on each side of '@'.
		if (input.length() < 3) {
			throw new InvalidArgumentException("malformed email address");
		}

		// Empty tokens are kept, so "a@" gives ["a", ""] and "a@b@c" gives three parts; both are
		// then rejected.
		final String[] tmp = StringUtils.splitPreserveAllTokens(input, '@');

		if (tmp.length != 2) {
			throw new InvalidArgumentException("malformed email address");
		}

		if (StringUtils.isBlank(tmp[0]) || StringUtils.isBlank(tmp[1])) {
			throw new InvalidArgumentException("malformed email address");
		}

		return tmp[0] + '@' + tmp[1].toLowerCase();
	}

	public static String assertAndNormalizePhoneNumber(final String input) throws InvalidArgumentException {
		AssertNotNullOrEmpty(input, "phone number");

		// Whitespace, hyphens and one leading plus are removed, so " +49 170-123 " becomes
		// "49170123"; a lone "+" leaves an empty string, which isNumeric rejects.
		String normed = StringUtils.deleteWhitespace(input);
		normed = StringUtils.remove(normed, "-");

		if (normed.startsWith("+")) {
			normed = normed.substring(1);
		}

		if (!StringUtils.isNumeric(normed)) {
			throw new InvalidArgumentException("Malformend phone number: '" + normed + "'");
		}

		return normed;
	}

	public static String normalizeHostNameForZimbra(final String input) {
		if (StringUtils.isEmpty(input))
			return input;

		if (input.endsWith(".")) {
			// Only one trailing dot is removed: "host.example." becomes "host.example".
			return input.substring(0, input.length() - 1);
		}

		return input;
	}

	public static String beautifyXML(final String input) {
		if (StringUtils.isEmpty(input)) {
			return input;
		}

		final String indentXML = input;
		try {
			final TransformerFactory factory = TransformerFactory.newInstance();
			// keep external DTDs and stylesheets from being fetched
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			final Transformer transformer = factory.newTransformer();

			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			// Sets the indent depth to four spaces.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

			final StreamResult sr = new StreamResult(new StringWriter());
			final StreamSource source = new StreamSource(new StringReader(indentXML));

			transformer.transform(source, sr);

			return sr.getWriter().toString();

		} catch (TransformerException e) {
			// If the input cannot be transformed, the trace is printed and the input is returned
			// unchanged.
			e.printStackTrace();
		}

		return input;
	}

	/**
	 * Gets input from the console.
	 * 
	 * @param prompt
	 *            The text to display to the user.
	 * @return {@code null} if any error occurs
	 */
	public static String getUserInput(final String prompt) {
		System.out.print(prompt + ":");

		// A new reader over System.in is made on each call.
		final BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

		try {
			// Returns null at the end of input as well as on an I/O error.
			return stdin.readLine();
		} catch (IOException e) {
			return null;
		}
	}

	public static <TKey, TValue> Map<TKey, List<TValue>> groupBy(final Collection<TValue> list,
		final Func1<TKey, TValue> keyExtractor) {

		final Map<TKey, List<TValue>> result = new HashMap<TKey, List<TValue>>();

		for (final TValue x : list) {
			// Null elements and elements whose key is null are skipped; inside each group,
			// elements keep their iteration order.
			if (x == null) {
				continue;
			}
			final TKey key = keyExtractor.method(x);

			if (key == null) {
				continue;
			}

			List<TValue> group = result.get(key);

			if (group == null) {
				result.put(key, group = new ArrayList<TValue>());
			}

			group.add(x);
		}

		return result;
	}

	public static <TKey, TValue> Map<TKey, TValue> toMap(final Collection<TValue> list,
		final Func1<TKey, TValue> keyExtractor) throws RuntimeException {
		return toMap(list, keyExtractor, true);
	}

	public static <TKey, TValue> Map<TKey, TValue> toMap(final Collection<TValue> list,
		final Func1<TKey, TValue> keyExtractor, final boolean checkForDuplicates) throws RuntimeException {
		final Map<TKey, TValue> result = new HashMap<TKey, TValue>();

		for (final TValue x : list) {
			if (x == null) {
				continue;
			}
			final TKey key = keyExtractor.method(x);

			if (key == null) {
				continue;
			}

			// put returns the earlier value for this key, so a non-null result means a duplicate;
			// without the check, the later element replaces the earlier one.
			final TValue oldValue = result.put(key, x);

			if (checkForDuplicates) {
				if (oldValue != null) {
					throw new RuntimeException("Duplicate key '" + key + "' for values\n" + oldValue + "\nand\n" + x
						+ "\nin VNC.toMap()");
				}
			}
		}

		return result;
	}

	public static <T> T getFirstOrNull(final Collection<T> clc) {
		if (clc == null) {
			return null;
		}

		final Iterator<T> iter = clc.iterator();

		if (!iter.hasNext()) {
			return null;
		}

		// A null first element also yields null, the same result as an empty or null collection.
		return iter.next();
	}

	public static <T> T getFirstOrNull(final T[] clc) {
		if (clc == null) {
			return null;
		}

		if (clc.length < 1) {
			return null;
		}

		return clc[0];
	}

	public static void trustAllSSLConnectionsForHttpsURLConnection() {
		final SSLTrustAllManager tm = new SSLTrustAllManager("default");
		try {
			final SSLContext sc = SSLContext.getInstance("SSL");
			// The manager is both the only trust manager and the hostname verifier installed
			// below.
			sc.init(null, new X509TrustManager[] { tm }, null);

			// Both defaults are process-wide and apply to each HttpsURLConnection created
			// afterwards; a failure here is only printed.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(tm);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void interruptibleJoin(final long millis) {
		try {
			// The current thread is still alive, so join waits the full millis unless the thread
			// is interrupted; the interrupt is caught and ignored.
			Thread.currentThread().join(millis);
		} catch (InterruptedException e) {}
	}

	public static RuntimeException toRuntimeException(final Throwable e) {
		if (null == e)
			return null;

		// The message begins with the class name of e, and e is kept as the cause.
		return new RuntimeException(e.getClass().getName() + " : " + e.getMessage(), e);
	}
}
