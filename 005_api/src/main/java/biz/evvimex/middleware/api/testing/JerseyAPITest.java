/*
 * Points JerseyTest at an already running external API instead of an in-process server, and gives
 * subclasses small helpers for POST, GET, PUT and DELETE. getTestContainerFactory resolves host,
 * port and context root from system properties. Every helper builds the URL as contextRoot + path,
 * may add a dontSendSMS query parameter and the X-VNC-Auth session header, serializes request
 * objects to JSON with Gson, and hands the Response to createResult. That method returns nothing,
 * the raw Response, or the body's "result" object parsed into the requested type.
 */
package biz.evvimex.middleware.api.testing;

import biz.evvimex.common.StrUtil;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.ApiResponseMessage;
import biz.evvimex.middleware.model.BaseRequest;
import biz.evvimex.middleware.model.SessionedRequest;

import com.google.gson.Gson;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.test.JerseyTest;
import org.glassfish.jersey.test.external.ExternalTestContainerFactory;
import org.glassfish.jersey.test.spi.TestContainerException;
import org.glassfish.jersey.test.spi.TestContainerFactory;

public abstract class JerseyAPITest extends JerseyTest {

    private static final String LOGTAG = JerseyAPITest.class.getSimpleName();

    protected static final String TEST_MOBILE_NR = "123456789";

    /**
     * Initialize Jersey test environment. The HOST can be set by JVM property (-Dvnc.api.host=https://example.com).
     * The PORT can be set by JVM property (-Dvnc.api.port=8443).
     * Default value for HOST is 'localhost'. Default value for PORT is '8080'.
     *
     * @return Newly created Test Container Factory
     * @throws TestContainerException if Container cannot be created.
     */
    @Override
    protected TestContainerFactory getTestContainerFactory() throws TestContainerException {
        // Defaults used when the matching property is unset.
        final String defaultHost = "localhost";
        final String defaultPort = "8080";
        // The default has no leading slash, while an override gets one prefixed, e.g.
        // -Dvnc.api.contextroot=api yields "/api"; paths are then built as contextRoot + path.
        contextRoot = "VNCMiddleware";

        // All three values are read from JVM system properties at the moment the test container
        // factory is requested.
        final String userHost = System.getProperty("vnc.api.host");
        final String userPort = System.getProperty("vnc.api.port");
        final String userContextRoot = System.getProperty("vnc.api.contextroot");

        final String host = StrUtil.isEmpty(userHost) ? defaultHost : userHost;
        final String port = StrUtil.isEmpty(userPort) ? defaultPort : userPort;
        if (!StrUtil.isEmpty(userContextRoot)) {
            contextRoot = "/" + userContextRoot;
        }

        // Injects the testHost and testPoint values
        // will be read when the getBaseUri() method of the AbstractTest Class is called.
        System.setProperty("jersey.test.host", host);
        // Set as JVM-wide system properties, so they also apply to any other test running in the
        // same JVM.
        System.setProperty("jersey.config.test.container.port", port);

        // Creates a new instance of the factory.
        return new ExternalTestContainerFactory();
    }

    /**
     * ExternalTestContainerFactory deploys nothing locally, so this empty ResourceConfig only
     * satisfies JerseyTest; the tests talk to the already running API.
     */
    @Override
    protected Application configure() {
        // if no config is used use this
        return new ResourceConfig();
    }

    /**
     * context root for API.
     * Can be set by JVM property (-Dvnc.api.contextroot=VNCMiddleware).
     * Default value is 'VNCMiddleware'.
     */
    protected String contextRoot;

    // API HELPER METHODS

    protected <T> T doPost(String path, Class<T> resultType) {
        // Shortest form: no body, no SMS flag.
        return doPost(path, resultType, false);
    }

    protected <T> T doPost(String path, Class<T> resultType, boolean dontSendSms) {
        // A null request object means the POST has no entity and no session header.
        return doPost(path, null, resultType, dontSendSms);
    }

    protected void doPost(String path, BaseRequest requestObj) {
        // A null result type makes createResult return null without reading the response.
        doPost(path, requestObj, null, false);
    }

    protected void doPost(String path, BaseRequest requestObj, boolean dontSendSms) {
        doPost(path, requestObj, null, dontSendSms);
    }

    protected <T> T doPost(String path, BaseRequest requestObj, Class<T> resultType) {
        return doPost(path, requestObj, resultType, false);
    }

    protected <T> T doPost(String path, BaseRequest requestObj, Class<T> resultType, boolean dontSendSms) {
        // Logs the request's toString, not its JSON form.
        Log.debug(LOGTAG, "called doPost('" + path + "', " + requestObj + ", " + resultType + ", " + dontSendSms);
        Response response = null;
        Invocation.Builder builder;
        // The dontSendSMS query parameter is added only when the flag is true; false sends no
        // parameter at all.
        if (dontSendSms) {
            builder = target(contextRoot + path).queryParam("dontSendSMS", dontSendSms).request();
        } else
            builder = target(contextRoot + path).request();

        if (requestObj != null) {
            // Gson writes the object's fields as JSON, which is then sent as a string entity with
            // the application/json media type.
            String requestObjJsonString = new Gson().toJson(requestObj);
            Log.debug(LOGTAG, "  request as json: " + requestObjJsonString);

            Entity<String> e = Entity.entity(requestObjJsonString, MediaType.APPLICATION_JSON);
            // No explicit id here, so the X-VNC-Auth header comes from the request object when it
            // is a SessionedRequest.
            builder = addSessionId(builder, null, requestObj);
            response = builder.post(e);
        } else {
            // No body and no session header in this branch.
            response = builder.post(null);
        }



        return createResult(response, resultType);
    }

    /**
     * Each map entry becomes one query parameter; a null map sends none.
     */
    protected <T> T doGet(String path, String sessionId, Map<String, ?> queryParams, Class<T> resultType) {
        Log.debug(LOGTAG, "GET " + path);
        WebTarget target = target(contextRoot + path);

        if (queryParams != null) {
            for(String key : queryParams.keySet()) {
                // WebTarget is immutable and queryParam returns a new target, so the result must
                // be reassigned or the parameter is lost.
                target = target.queryParam(key, queryParams.get(key));
            }
        }

        Invocation.Builder builder = target.request();

        // A null sessionId leaves the request without the X-VNC-Auth header.
        builder = addSessionId(builder, sessionId, null);
        Response response = builder.get();
        return createResult(response, resultType);
    }

    /**
     * Takes the session id from the request object; with no object, a PUT without a body is sent.
     */
    protected <T> T doPut(String path, SessionedRequest requestObj, Class<T> resultType, boolean dontSendSms) {
        Log.debug(LOGTAG, "PUT " + path);
        Response response = null;
        Invocation.Builder builder;
        if (dontSendSms) {
            builder = target(contextRoot + path).queryParam("dontSendSMS", dontSendSms).request();
        } else
            builder = target(contextRoot + path).request();

        if (requestObj != null) {
            String requestObjJsonString = new Gson().toJson(requestObj);
            Entity<String> e = Entity.entity(requestObjJsonString, MediaType.APPLICATION_JSON);
            builder = addSessionId(builder, null, requestObj);
            response = builder.put(e);
        } else {
            // Jersey's client rejects a PUT without an entity unless HTTP compliance validation is
            // suppressed.
            response = builder.property(ClientProperties.SUPPRESS_HTTP_COMPLIANCE_VALIDATION, true).put(null);
        }

        return createResult(response, resultType);
    }

    /**
     * Variant for bodies that are not requests, e.g. a MailServerConfigView. The session id is
     * passed explicitly, and a JSON body is sent in every case, with Gson writing null as the
     * literal null.
     */
    protected <T> T doPut(String path, String sessionId, Object requestObj, Class<T> resultType, boolean dontSendSms) {
        Log.debug(LOGTAG, "PUT " + path);
        Response response = null;
        Invocation.Builder builder;
        if (dontSendSms)
            builder = target(contextRoot + path).queryParam("dontSendSMS", dontSendSms).request();
        else
            builder = target(contextRoot + path).request();

        String requestObjJsonString = new Gson().toJson(requestObj);
        Entity<String> e = Entity.entity(requestObjJsonString, MediaType.APPLICATION_JSON);
        builder = addSessionId(builder, sessionId, null);
        response = builder.put(e);

        return createResult(response, resultType);
    }

    /**
     * Sends the string as a raw octet-stream body and discards the response, so nothing is parsed
     * or returned.
     */
    protected void doPutStringAsOctetStream(String path, String sessionId, String data) {
        Log.debug(LOGTAG, "PUT " + path);
        Invocation.Builder builder;
        builder = target(contextRoot + path).request();
        builder = addSessionId(builder, sessionId, null);
        if (data != null) {
            Entity<String> e = Entity.entity(data, MediaType.APPLICATION_OCTET_STREAM);
            builder.put(e);
        } else {
            builder.property(ClientProperties.SUPPRESS_HTTP_COMPLIANCE_VALIDATION, true).put(null);
        }
    }

    protected <T> T doDelete(String path, String sessionId, Class<T> resultType) {
        // No body and no SMS flag.
        return doDelete(path, sessionId, null, resultType, false);
    }

    protected <T> T doDelete(String path, String sessionId, BaseRequest requestObj, Class<T> resultType, boolean dontSendSms) {
        Log.debug(LOGTAG, "DELETE " + path + ", sessionId=" + sessionId + ", resultType=" + resultType + ", dontSendSMS=" + dontSendSms);
        Response response = null;
        Invocation.Builder builder;
        if (dontSendSms)
            builder = target(contextRoot + path).queryParam("dontSendSMS", dontSendSms).request();
        else
            builder = target(contextRoot + path).request();

        // The header is set before the body branch, so both kinds of DELETE carry it.
        builder = addSessionId(builder, sessionId, null);

        if (requestObj != null) {
            // suppress Jesrey's strict compliance validation...
            builder = builder.property(ClientProperties.SUPPRESS_HTTP_COMPLIANCE_VALIDATION, true);

            String requestObjJsonString = new Gson().toJson(requestObj);
            Entity<String> e = Entity.entity(requestObjJsonString, MediaType.APPLICATION_JSON);

            // delete() takes no entity, so the generic method call sends DELETE together with the
            // JSON body.
            response = builder.method("DELETE", e);
        } else {
            response = builder.delete();
        }

        return createResult(response, resultType);
    }

    /**
     * Greedy pattern that captures the object after the last "result": key, running up to the
     * brace just before a closing brace. For {"success":true,"result":{"id":1}}, group 1 is
     * {"id":1}. The dot does not match line breaks, so the JSON must be on one line.
     */
    private Pattern RESULT_PATTERN = Pattern.compile("\\{.*\"result\":(\\{.*\\})\\}");

    protected <T> T getResultObject(String responseOjsonString, Class<T> resultType) {
        Log.debug(LOGTAG, "called: getResultObject('" + responseOjsonString + "', " + resultType + ")");
        // An ApiResponseMessage is parsed from the whole body rather than from its result member.
        if (resultType == ApiResponseMessage.class) {
            return new Gson().fromJson(responseOjsonString, resultType);
        } else {
            // extract result object from response string
            Matcher matcher = RESULT_PATTERN.matcher(responseOjsonString);
            // When nothing matches, group(1) throws IllegalStateException, so any other result
            // type needs a body containing a result object.
            matcher.find();
            return new Gson().fromJson(matcher.group(1), resultType);
        }
    }

    /**
     * An explicit id wins; otherwise the SessionId of a SessionedRequest is used; with neither,
     * the builder comes back unchanged.
     */
    private Invocation.Builder addSessionId(Invocation.Builder builder, String explicitSessionId, BaseRequest requestObj) {
        String sessionId = null;
        if (explicitSessionId != null) {
            sessionId = explicitSessionId;
        } else if (requestObj instanceof SessionedRequest) {
            sessionId = ((SessionedRequest) requestObj).SessionId;
        }

        if (sessionId == null)
            return builder;

        return builder.header("X-VNC-Auth", sessionId);
    }

    /**
     * A null type yields null without reading the body. Response.class returns the raw, unread
     * response so callers can check the status, as the DELETE steps in EAWTests do. Any other type
     * reads the body once as a string and parses its result member.
     */
    private <T> T createResult(Response response, Class<T> resultType) {
        // return Response object instead of T...
        if (resultType == null) {
            return null;
        } else if (resultType == Response.class) {
            return (T) response;
        } else {
            String responseJsonString;
            responseJsonString = response.readEntity(String.class);
            return getResultObject(responseJsonString, resultType);
        }
    }
}
