package biz.evvimex.common;

import biz.evvimex.common.exceptions.InvalidArgumentException;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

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

/**
 * Static helpers for argument checks, exception text, lenient parsing, collections, JSON access
 * and console input.
 */
public final class VNC {
	public static void Assert(final boolean ok, final String msg) {
		if (false == ok)
			throw new IllegalArgumentException(msg);
	}

	public static void AssertNotNull(final Object o, final String paramName) {
		if (o == null) {
			throw new IllegalArgumentException("'" + paramName + "' is null");
		}
	}

	/**
	 * Unlike AssertNotNull, this throws InvalidArgumentException, not IllegalArgumentException.
	 */
	public static void AssertNotNullOrEmpty(final String s, final String paramName) throws InvalidArgumentException {
		if (StrUtil.isEmpty(s)) {
			throw new InvalidArgumentException("'" + paramName + "' is null or empty");
		}
	}

	/**
	 * Recurses before printing, so the deepest cause comes first. Each cause level is indented by
	 * two more spaces than the exception that wraps it.
	 */
	public static void printError(final Throwable e, final String prefix) {
		if (e == null) {
			return;
		}

		final Throwable cause = e.getCause();
		if (cause != null) {
			printError(cause, prefix + "  ");
		}
		System.err.println(prefix + "    " + e.getMessage());
	}

	public static String toVerboseString(final Throwable throwable) {
		final StringBuilder fullExceptionText = new StringBuilder();
		for (final Throwable e : ExceptionUtils.getThrowableList(throwable)) {
			fullExceptionText.append(StringUtils.trimToEmpty(e.getMessage())).append('\n')
					.append(ExceptionUtils.getStackTrace(e)).append('\n')
					.append("-------------------------------------------------------\n");
		}
		return StringUtils.trimToEmpty(fullExceptionText.toString());
	}

	/**
	 * Lists messages from the outermost exception inward, e.g. "outer <==  inner". Blank messages
	 * still take a slot.
	 */
	public static String toShortString(final Throwable throwable) {
		final StringBuilder fullExceptionText = new StringBuilder();
		for (final Throwable e : ExceptionUtils.getThrowableList(throwable)) {
			if (fullExceptionText.length() > 0) {
				fullExceptionText.append(" <==  ");
			}
			fullExceptionText.append(StringUtils.trimToEmpty(e.getMessage()));
		}
		return fullExceptionText.toString();
	}

	public static UUID tryUUIDFromString(final String s) {
		if (StringUtils.isEmpty(s)) {
			return null;
		}
		try {
			return UUID.fromString(s);
		} catch (final NullPointerException e) {
			return null;
		} catch (final IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Tries to get an int from the <paramref name="stringOrNull"></paramref>.
	 * Returns null if it is null, empty or not a valid int.
	 */
	public static Integer tryParseInt(final String stringOrNull) {
		if (StringUtils.isEmpty(stringOrNull)) {
			return null;
		}
		try {
			return Integer.parseInt(stringOrNull);
		} catch (final NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Same rules as tryParseInt, but returns defaultValue instead of null.
	 */
	public static int tryParseIntOrDefault(final String stringOrNull, final int defaultValue) {
		if (StringUtils.isEmpty(stringOrNull)) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(stringOrNull);
		} catch (final NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Tries to get a long from the <paramref name="stringOrNull"></paramref>.
	 * Returns null if it is null, empty or not a valid long.
	 */
	public static Long tryParseLong(final String stringOrNull) {
		if (StringUtils.isEmpty(stringOrNull)) {
			return null;
		}
		try {
			return Long.parseLong(stringOrNull);
		} catch (final NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Tries to get a bool from the <paramref name="stringOrNull"></paramref>.
	 * Returns null if it is null or empty.
	 */
	public static Boolean tryParseBool(final String stringOrNull) {
		if (StringUtils.isEmpty(stringOrNull)) {
			return null;
		}
		try {
			return Boolean.parseBoolean(stringOrNull);
		} catch (final NumberFormatException e) {
			return null;
		}
	}

	public static String assertAndUnifyEMailAddress(final String emailAddress) throws InvalidArgumentException {
		/*
		 * If the email address has format <name>@<domain>, returns it with the
		 * domain lower-cased.
		 * 
		 * Throws InvalidArgumentException if not.
		 */

		if (StringUtils.isEmpty(emailAddress)) {
			throw new InvalidArgumentException("empty email address");
		}

		// Anything shorter than "a@b" cannot have a non-blank name and domain.
		if (emailAddress.length() < 3) {
			throw new InvalidArgumentException("malformed email address");
		}

		// Empty tokens are kept, so "a@@b" splits into three parts and "@b" into two with an empty
		// first part. Both are then rejected.
		final String[] parts = StringUtils.splitPreserveAllTokens(emailAddress, '@');

		if (parts.length != 2) {
			throw new InvalidArgumentException("malformed email address");
		}

		if (StringUtils.isBlank(parts[0]) || StringUtils.isBlank(parts[1])) {
			throw new InvalidArgumentException("malformed email address");
		}

		return parts[0] + '@' + parts[1].toLowerCase();

	}

	/**
	 * Strips dashes, whitespace and one leading '+', then requires digits only. "+49 170-123 4567"
	 * becomes "491701234567". An input of only "+" or "-" leaves an empty string, which is not
	 * numeric and is rejected.
	 */
	public static String assertAndNormalizePhoneNumber(String phoneNumber) throws InvalidArgumentException {

		VNC.AssertNotNullOrEmpty(phoneNumber, "phone number");

		phoneNumber = StringUtils.remove(phoneNumber, "-");
		phoneNumber = StringUtils.deleteWhitespace(phoneNumber);
		if (phoneNumber.startsWith("+")) {
			phoneNumber = phoneNumber.substring(1);
		}
		if (!StringUtils.isNumeric(phoneNumber)) {
			throw new InvalidArgumentException("Malformend phone number: '" + phoneNumber + "'");
		}

		return phoneNumber;
	}

	public static String normalizeHostNameForZimbra(final String hostName) {
		if (StringUtils.isEmpty(hostName)) {
			return hostName;
		}

		String result = hostName;

		// Removes a single trailing dot only: "host.local." becomes "host.local".
		if (result.endsWith(".")) {
			result = result.substring(0, result.length() - 1);
		}

		return result;
	}

	public static String beautifyXML(final String xml) {

		if (StringUtils.isEmpty(xml)) {
			return xml;
		}
		try {
			final TransformerFactory factory = TransformerFactory.newInstance();
			// keep external DTDs and stylesheets from being fetched
			try {
				// Factories that do not support these attributes throw IllegalArgumentException.
				// That is swallowed so formatting still proceeds.
				factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			} catch (final IllegalArgumentException e) {
			}
			final Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// This key only affects transformers that recognise it. Others may ignore it and
			// indent differently.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

			final StreamResult result = new StreamResult(new StringWriter());
			transformer.transform(new StreamSource(new StringReader(xml)), result);
			return result.getWriter().toString();
		} catch (final TransformerException e) {
			e.printStackTrace();
			return xml;
		}

	}

	public static final SimpleDateFormat ISO8601_SECONDS_NO_TZ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * The single X pattern letter writes the zone as "Z" for UTC, or as an hour offset such as
	 * "+02".
	 */
	public static final SimpleDateFormat ISO8601_SECONDS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");

	/**
	 * Returns null at end of input or on a read error.
	 */
	public static String getUserInput(final String message) {
		System.out.print(message + ":");

		final BufferedReader bufferRead = new BufferedReader(new InputStreamReader(System.in));
		try {
			return bufferRead.readLine();
		} catch (final IOException e) {
			return null;
		}
	}

	/**
	 * 
	 * @param values
	 *            List of values that will be partitioned into groups via
	 *            <paramref name="keySelector"></paramref>. Null values are skipped.
	 * @param keySelector
	 *            Returns the group key for a value; values for which it returns
	 *            null are skipped.
	 * @return A map - the key for each distinct group of values in
	 *         <paramref name="values"></paramref> for which <paramref name="keySelector"></paramref>
	 *         returned the same result for that value, and the
	 *         <paramref name="values"></paramref> that was determined to belong to
	 *         that group.
	 */
	public static <TKey, TValue> Map<TKey, List<TValue>> groupBy(final Collection<TValue> values,
			final Func1<TKey, TValue> keySelector) {

		final Map<TKey, List<TValue>> result = new HashMap<TKey, List<TValue>>();
		for (final TValue value : values) {
			if (value == null) {
				continue;
			}
			final TKey key = keySelector.method(value);
			if (key == null) {
				continue;
			}
			List<TValue> valuesForThisKey = result.get(key);
			if (valuesForThisKey == null) {
				// key is new - add new list to hold values
				result.put(key, valuesForThisKey = new ArrayList<TValue>());
			}
			valuesForThisKey.add(value);
		}

		return result;
	}

	/**
	 * 
	 * @param values
	 *            List of values to be mapped by the key returned from
	 *            <paramref name="keySelector"></paramref>. Null values are skipped.
	 * @param keySelector
	 *            Returns the key for a value; values for which it returns null
	 *            are skipped.
	 * @return A map from each key to the value it was determined for.
	 * @throws RuntimeException
	 *             If <paramref name="values"></paramref> contains multiple
	 *             entries for which <paramref name="keySelector"></paramref>
	 *             returns the same key.
	 */
	public static <TKey, TValue> Map<TKey, TValue> toMap(final Collection<TValue> values,
			final Func1<TKey, TValue> keySelector) throws RuntimeException {
		return toMap(values, keySelector, true);
	}

	/**
	 * 
	 * @param values
	 *            List of values to be mapped by the key returned from
	 *            <paramref name="keySelector"></paramref>. Null values are skipped.
	 * @param keySelector
	 *            Returns the key for a value; values for which it returns null
	 *            are skipped.
	 * @param throwOnDuplicateKey
	 *            If true, a <paramref name="RuntimeException"></paramref> will be
	 *            thrown if <paramref name="values"></paramref> happens to contain
	 *            multiple entries for which <paramref name="keySelector"></paramref>
	 *            returns the same key. If false, the map will contain the last
	 *            such entry in the iteration order of
	 *            <paramref name="values"></paramref>.
	 * @return A map from each key to the value it was determined for.
	 * @throws RuntimeException
	 *             If <paramref name="throwOnDuplicateKey"></paramref>==true and
	 *             <paramref name="values"></paramref> contains multiple entries for
	 *             which <paramref name="keySelector"></paramref> returns the same
	 *             key.
	 */
	public static <TKey, TValue> Map<TKey, TValue> toMap(final Collection<TValue> values,
			final Func1<TKey, TValue> keySelector, final boolean throwOnDuplicateKey) throws RuntimeException {

		final Map<TKey, TValue> result = new HashMap<TKey, TValue>();
		// Null values are skipped, so put returns non-null only when the key already existed. That
		// is what detects a duplicate.
		for (final TValue value : values) {
			if (value == null) {
				continue;
			}
			final TKey key = keySelector.method(value);
			if (key == null) {
				continue;
			}
			final TValue previousValue = result.put(key, value);
			if (throwOnDuplicateKey && previousValue != null) {
				throw new RuntimeException("Duplicate key '" + key + "' for values\n" + previousValue + "\nand\n"
						+ value + "\nin VNC.toMap()");
			}
		}

		return result;
	}

	/**
	 * Returns
	 * <ul>
	 * <li>null if <paramref name="collection"></paramref> is null or empty
	 * <li>any element of <paramref name="collection"></paramref> (possibly random)
	 * otherwise
	 * </ul>
	 */
	public static <T> T getFirstOrNull(final Collection<T> collection) {
		if (collection == null) {
			return null;
		}
		final Iterator<T> iterator = collection.iterator();
		if (!iterator.hasNext()) {
			return null;
		}
		return iterator.next();
	}

	/** @see #getFirstOrNull(Collection) */
	public static <T> T getFirstOrNull(final T[] array) {
		if (array == null) {
			return null;
		}
		if (array.length < 1) {
			return null;
		}
		return array[0];
	}

	public static void trustAllSSLConnectionsForHttpsURLConnection() {

		final SSLTrustAllManager sslManager = new SSLTrustAllManager("default");

		try {
			final SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, new X509TrustManager[] { sslManager }, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(sslManager);
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * calls {@link Thread#join(long)} on the current thread but suppresses any
	 * {@link InterruptedException}
	 */
	public static void interruptibleJoin(final long millis) {
		try {
			Thread.currentThread().join(millis);
		} catch (final InterruptedException e) {
		}
	}

	/**
	 * Returns null for null input. The message starts with the class name so it stays informative
	 * even when the cause's message is null.
	 */
	public static RuntimeException toRuntimeException(final Throwable e) {
		if (e == null) {
			return null;
		}
		return new RuntimeException(e.getClass().getName() + " : " + e.getMessage(), e);
	}

	public static <T> Iterable<T> WhereIterable(final Iterable<T> iterable, final Predicate<T> predicate) {
		return new WhereIterable<T>(iterable, predicate);
	}

	/**
	 * The return type comes first: Func1<Integer, String> maps a String to an Integer.
	 */
	public interface Func1<TReturn, TArg1> {
		public TReturn method(TArg1 arg);
	}

	public interface Func2<TReturn, TArg1, TArg2> {
		public TReturn method(TArg1 arg1, TArg2 arg2);
	}

	public interface Func3<TReturn, TArg1, TArg2, TArg3> {
		public TReturn method(TArg1 arg1, TArg2 arg2, TArg3 arg3);
	}

	public interface Func0<TReturn> {
		public TReturn method();
	}

	public static String getStringOrNull(final JsonObject json, final String key) {
		// A missing key gives null. A key holding JSON null gives JsonNull, whose getAs... methods
		// throw.
		final JsonElement je = json.get(key);
		if (je == null) {
			return null;
		}
		return je.getAsString();
	}

	public static Integer getIntegerOrNull(final JsonObject json, final String key) {
		final JsonElement je = json.get(key);
		if (je == null) {
			return null;
		}
		return je.getAsInt();
	}

	public static Long getLongOrNull(final JsonObject json, final String key) {
		final JsonElement je = json.get(key);
		if (je == null) {
			return null;
		}
		return je.getAsLong();
	}

	public static Boolean getBooleanOrNull(final JsonObject json, final String key) {
		final JsonElement je = json.get(key);
		if (je == null) {
			return null;
		}
		return je.getAsBoolean();
	}

	public static JsonArray getJsonArrayOrNull(final JsonObject json, final String key) {
		final JsonElement je = json.get(key);
		if (je == null) {
			return null;
		}
		return je.getAsJsonArray();
	}

	/**
	 * Gets the string or null if the object is not found. An empty string can
	 * be returned if the information is actually empty.
	 */
	public static String getOnlyStringOrNull(final JsonObject json, final String key) {
		final JsonElement e = json.get(key);
		if (e != null) {
			return e.getAsString();
		}
		return null;
	}

	/**
	 * null is returned if and ONLY if jArray is null
	 */
	public static List<String> getStringListFromJsonArray(final JsonArray jArray) {
		// An empty array gives an empty list. Elements that are objects or arrays throw on
		// getAsString.
		if (jArray == null) {
			return null;
		}
		final List<String> returnList = new ArrayList<String>();
		for (final JsonElement e : jArray) {
			returnList.add(e.getAsString());
		}
		return returnList;
	}

	/**
	 * Waits until a key is pressed and discards the pending keyboard input
	 */
	public static void waitUntilKeypressed() {
		// Console input is usually line-buffered, so this often returns only after Enter. The loop
		// drains whatever else is already buffered.
		try {
			System.in.read();
			while (System.in.available() > 0) {
				System.in.read();
			}
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	/***
	 * Returns decoded components of the given URI. '+' characters will be
	 * decoded to spaces.
	 */
	public static List<String> getDecodedPathComponents(final URI uri) {
		return getDecodedPathComponents(uri, "UTF-8");
	}

	/***
	 * Returns decoded components of the given URI. '+' characters will be
	 * decoded to spaces.
	 */
	public static List<String> getDecodedPathComponents(final URI uri, final String charSetName) {
		if (uri == null) {
			return Collections.emptyList();
		}
		return getDecodedPathComponents(uri.getRawPath(), charSetName);
	}

	/***
	 * Returns decoded components of the given String representing a URI. '+'
	 * characters will be decoded to spaces.
	 * 
	 * @throws RuntimeException
	 *             (UnsupportedEncodingException)
	 */
	public static List<String> getDecodedPathComponents(final String uri) {
		return getDecodedPathComponents(uri, "UTF-8");
	}

	/***
	 * Returns decoded components of the given String representing a URI. '+'
	 * characters will be decoded to spaces.
	 * 
	 * @throws RuntimeException
	 *             (UnsupportedEncodingException)
	 */
	public static List<String> getDecodedPathComponents(final String uri, final String charSetName) {
		if (StringUtils.isBlank(uri)) {
			return Collections.emptyList();
		}
		// Empty segments are dropped, so "/a//b/" gives ["a", "b"]. Decoding happens after
		// splitting, so "%2F" stays inside one component.
		final String[] splitted = StringUtils.split(uri, '/');
		final List<String> result = new ArrayList<>(splitted.length);
		try {
			for (final String s : splitted) {
				result.add(URLDecoder.decode(s, charSetName));
			}
		} catch (final UnsupportedEncodingException e) {
			throw VNC.toRuntimeException(e);
		}
		return result;
	}

	/**
	 * Compares membership only, so duplicates and order are ignored: [a, a, b] equals [b, a]. Two
	 * nulls are equal; null and non-null are not.
	 */
	public static <T> boolean setEquals(final Collection<T> collection1, final Collection<T> collection2) {
		final boolean firstIsNull = collection1 == null;
		if (firstIsNull != (collection2 == null))
			return false;
		if (firstIsNull)
			return true;
		// neither is null now
		if (collection1.containsAll(collection2) && collection2.containsAll(collection1))
			return true;
		return false;
	}

	/**
	 * Takes alternating keys and values: stringMap("a", "1", "b", "2") gives {a=1, b=2}. A
	 * repeated key keeps its last value.
	 */
	public static Map<String, String> stringMap(final String... values) {
		VNC.AssertNotNull(values, "values");
		if (values.length % 2 != 0) {
			throw new IllegalArgumentException("values array must contain an even number of elements to create a map");
		}
		final Map<String, String> result = new HashMap<String, String>();
		for (int i = 0; i < values.length; i += 2) {
			result.put(values[i], values[i + 1]);
		}
		return result;
	}

	public static <T> boolean isNullOrEmpty(final Collection<T> collection) {
		if (collection == null || collection.size() == 0)
			return true;
		return false;
	}

	/**
	 * @param collection
	 *            Any Collection.
	 * @param element
	 *            Any value for the collection's datatype.
	 * @return true if and only if collection is null or collection has no
	 *         elements, or if element is contained in collection.
	 */
	public static <T> boolean isNullOrEmptyOrContains(final Collection<T> collection, final T element) {
		if (collection == null || collection.size() == 0 || collection.contains(element))
			return true;
		return false;
	}

	@SafeVarargs
	public static <T> Set<T> readOnlySet(T... elements) {
		VNC.AssertNotNull(elements, "elements");
		Set<T> set = new HashSet<>();
		for (T e : elements)
			set.add(e);
		return Collections.unmodifiableSet(set);
	}

}
