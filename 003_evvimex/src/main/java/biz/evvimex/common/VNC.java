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
 * Static helpers used across the program. The class is final and has only static members.
 */
public final class VNC
{
    /**
     * The first pattern has a space separator and no zone. ISO8601_SECONDS adds milliseconds and
     * an ISO zone offset through X.
     */
    public static final SimpleDateFormat ISO8601_SECONDS_NO_TZ = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat ISO8601_SECONDS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");

    /**
     * Just a functor without parameters that returns one value.
     */
    public static interface Func0<TReturn>
    {
        TReturn method();
    }

    /**
     * Just a functor that takes one parameter and returns one value.
     */
    public static interface Func1<TReturn, TArg1>
    {
        TReturn method(TArg1 arg1);
    }

    /**
     * Just a functor that takes two parameters and returns one value.
     */
    public static interface Func2<TReturn, TArg1, TArg2>
    {
        TReturn method(TArg1 arg1, TArg2 arg2);
    }
    /**
     * Just a functor that takes three parameters and returns one value.
     */
    public static interface Func3<TReturn, TArg1, TArg2, TArg3>
    {
        TReturn method(TArg1 arg1, TArg2 arg2, TArg3 arg3);
    }

    /**
     * Checks if the given object is null. If it is null,
     * throws an IllegalArgumentException. The second parameter
     * is used in the exception to define the parameter name.
     *
     * Example:
     * <code>AssertNotNull(username, "username");</code>
     * @param value The value to be checked.
     * @param name The name of the value (for the exception description);
     */
    public static void AssertNotNull(Object value, String name)
    {
        // This throws the unchecked IllegalArgumentException, whereas AssertNotNullOrEmpty throws
        // the checked InvalidArgumentException.
        if(value == null)
            throw new IllegalArgumentException("'" + name + "' is null");
    }

    /**
     * Throws whenever StrUtil.isEmpty reports the string empty. The exception is checked, so
     * callers must declare it or catch it.
     */
    public static void AssertNotNullOrEmpty(String msg, String name) throws InvalidArgumentException{
        if (StrUtil.isEmpty(msg))
            throw new InvalidArgumentException("'" + name + "' is null or empty");
    }

    /**
     * The cause is printed first, so the innermost exception appears at the top and outer ones
     * follow. Each nesting level adds two spaces of indent. A null argument prints nothing.
     */
    public static void printError(Throwable ex, String indent)
    {
        if(ex == null)
            return;

        Throwable cause = ex.getCause();
        if(cause != null)
        {
            printError(cause, indent + "  ");
        }

        System.err.println(indent + "    " + ex.getMessage());
    }

    /**
     * Writes one block per throwable in the cause chain, outermost first: the message, the stack
     * trace, then a separator line. The whole result is trimmed.
     */
    public static String toVerboseString(Throwable ex)
    {
        StringBuilder sb = new StringBuilder();
        for(final Throwable throwable : ExceptionUtils.getThrowableList(ex))
        {
            sb.append(StringUtils.trimToEmpty(throwable.getMessage())).append('\n');
            sb.append(ExceptionUtils.getStackTrace(throwable)).append('\n');
            sb.append("-------------------------------------------------------\n");
        }

        return StringUtils.trimToEmpty(sb.toString());
    }

    /**
     * A wrapper with message "a" and cause "b" gives "a <==  b". Null messages count as empty. If
     * the first message is empty, the length is still 0, so no separator goes before the next
     * message.
     */
    public static String toShortString(Throwable ex)
    {
        StringBuilder sb = new StringBuilder();
        for(final Throwable throwable : ExceptionUtils.getThrowableList(ex))
        {
            if(sb.length() > 0)
            {
                sb.append(" <==  ");
            }
            sb.append(StringUtils.trimToEmpty(throwable.getMessage()));
        }

        return sb.toString();
    }

    /**
     * Parses a UUID in its string form, returning null if the given uuidString
     * is not in a valid UUID form. In contrast to UUID.fromString(), this method will
     * never throw an exception.
     * @param uuidString
     * @return A valid UUID instance or null.
     */
    public static UUID tryUUIDFromString(String uuidString)
    {
        // Null and empty input return null without being parsed.
        if(StringUtils.isEmpty(uuidString))
            return null;

        try
        {
            return UUID.fromString(uuidString);
        }
        catch (NullPointerException e)
        {
            return null;
        }
        catch(IllegalArgumentException e2)
        {
            return null;
        }
    }

    /**
     * Returns null for null, empty, non-numeric or out-of-range text, for example "2147483648".
     */
    public static Integer tryParseInt(String intStr)
    {
        if (StringUtils.isEmpty(intStr))
            return null;

        try
        {
            return Integer.parseInt(intStr);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * Same rules as tryParseInt, but defValue replaces null.
     */
    public static int tryParseIntOrDefault(String intStr, int defValue)
    {
        if (StringUtils.isEmpty(intStr))
            return defValue;

        try
        {
            return Integer.parseInt(intStr);
        }
        catch (NumberFormatException e)
        {
            return defValue;
        }
    }

    /**
     * Returns null for null, empty, non-numeric text, or text beyond the long range.
     */
    public static Long tryParseLong(String longString)
    {
        if (StringUtils.isEmpty(longString))
            return null;

        try
        {
            return Long.parseLong(longString);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    public static Boolean tryParseBool(String boolString)
    {
        if (StringUtils.isEmpty(boolString))
            return null;

        try
        {
            // parseBoolean gives true only for "true" in any letter case. Any other non-empty text
            // gives false, not null.
            return Boolean.parseBoolean(boolString);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * Checks an email address and normalizes the domain name to lower case.
     * @param emailAddress
     * @return If the emailaddress is a valid address, a normalized address is returned.
     * @throws InvalidArgumentException
     */
    public static String assertAndUnifyEMailAddress(String emailAddress) throws InvalidArgumentException
    {
        // The length check sets "a@b" as the shortest accepted form.
        if(StringUtils.isEmpty(emailAddress))
        {
            throw new InvalidArgumentException("empty email address");
        }
        else if(emailAddress.length() < 3)
        {
            throw new InvalidArgumentException("malformed email address");
        }
        else
        {
            // Empty tokens are kept, so "a@@b" splits into three parts and is rejected. "@b"
            // yields a blank part and fails too.
            String [] parts = StringUtils.splitPreserveAllTokens(emailAddress, '@');
            if(parts.length != 2)
            {
                throw new InvalidArgumentException("malformed email address");
            }
            else if(StringUtils.isBlank(parts[0]) || StringUtils.isBlank(parts[1]))
            {
                throw new InvalidArgumentException("malformed email address");
            }
            else
            {
                return parts[0] + '@' + parts[1].toLowerCase();
            }
        }
    }

    public static String assertAndNormalizePhoneNumber(String phoneNumberString) throws InvalidArgumentException
    {
        AssertNotNullOrEmpty(phoneNumberString, "phone number");

        // Dashes and whitespace are dropped, then one leading plus, so "+49 170-12" becomes
        // "4917012". isNumeric is false for empty text, so input made only of "+" and dashes is
        // rejected.
        phoneNumberString = StringUtils.remove(phoneNumberString, "-");
        phoneNumberString = StringUtils.deleteWhitespace(phoneNumberString);
        if(phoneNumberString.startsWith("+"))
        {
            phoneNumberString = phoneNumberString.substring(1);
        }

        if(!StringUtils.isNumeric(phoneNumberString))
        {
            throw new InvalidArgumentException("Malformend phone number: '" + phoneNumberString + "'");
        }

        return phoneNumberString;
    }

    /**
     * Strips a single trailing dot: "host." becomes "host", and "host.." becomes "host.". Null and
     * empty input are returned unchanged.
     */
    public static String normalizeHostNameForZimbra(String hostname)
    {
        if(StringUtils.isEmpty(hostname))
            return hostname;

        if(hostname.endsWith("."))
        {
            hostname = hostname.substring(0, hostname.length() - 1);
        }

        return hostname;
    }

    public static String beautifyXML(String xml)
    {
        if(StringUtils.isEmpty(xml))
            return xml;

        try
        {

            TransformerFactory factory = javax.xml.transform.TransformerFactory.newInstance();
            // Implementations that don't know these attributes throw IllegalArgumentException, and
            // formatting then goes on without them.
            try
            {
                // keep external DTDs and stylesheets from being loaded
                factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            }
            catch(IllegalArgumentException ignored)
            {
            }
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Sets the indent width to 4 through the Apache indent-amount output property. A
            // transformer that doesn't recognise it keeps its own width.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            StreamResult result = new StreamResult(new StringWriter());
            StreamSource source = new StreamSource(new StringReader(xml));
            transformer.transform(source, result);
            String xmlString = result.getWriter().toString();
            return xmlString;
        }
        catch(TransformerException ex)
        {
            // When the transform fails, the stack trace is printed and the unformatted input is
            // returned.
            ex.printStackTrace();
        }
        return xml;
    }

    public static String getUserInput(String message)
    {
        System.out.print(message + ":");
        // Opens a new reader on System.in on each call. Returns null at end of input or on an
        // IOException.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try
        {
            return in.readLine();
        }
        catch(IOException e)
        {
            return null;
        }
    }

    /**
     * Groups values from a source collection using a generic key.
     * @param source The source collection
     * @param keyExtractor Is called to extract the key for each value of the source collection.
     * @return A map that contains keyed lists of values.
     */
    public static <TKey, TValue> Map<TKey, List<TValue>> groupBy(final Collection<TValue> source, final Func1<TKey, TValue> keyExtractor)
    {
        // Null values and values whose key is null are skipped. Each list keeps source order. A
        // null source throws at the loop.
        Map<TKey, List<TValue>> result = new HashMap<>();

        for(final TValue value : source)
        {
            if(value != null)
            {
                TKey key = keyExtractor.method(value);
                if(key != null)
                {
                    List<TValue> groupedItems = result.get(key);
                    if(groupedItems == null)
                    {
                        groupedItems = new ArrayList<>();
                        result.put(key, groupedItems);
                    }

                    groupedItems.add(value);
                }
            }
        }

        return result;
    }

    /**
     * Converts a collection to a map using the given keyExtractor to extract the key of the mapped value.
     * @param source The original collection
     * @param keyExtractor Is called to extract the key for each value of the source collection.
     * @return A map that uses keyExtractor as the key.
     * @throws RuntimeException Throws a RuntimeException if the keyExtractor function returns identical keys for different values.
     */
    public static <TKey, TValue> Map<TKey, TValue> toMap(final Collection<TValue> source, final Func1<TKey, TValue> keyExtractor) throws RuntimeException
    {
        return toMap(source, keyExtractor, true);
    }

    /**
     * Converts a collection to a map using the given keyExtractor to extract the key of the mapped value.
     * @param source The original collection
     * @param keyExtractor Is called to extract the key for each value of the source collection.
     * @param checkForDuplicates Throws an exception on duplicate keys
     * @return A map that uses keyExtractor as the key.
     * @throws RuntimeException Throws a RuntimeException if the keyExtractor function returns identical keys for different values.
     */
    public static <TKey, TValue> Map<TKey, TValue> toMap(final Collection<TValue> source, final Func1<TKey, TValue> keyExtractor, boolean checkForDuplicates) throws RuntimeException
    {
        // Null values and null keys are skipped. Without the duplicate check, the last value for a
        // key wins. With it, the map already holds the new value when the exception is thrown.
        Map<TKey, TValue> result = new HashMap<>();

        for(final TValue value : source)
        {
            if(value != null)
            {
                TKey key = keyExtractor.method(value);
                if(key != null)
                {
                    TValue oldValue = result.put(key, value);
                    if(checkForDuplicates && oldValue != null)
                    {
                        throw new RuntimeException("Duplicate key '" + key + "' for values\n" +
                                oldValue + "\n" +
                                "and\n" +
                                value + "\n" +
                                "in VNC.toMap()");
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns null for a null or empty collection. "First" follows the collection's own iteration
     * order.
     */
    public static <T> T getFirstOrNull(Collection<T> collection)
    {
        if(collection == null)
            return null;

        Iterator<T> iterator = collection.iterator();
        if(!iterator.hasNext())
            return null;

        return iterator.next();
    }

    /**
     * Returns null for a null or empty array. A null first element also comes back as null.
     */
    public static <T> T getFirstOrNull(T [] array)
    {
        if(array == null)
            return null;
        if(array.length < 1)
            return null;

        return array[0];
    }

    public static void trustAllSSLConnectionsForHttpsURLConnection()
    {
        SSLContext sslContext;
        try
        {
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, null);

            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Performs a join on the current thread.
     * Differs from Thread.currentThread().join(time) in that
     * it does not throw an InterruptedException.
     * @param millis
     */
    public static void interruptibleJoin(long millis)
    {
        // The current thread joins itself, so this waits the full millis, or forever when millis
        // is 0. An interrupt ends the wait early and is swallowed, and the interrupt flag is left
        // cleared.
        try
        {
            Thread.currentThread().join(millis);
        } catch (InterruptedException e) {}
    }

    /**
     * Null gives null. The message starts with the original class name, and the original is kept
     * as the cause.
     */
    public static RuntimeException toRuntimeException(Throwable e)
    {
        if(e == null)
            return null;

        return new RuntimeException(e.getClass().getName() + " : " + e.getMessage(), e);
    }
}
