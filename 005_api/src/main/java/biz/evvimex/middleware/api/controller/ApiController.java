package biz.evvimex.middleware.api.controller;

import biz.evvimex.common.StrUtil;
import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.common.WebServiceSession;
import biz.evvimex.middleware.core.common.WebServiceSessionManager;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.ActivationCode;
import biz.evvimex.middleware.core.model.ApiResponseMessage;
import biz.evvimex.middleware.core.model.EMailAddress;
import biz.evvimex.middleware.core.model.OrgUnit;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.model.SessionedRequest;
import biz.evvimex.middleware.model.exceptions.SessionException;
import biz.evvimex.middleware.model.exceptions.WebServiceException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.ws.http.HTTPException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This is the base class for all REST controllers
 * It centralizes common code and constants as well as session management stuff.
 **/
public abstract class ApiController extends BaseController
{
    /**
     * Static initialization
     **/
    static
    {
        // Runs once, when this class is first loaded.
        VNC.trustAllSSLConnectionsForHttpsURLConnection();
    }

    /**
     * Keys for values attached to a request or response, not HTTP header names.
     */
    public static final class RequestResponsePropertyNames
    {
        public static final String ProcessingStartTime = "biz.evvimex.middleware.httpRequestDebug.startTime";
    }

    public static final String VNCAuthHeaderName = "X-VNC-Auth";

    // one session pool with WAMP/ServiceOperations: a session opened there is valid in X-VNC-Auth
    public static final WebServiceSessionManager Sessions = DirectoryData.Sessions;

    /**
     * Every controller instance shares this one repository object, so the transaction and
     * thread-context calls below act on shared state.
     */
    public static final DirectoryData data = DirectoryData.SingletonInstance;

    /* target system names (Config.type values), as in MigrationHelper */
    protected static final String OPENDJ = SiteConfig.ProvisioningGroupsInfo.getOpenDJName();
    /**
     * These names, like OPENDJ above, are read once at class initialization. Configuration changes
     * made after loading are not picked up.
     */
    protected static final String OPENIDM = SiteConfig.ProvisioningGroupsInfo.getOpenIDMName();
    protected static final String VNCMAIL = SiteConfig.ProvisioningGroupsInfo.getVncMailGroupName();

    /**
     * Starts a new datastore transaction.
     **/
    protected void startTransaction()
    {
        data.getDataStore().startTransaction();
    }

    /**
     * This is the opposite of the above.
     * it will only be needed to be called if a database action has already happened.
     * this will rollback all DB actions done so far and release the resources associated.
     **/
    public static void rollbackTransaction()
    {
        data.getDataStore().rollback();
    }

    /**
     * Stores all changes to the Datastore made in the current request.
     * This will be needed if you change anything in the DB.
     * This data is flushed as a in a single transaction if you call this method.
     **/
    protected void commitTransaction()
    {
        data.getDataStore().commit();
    }

    /**
     * Returns the existing session of the given account, if any.
     **/
    public synchronized WebServiceSession findExistingSession(UserAccount account)
    {
        return Sessions.getByAccount(account);
    }

    /**
     * This starts a new Session and returns it.
     * If there is already a session for this account, it will be terminated.
     **/
    public synchronized WebServiceSession newSession(UserAccount Account)
    {
        return newSession(Account, WebServiceSession.SessionType.Full);
    }

    /**
     * This starts a new Session of the given type and returns it.
     * If there is already a session for this account, it will be terminated.
     **/
    public synchronized WebServiceSession newSession(UserAccount account, WebServiceSession.SessionType newSessionType)
    {
        // remove old session
        Sessions.terminateAllSessionsForUser(account);
        // crate new one
        final WebServiceSession session = Sessions.newSession(account, newSessionType, null);
        // The termination above runs before creation, so the new session is the only one for this
        // account. The calling thread is then bound to the new session.
        data.setThreadContext(session);
        return session;
    }

    /**
     * This starts a <b>onboarding</b> session and returns it.
     **/
    public synchronized WebServiceSession newOnboardingSession(
            UserAccount account, ActivationCode code, OrgUnit newUnit, EMailAddress address)
    {
        // Unlike newSession, this does not terminate the account's existing sessions.
        final WebServiceSession session = Sessions.newOnboardingSession(account, code, newUnit, address, data);
        data.setThreadContext(session);
        return session;
    }

    /**
     * This is just a convenience shortcut to
     * getSessionFromRequestOrFail(
     *         request.SessionId,
     *         AllRequiredSessionTypes)
     * used when no session id is given directly.
     **/
    protected WebServiceSession getSessionFromRequestOrFail(
            SessionedRequest request, String sessionId,
            WebServiceSession.SessionType requiredType, WebServiceSession.SessionType... moreTypes)
    {
        // An explicit session id takes priority. The request's id is used only when the explicit
        // one is empty, and a null request is allowed.
        if (StringUtils.isEmpty(sessionId) && request != null)
            sessionId = request.SessionId;
        return getSessionFromRequestOrFail(sessionId, requiredType, moreTypes);
    }

    /**
     * This does pretty much exactly what is says
     * <ul>it looks for session with the given id.</ul>
     * <ul>if none was found, it throws.</ul>
     * <ul>if one was found, but it's the wrong type, it throws.</ul>
     * <ul>if one was found, but the corresponding user has vanished, it throws.</ul>
     * If all was OK, it returns the Session.<br/>
     * The returned session will have a fresh account object from the database
     **/
    protected synchronized WebServiceSession getSessionFromRequestOrFail(
            String sessionId,
            WebServiceSession.SessionType requiredType, WebServiceSession.SessionType... moreTypes)
    {
        /* ----- Basic sanity tests ----- */

        // do we have a session id?
        if (StrUtil.isEmpty(sessionId))
            throw new SessionException("Empty session id in request.");

        // can we actually find a session with this session id?
        final WebServiceSession session = Sessions.getByVNCId(sessionId);
        if (null == session)
            throw new SessionException("No such session.");


        // Passes if the type equals requiredType or is listed in moreTypes. With no extra types
        // given, only requiredType is accepted.
        final WebServiceSession.SessionType sessionType = session.getType();
        // is it the correct type of session? (or a superset)
        if (
                sessionType != requiredType &&  // we don't have/need a super set and the type is wrong
                        !ArrayUtils.contains(moreTypes, sessionType)) // we have a super set, but the type is still wrong
        {
            // test if this was an account recovery session to give a clue.
            if (sessionType == WebServiceSession.SessionType.AccountRecovery)
            info(session.getAccount() + " needs to change password before other service functions are enabled again!");

            // A session of the wrong type is kept as it is. It is not terminated here.
            throw new SessionException("Access denied by session type. (session type is " + sessionType + ").");
        }

        // account still there?
        if (session.getAccount().Id > 0)
        {
            // Only accounts with a positive Id are re-read. For any other Id, the session keeps
            // the account object it already holds and the vanished check is skipped.
            final UserAccount account = data.UserAccounts().getById(session.getAccount().Id);
            if (null == account)
                throw new SessionException("Account vanished.");
            // re-read account from DB to replace existing instance
            session.setAccount(account);
        }

        // Bound after the account refresh, so the thread context sees the re-read account. Every
        // earlier failure throws before the thread is bound.
        data.setThreadContext(session);

        // renew session
        session.touch();

        return session;
    }

    /**
     * Checks the auth_token of a provisioning (IDM connector) request.
     * Token format: Base64( username + ":" + password + ":" + issue time in epoch milliseconds ),
     * username/password = middleware.admin.username/.password;
     * the token is valid for provisioning.authtoken.duration minutes after its issue time
     * (no time limit if that setting is absent).
     **/
    protected boolean isValidCredential(String authToken)
    {
        // Both credentials must be configured. If either is empty, every token is rejected.
        final String userName = SiteConfig.MiddlewareAdmin.getMiddlewareUsername();
        final String password = SiteConfig.MiddlewareAdmin.getMiddlewarePassword();
        if (StrUtil.isEmpty(authToken) || StrUtil.isEmpty(userName) || StrUtil.isEmpty(password))
            return false;
        try
        {
            final String token = new String(Base64.getDecoder().decode(authToken.trim()), StandardCharsets.UTF_8);
            // The last ':' separates the time, so a password that itself contains ':' still
            // compares correctly.
            final int timeSep = token.lastIndexOf(':');
            if (timeSep < 0 || !token.substring(0, timeSep).equals(userName + ":" + password))
                return false;
            // Example: with a duration of 5 minutes, a token issued at 1000 ms is accepted until
            // the clock reads 301000 ms.
            final long issuedAt = Long.parseLong(token.substring(timeSep + 1));
            // When the setting is null, any age is accepted, but the time part must still parse as
            // a long.
            final Integer durationMinutes = SiteConfig.ProvisioningGroupsInfo.getProvisioningAuthTokenTime();
            // The long literal makes the multiplication run in long arithmetic, so a large minute
            // count cannot overflow int.
            return null == durationMinutes
                    || System.currentTimeMillis() - issuedAt <= durationMinutes * 60000L;
        }
        catch (IllegalArgumentException ex)
        {
            // This also catches a bad time part, because NumberFormatException extends
            // IllegalArgumentException. The Base64 decoder throws IllegalArgumentException for bad
            // input too.
            warn("isValidCredential() : malformed auth token: " + ex.getMessage());
            return false;
        }
    }

    protected WebServiceSession terminateSession(UUID uuid)
    {
        // The thread context is cleared even when no session matches the id.
        data.clearThreadContext();
        return Sessions.terminate(uuid);
    }

    protected WebServiceSession terminateSession(String sessionId)
    {
        data.clearThreadContext();
        return Sessions.terminate(sessionId);
    }

    /*
     * Logging helpers, tagged with the concrete controller's class name.
     */

    protected void debug(String message)
    {
        // Log entries are tagged with the runtime subclass name, not "ApiController".
        Log.debug(this.getClass().getSimpleName(), message);
    }

    protected void info(String message)
    {
        Log.info(this.getClass().getSimpleName(), message);
    }

    protected void error(String message)
    {
        Log.error(this.getClass().getSimpleName(), message);
    }

    protected void warn(String message)
    {
        Log.warning(this.getClass().getSimpleName(), message);
    }

    /**
     * This de-serialized the given RequestObject <T>
     * basically just a shortcut which does error handling and formatting
     **/
    protected <T>T GetRequestObject(String reqBody, Class<T> clazz)
    {
        try
        {
            // The whole request body goes into the error log on failure.
            return DeserializeJSON(reqBody, clazz);
        }
        catch (Exception ex)
        {
            error("GetRequestObject(" + reqBody + "," + clazz + ") : " + ex.getMessage());
            // Rethrowing compiles without a throws clause only because the try block throws
            // unchecked exceptions. A checked call added here would need one.
            throw ex;
        }
    }

    /**
     * This serializes the given Data Object into a success response
     * basically just a shortcut which does error handling and formatting
     **/
    protected Response GenerateResponse(Object Data) throws Exception
    {
        Response ret = null;
        try
        {
            // The success payload is wrapped in ApiResponseMessage, so clients always get the
            // envelope, never the bare object.
            ret = Response
                    .ok(SerializeJSON(ApiResponseMessage.createSuccessResponseMessage(Data))
                    ).build();
        }
        catch (Exception ex)
        {
            error("GenerateResponse(" + Data + ") : " + ex.getMessage());
            throw ex;
        }

        return ret;
    }

    /**
     * This creates a <i>404</i> response.
     **/
    Response GenerateNotFoundResponse()
    {
        Response ret = null;
        try
        {
            // The HTTP status is 200. The 404 appears only inside the JSON body.
            ret = Response
                    .ok(SerializeJSON(ApiResponseMessage.createFailureResponseMessage(404, "404", "Not Found"))
                    ).build();
        }
        catch (Exception ex)
        {
            Log.error("BaseController", ex.getMessage());
            throw ex;
        }

        return ret;
    }

    /**
     * quite simply spoken: This Generates a failure response from the given inputs
     **/
    Response GenerateErrorResponse(int ErrorCode, String Status, String Notes)
    {
        Response ret = null;
        try
        {
            // Also sent with HTTP 200, so ErrorCode reaches the client only through the body.
            ret = Response
                    .ok(SerializeJSON(ApiResponseMessage.createFailureResponseMessage(ErrorCode, Status, Notes))
                    ).build();
        }
        catch (Exception ignore)
        {
            // and then something actually failed in error handling
            ret = GenerateServerErrorResponse();
        }

        return ret;
    }

    /**
     * shortcut for <i>'something ridiculous happened'</i>
     **/
    Response GenerateServerErrorResponse()
    {
        // A fixed literal with no serialization step, so this fallback has nothing left to fail
        // on.
        return Response.ok(
                "{ \"status\":\"500\", " +
                        "\"message\":\"Internal Server Error\", " +
                        "\"description\":\"Unknown error occurred.\"" +
                        "}"
        ).build();
    }

    /**
     * shortcut for creating a response based on an exception
     **/
    protected Response GenerateServerErrorResponse(Throwable t)
    {
        error(VNC.toVerboseString(t));
        String respStr = SerializeJSON(ApiResponseMessage.fromException(t));

        // get error code + string if possible
        if (t instanceof WebServiceException)
        {
            // Only a WebServiceException sets the HTTP status. Any other Throwable gets status 200
            // with the error body.
            return Response.status(((WebServiceException) t).HTTPResultCode)
                           .entity(respStr).build();
        }

        // and return object
        return Response.ok(respStr).build();
    }


    /**
     * Creates a response based on an exception, using the most fitting HTTP status.
     */
    public static Response GenerateServerErrorResponse2(Throwable t)
    {
        Log.error(
                "ApiController.GenerateServerErrorResponse2()",
                VNC.toVerboseString(t));

        // Built before the type checks, but the WebApplicationException branch ignores it.
        String respStr = SerializeJSON(ApiResponseMessage.fromException(t));
        Response resp;

        // give more reasonable response codes if the exception type supports it
        if (t instanceof WebServiceException)
            resp = Response.status(((WebServiceException) t).HTTPResultCode)
                           .entity(respStr).build();

        else if (t instanceof WebApplicationException)
            resp = ((WebApplicationException) t).getResponse();

        else if (t instanceof HTTPException)
            resp = Response.status(((HTTPException) t).getStatusCode())
                           .entity(respStr).build();

        else
            resp = Response.serverError()
                           .entity(respStr).build();

        return resp;
    }
}
