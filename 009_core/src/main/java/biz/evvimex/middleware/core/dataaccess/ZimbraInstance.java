/*
 * Wraps a Zimbra server's SOAP admin and user endpoints in plain Java methods. admin_* methods run
 * under one admin session that is cached per instance and built from the AccessConfig credentials.
 * user_* methods run under the Zimbra session attached to the current thread's context in the
 * DirectoryData facade. Nearly every operation goes through doZimbraAdminCall or doZimbraCall,
 * which create the request object reflectively, fill it through an anonymous callback, add the
 * auth token header, and then either throw or return null on failure. The two port stubs are built
 * once from the configured WSDL URL and shared. Helpers build mail and appointment structures, and
 * plain HTTP calls handle file download and upload.
 */
package biz.evvimex.middleware.core.dataaccess;

import biz.evvimex.common.VNC;
import biz.evvimex.common.exceptions.InvalidArgumentException;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.DnsDomain;
import biz.evvimex.middleware.core.model.OrgUnit;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.core.model.ZimbraSession;
import biz.evvimex.middleware.model.AccountState;
import biz.evvimex.middleware.model.DistributionList;
import biz.evvimex.middleware.model.EventData;
import biz.evvimex.middleware.model.FreeBusyState;
import biz.evvimex.middleware.model.InviteReplyVerb;
import biz.evvimex.middleware.model.MailServerConfigView;
import biz.evvimex.middleware.model.MailServerDirection;
import biz.evvimex.middleware.model.MailServerProtocol;
import biz.evvimex.middleware.model.MailServerSocketType;
import biz.evvimex.middleware.model.ParticipationStatus;
import biz.evvimex.middleware.model.ParticipationType;
import biz.evvimex.middleware.model.exceptions.SessionException;
import biz.evvimex.middleware.model.exceptions.WebServiceException;
import biz.evvimex.zimbraconnector.zimbra.AccountBy;
import biz.evvimex.zimbraconnector.zimbra.AccountSelector;
import biz.evvimex.zimbraconnector.zimbra.AttributeName;
import biz.evvimex.zimbraconnector.zimbra.GranteeType;
import biz.evvimex.zimbraconnector.zimbra.HeaderContext;
import biz.evvimex.zimbraconnector.zimbra.Id;
import biz.evvimex.zimbraconnector.zimbra.TargetBy;
import biz.evvimex.zimbraconnector.zimbra.TargetType;
import biz.evvimex.zimbraconnector.zimbraAccount.AuthRequest;
import biz.evvimex.zimbraconnector.zimbraAccount.AuthResponse;
import biz.evvimex.zimbraconnector.zimbraAccount.AuthToken;
import biz.evvimex.zimbraconnector.zimbraAccount.EndSessionRequest;
import biz.evvimex.zimbraconnector.zimbraAccount.GetIdentitiesRequest;
import biz.evvimex.zimbraconnector.zimbraAccount.GetIdentitiesResponse;
import biz.evvimex.zimbraconnector.zimbraAccount.Identity;
import biz.evvimex.zimbraconnector.zimbraAdmin.AccountInfo;
import biz.evvimex.zimbraconnector.zimbraAdmin.AdminAttrsImpl;
import biz.evvimex.zimbraconnector.zimbraAdmin.Attr;
import biz.evvimex.zimbraconnector.zimbraAdmin.CreateAccountRequest;
import biz.evvimex.zimbraconnector.zimbraAdmin.CreateAccountResponse;
import biz.evvimex.zimbraconnector.zimbraAdmin.CreateDomainRequest;
import biz.evvimex.zimbraconnector.zimbraAdmin.CreateDomainResponse;
import biz.evvimex.zimbraconnector.zimbraAdmin.DeleteAccountRequest;
import biz.evvimex.zimbraconnector.zimbraAdmin.DeleteAccountResponse;
import biz.evvimex.zimbraconnector.zimbraAdmin.DeleteDomainRequest;
import biz.evvimex.zimbraconnector.zimbraAdmin.DeleteDomainResponse;
import biz.evvimex.zimbraconnector.zimbraAdmin.DistributionListBy;
import biz.evvimex.zimbraconnector.zimbraAdmin.DistributionListInfo;
import biz.evvimex.zimbraconnector.zimbraAdmin.DistributionListSelector;
import biz.evvimex.zimbraconnector.zimbraAdmin.DomainBy;
import biz.evvimex.zimbraconnector.zimbraAdmin.DomainInfo;
import biz.evvimex.zimbraconnector.zimbraAdmin.DomainSelector;
import biz.evvimex.zimbraconnector.zimbraAdmin.EffectiveRightsTargetSelector;
import biz.evvimex.zimbraconnector.zimbraAdmin.GetAccountRequest;
import biz.evvimex.zimbraconnector.zimbraAdmin.GetAccountResponse;
import biz.evvimex.zimbraconnector.zimbraAdmin.GetAllAccountsRequest;
import biz.evvimex.zimbraconnector.zimbraAdmin.GetAllAccountsResponse;
import biz.evvimex.zimbraconnector.zimbraAdmin.GetAllDistributionListsRequest;
import biz.evvimex.zimbraconnector.zimbraAdmin.GetAllDistributionListsResponse;
import biz.evvimex.zimbraconnector.zimbraAdmin.GetDistributionListRequest;
import biz.evvimex.zimbraconnector.zimbraAdmin.GetDistributionListResponse;
import biz.evvimex.zimbraconnector.zimbraAdmin.GetDomainRequest;
import biz.evvimex.zimbraconnector.zimbraAdmin.GetDomainResponse;
import biz.evvimex.zimbraconnector.zimbraAdmin.GrantRightRequest;
import biz.evvimex.zimbraconnector.zimbraAdmin.GrantRightResponse;
import biz.evvimex.zimbraconnector.zimbraAdmin.GranteeBy;
import biz.evvimex.zimbraconnector.zimbraAdmin.GranteeSelector;
import biz.evvimex.zimbraconnector.zimbraAdmin.ModifyAccountRequest;
import biz.evvimex.zimbraconnector.zimbraAdmin.ModifyAccountResponse;
import biz.evvimex.zimbraconnector.zimbraAdmin.RightModifierInfo;
import biz.evvimex.zimbraconnector.zimbraAdmin.SetPasswordRequest;
import biz.evvimex.zimbraconnector.zimbraAdmin.SetPasswordResponse;
import biz.evvimex.zimbraconnector.zimbraMail.ActionSelector;
import biz.evvimex.zimbraconnector.zimbraMail.AttachmentsInfo;
import biz.evvimex.zimbraconnector.zimbraMail.CalOrganizer;
import biz.evvimex.zimbraconnector.zimbraMail.CalendarAttendee;
import biz.evvimex.zimbraconnector.zimbraMail.CancelAppointmentRequest;
import biz.evvimex.zimbraconnector.zimbraMail.CancelAppointmentResponse;
import biz.evvimex.zimbraconnector.zimbraMail.ContactActionRequest;
import biz.evvimex.zimbraconnector.zimbraMail.ContactActionResponse;
import biz.evvimex.zimbraconnector.zimbraMail.ContactActionSelector;
import biz.evvimex.zimbraconnector.zimbraMail.ContactSpec;
import biz.evvimex.zimbraconnector.zimbraMail.CreateAppointmentRequest;
import biz.evvimex.zimbraconnector.zimbraMail.CreateAppointmentResponse;
import biz.evvimex.zimbraconnector.zimbraMail.CreateContactRequest;
import biz.evvimex.zimbraconnector.zimbraMail.CreateContactResponse;
import biz.evvimex.zimbraconnector.zimbraMail.CreateDataSourceRequest;
import biz.evvimex.zimbraconnector.zimbraMail.CreateDataSourceResponse;
import biz.evvimex.zimbraconnector.zimbraMail.CreateFolderRequest;
import biz.evvimex.zimbraconnector.zimbraMail.CreateFolderResponse;
import biz.evvimex.zimbraconnector.zimbraMail.CreateTagRequest;
import biz.evvimex.zimbraconnector.zimbraMail.CreateTagResponse;
import biz.evvimex.zimbraconnector.zimbraMail.DeleteDataSourceRequest;
import biz.evvimex.zimbraconnector.zimbraMail.DeleteDataSourceResponse;
import biz.evvimex.zimbraconnector.zimbraMail.DtTimeInfo;
import biz.evvimex.zimbraconnector.zimbraMail.EmailAddrInfo;
import biz.evvimex.zimbraconnector.zimbraMail.Folder;
import biz.evvimex.zimbraconnector.zimbraMail.FolderActionRequest;
import biz.evvimex.zimbraconnector.zimbraMail.FolderActionResponse;
import biz.evvimex.zimbraconnector.zimbraMail.FolderActionSelector;
import biz.evvimex.zimbraconnector.zimbraMail.GetAppointmentRequest;
import biz.evvimex.zimbraconnector.zimbraMail.GetAppointmentResponse;
import biz.evvimex.zimbraconnector.zimbraMail.GetCalendarItemSummariesRequest;
import biz.evvimex.zimbraconnector.zimbraMail.GetCalendarItemSummariesResponse;
import biz.evvimex.zimbraconnector.zimbraMail.GetContactsRequest;
import biz.evvimex.zimbraconnector.zimbraMail.GetContactsResponse;
import biz.evvimex.zimbraconnector.zimbraMail.GetDataSourcesRequest;
import biz.evvimex.zimbraconnector.zimbraMail.GetDataSourcesResponse;
import biz.evvimex.zimbraconnector.zimbraMail.GetFolderRequest;
import biz.evvimex.zimbraconnector.zimbraMail.GetFolderResponse;
import biz.evvimex.zimbraconnector.zimbraMail.GetFolderSpec;
import biz.evvimex.zimbraconnector.zimbraMail.GetFreeBusyRequest;
import biz.evvimex.zimbraconnector.zimbraMail.GetFreeBusyResponse;
import biz.evvimex.zimbraconnector.zimbraMail.GetMsgRequest;
import biz.evvimex.zimbraconnector.zimbraMail.GetMsgResponse;
import biz.evvimex.zimbraconnector.zimbraMail.GetTagRequest;
import biz.evvimex.zimbraconnector.zimbraMail.GetTagResponse;
import biz.evvimex.zimbraconnector.zimbraMail.ImapDataSourceNameOrId;
import biz.evvimex.zimbraconnector.zimbraMail.ImportDataRequest;
import biz.evvimex.zimbraconnector.zimbraMail.ImportDataResponse;
import biz.evvimex.zimbraconnector.zimbraMail.Invitation;
import biz.evvimex.zimbraconnector.zimbraMail.InvitationInfo;
import biz.evvimex.zimbraconnector.zimbraMail.InviteComponent;
import biz.evvimex.zimbraconnector.zimbraMail.ItemActionRequest;
import biz.evvimex.zimbraconnector.zimbraMail.ItemActionResponse;
import biz.evvimex.zimbraconnector.zimbraMail.MailDataSource;
import biz.evvimex.zimbraconnector.zimbraMail.MailImapDataSource;
import biz.evvimex.zimbraconnector.zimbraMail.MailPop3DataSource;
import biz.evvimex.zimbraconnector.zimbraMail.MdsConnectionType;
import biz.evvimex.zimbraconnector.zimbraMail.MimePartAttachSpec;
import biz.evvimex.zimbraconnector.zimbraMail.MimePartInfo;
import biz.evvimex.zimbraconnector.zimbraMail.ModifyAppointmentRequest;
import biz.evvimex.zimbraconnector.zimbraMail.ModifyAppointmentResponse;
import biz.evvimex.zimbraconnector.zimbraMail.ModifyContactRequest;
import biz.evvimex.zimbraconnector.zimbraMail.ModifyContactResponse;
import biz.evvimex.zimbraconnector.zimbraMail.ModifyContactSpec;
import biz.evvimex.zimbraconnector.zimbraMail.ModifyDataSourceRequest;
import biz.evvimex.zimbraconnector.zimbraMail.ModifyDataSourceResponse;
import biz.evvimex.zimbraconnector.zimbraMail.Msg;
import biz.evvimex.zimbraconnector.zimbraMail.MsgActionRequest;
import biz.evvimex.zimbraconnector.zimbraMail.MsgActionResponse;
import biz.evvimex.zimbraconnector.zimbraMail.MsgPartIds;
import biz.evvimex.zimbraconnector.zimbraMail.MsgSpec;
import biz.evvimex.zimbraconnector.zimbraMail.MsgToSend;
import biz.evvimex.zimbraconnector.zimbraMail.NewFolderSpec;
import biz.evvimex.zimbraconnector.zimbraMail.RemoveAttachmentsRequest;
import biz.evvimex.zimbraconnector.zimbraMail.RemoveAttachmentsResponse;
import biz.evvimex.zimbraconnector.zimbraMail.SaveDraftMsg;
import biz.evvimex.zimbraconnector.zimbraMail.SaveDraftRequest;
import biz.evvimex.zimbraconnector.zimbraMail.SaveDraftResponse;
import biz.evvimex.zimbraconnector.zimbraMail.SearchRequest;
import biz.evvimex.zimbraconnector.zimbraMail.SearchResponse;
import biz.evvimex.zimbraconnector.zimbraMail.SendInviteReplyRequest;
import biz.evvimex.zimbraconnector.zimbraMail.SendInviteReplyResponse;
import biz.evvimex.zimbraconnector.zimbraMail.SendMsgRequest;
import biz.evvimex.zimbraconnector.zimbraMail.SendMsgResponse;
import biz.evvimex.zimbraconnector.zimbraMail.TagActionRequest;
import biz.evvimex.zimbraconnector.zimbraMail.TagActionResponse;
import biz.evvimex.zimbraconnector.zimbraMail.TagSpec;
import biz.evvimex.zimbraconnector.zimbraMail.TestDataSourceRequest;
import biz.evvimex.zimbraconnector.zimbraMail.TestDataSourceResponse;
import biz.evvimex.zimbraconnector.zimbraservice.ZcsAdminPortType;
import biz.evvimex.zimbraconnector.zimbraservice.ZcsAdminService;
import biz.evvimex.zimbraconnector.zimbraservice.ZcsPortType;
import biz.evvimex.zimbraconnector.zimbraservice.ZcsService;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import javax.xml.namespace.QName;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * The instance holds mutable shared state: two lazily created port stubs and a cached admin
 * session. All three are created or replaced only inside methods synchronized on this object, so
 * concurrent callers reuse one stub per endpoint and at most one admin login happens at a time.
 */
public class ZimbraInstance {
  
  /**
   * Connection settings for one Zimbra server. All fields are final and set once in the
   * constructor. The only mutable member is the cached WSDL URL, which getWSD_URL fills on first
   * successful use.
   */
  public static class AccessConfig {
    
    private final String protocol;
    private final String hostName;
    private final Integer port; 
    private final String adminUserName;
    private final String adminPassword;
    private final String serviceHome;
    private final String serviceUpload;
	/**
	 * Raw WSDL location as text. It is parsed only when getWSD_URL is first called, not in the
	 * constructor, so a bad value shows up later as a null URL plus an error log entry.
	 */
	private final String zimbraWSDL;
    
    /**
     * Stores the values exactly as given and does no validation. Callers check readiness with
     * isConfigured or isValid before building a ZimbraInstance from this object.
     */
    public AccessConfig(String protocol, String hostName, Integer port, String adminUserName, String adminPassword, String serviceHome, String serviceUpload, String zimbraWSDL) {
      this.protocol = protocol;
      this.hostName = hostName;
      this.port = port;
      this.adminUserName = adminUserName;
      this.adminPassword = adminPassword;
      this.serviceHome = serviceHome;
      this.serviceUpload = serviceUpload;
      this.zimbraWSDL = zimbraWSDL;
    }
    
    public String getProtocol() {
      return this.protocol;
    }
    
    public String getHost() {
      return this.hostName;
    }
    
    public Integer getPort() {
      return this.port;
    }
    
    public String getUsername() {
      return this.adminUserName;
    }
    
    public String getPassword() {
      return this.adminPassword;
    }
    
    public String getServiceHome() {
      return this.serviceHome;
    }
    
    public String getServiceUpload() {
      return this.serviceUpload;
    }
    
    /**
     * Requires a non-empty protocol, host name, admin user name and admin password, plus a
     * non-null port. serviceHome, serviceUpload and the WSDL location are not checked here; for
     * example, a config with only an empty upload path still counts as configured.
     */
    public boolean isConfigured() {
      return StringUtils.isNotEmpty(this.protocol)
          && StringUtils.isNotEmpty(this.hostName)
          && this.port != null
          && StringUtils.isNotEmpty(this.adminUserName)
          && StringUtils.isNotEmpty(this.adminPassword);
    }
    
    /**
     * Adds the WSDL check to isConfigured. Because it calls getWSD_URL, a successful check also
     * caches the parsed URL as a side effect.
     */
    public boolean isValid() {
      return isConfigured() && getWSD_URL() != null;
    }
    
    /**
     * Cache for the parsed WSDL location. It stays null after a failed parse, so each later call
     * parses again and logs the error again.
     */
    private URL m_wsdUrl;
    
    /**
     * Synchronized so that concurrent first callers create and publish a single URL object. A
     * malformed location is logged and turned into a null return rather than an exception, so
     * callers must treat null as "not usable".
     */
    public synchronized URL getWSD_URL() {
      try {
        if (m_wsdUrl == null) {
          m_wsdUrl = new URL(this.zimbraWSDL);
        }
        return m_wsdUrl;
      } catch (MalformedURLException e) {
        Log.error("Siteconfig", "Could not create url from zimbra service config. Malformed or missing values: " + VNC.toShortString(e));
        return null;
      }
    }
    
  }
  
  /**
   * Both arguments are mandatory and are checked up front. Ports and the admin session are created
   * lazily on first use, so constructing an instance does no network work.
   */
  public ZimbraInstance(AccessConfig config, DirectoryData parentFacade) {
    VNC.AssertNotNull(config, "config");
    VNC.AssertNotNull(parentFacade, "parentFacade");
    m_config = config;
    m_data = parentFacade;
  }
  
  private final AccessConfig m_config;
  private final DirectoryData m_data;
  
  /**
   * Admin session shared by every admin_* call on this instance. getAdminSession replaces it when
   * it is null or reports itself invalid.
   */
  private ZimbraSession m_adminSession;
  
  /**
   * Lazily created SOAP stubs, one per endpoint. They are reused for every call after the first.
   */
  private ZcsAdminPortType m_adminServicePort = null;
  private ZcsPortType m_userServicePort = null;
  
  /**
   * Builds the admin stub from the configured WSDL URL and the admin service QName on first use
   * and reuses it afterwards. The synchronized modifier prevents two threads from each building a
   * stub.
   */
  private synchronized ZcsAdminPortType getAdminPort() {
    if (this.m_adminServicePort == null)
    {
      m_adminServicePort = new ZcsAdminService(m_config.getWSD_URL(), ADMIN_SERVICE_NAME)
          .getZcsAdminServicePort();
      Log.debug(this + "", "created " + m_adminServicePort + " from " + m_config.getWSD_URL());
    }
    return this.m_adminServicePort;
  }

  /**
   * Same lazy pattern as getAdminPort, but for the user endpoint. It reads the WSDL URL once into
   * a local so that the stub and the log line use the same value.
   */
  private synchronized ZcsPortType getUserPort() {
    if (this.m_userServicePort == null)
    {
      URL wsd_URL = m_config.getWSD_URL();
      m_userServicePort = new ZcsService(wsd_URL, USER_SERVICE_NAME)
          .getZcsServicePort();
      Log.debug(this + "", "created " + m_userServicePort + " from " + wsd_URL);
    }
    return this.m_userServicePort;
  }
  
  /**
   * Create zimbra session for user.
   */
  public ZimbraSession createUserSession(String userName, String password) {
    String authToken = null;
    try {
      // The user-endpoint AuthRequest selects the account by name. The admin variant below uses a
      // different request class that takes the name directly.
      AuthRequest req = new AuthRequest();
      AccountSelector accountSelector = new AccountSelector();
      accountSelector.setBy(AccountBy.NAME);
      accountSelector.setValue(userName);
      req.setAccount(accountSelector);
      req.setPassword(password);
      AuthResponse response = getUserPort().authRequest(req, null);
      authToken = response.getAuthToken();
    }
    catch (Throwable ex) {
      final String errorMessage = "Zimbra user login failed: " + VNC.toShortString(ex);
      error(errorMessage);
      throw new RuntimeException(errorMessage, ex);
    }
    // A response without a token is treated as a failed login, so a caller never receives a
    // session with an empty token from this method.
    if (StringUtils.isEmpty(authToken))
    {
      throw new RuntimeException("Zimbra user login failed for user " + userName);
    }
    ZimbraSession zs = new ZimbraSession(authToken);
    info("started user session for user '" + userName + "'");
    return zs;    
  }
  
  /**
   * Logs in on the admin endpoint using the admin namespace's AuthRequest, which sets the name
   * directly rather than through an AccountSelector. It is used by getAdminSession for the cached
   * session and by checkAdminCredentails as a throwaway probe.
   */
  private ZimbraSession createAdminSession(String userName, String password) {
    String authToken = null;
    try {
      biz.evvimex.zimbraconnector.zimbraAdmin.AuthRequest req = new biz.evvimex.zimbraconnector.zimbraAdmin.AuthRequest();
      req.setName(userName);
      req.setPassword(password);
      authToken = getAdminPort().authRequest(req, null).getAuthToken();
    }
    catch (Throwable ex) {
      final String errorMessage = "Zimbra admin login failed: " + VNC.toShortString(ex);
      error(errorMessage);
      throw new RuntimeException(errorMessage, ex);
    }
    if (StringUtils.isEmpty(authToken))
    {
      throw new RuntimeException("Zimbra admin login failed for user " + userName);
    }
    ZimbraSession zs = new ZimbraSession(authToken);
    info("started admin session for user '" + userName + "'");
    return zs;
  }
  
  /**
   * Convenience overload that takes the token from a session object; a null session fails here on
   * dereference.
   */
  private HeaderContext getHeaderContext(ZimbraSession session) {
    return getHeaderContext(session.getAuthToken());
  }
  
  /**
   * The SOAP header carries only the auth token. No account or session id is added, so the server
   * resolves the caller from the token alone.
   */
  private HeaderContext getHeaderContext(String authToken) {
    HeaderContext hc = new HeaderContext();
    hc.setAuthToken(authToken);
    return hc;
  }
  
  /**
   * Ends a user session on the server. An empty token does nothing, and exceptions are only
   * logged, so a logout never fails because the token has already expired.
   */
  public void terminateSession(String sessionToken) {
    try {
      if (StringUtils.isNotEmpty(sessionToken)) {
        getUserPort().endSessionRequest(new EndSessionRequest(), getHeaderContext(sessionToken));
      }
    } catch (Exception ex) {
      error("terminateSession() : " + VNC.toVerboseString(ex));
    }
  }
  
  /**
   * Resolves an auth token to an account name in two steps. First it lists the identities visible
   * under that token; then it looks up the id of the identity named "DEFAULT" as an account id
   * through the admin endpoint. It returns null for an empty token, a failed identity call, no
   * DEFAULT identity, or an account the admin lookup cannot find.
   */
  public String getUserNameForAuthToken(String sessionToken) {
    if (StringUtils.isEmpty(sessionToken)) return null;
    List<Identity> identities;
    try {
      GetIdentitiesResponse response = getUserPort().getIdentitiesRequest(new GetIdentitiesRequest(), getHeaderContext(sessionToken));
      identities = response.getIdentity();
    } catch (Exception e) {
      debug("unable to get Identities for auth token : " + VNC.toVerboseString(e));
      return null;
    }
    String defaultIdentityId = null;
    // The loop does not stop at the first match, so if several identities were named DEFAULT, the
    // last one in the list would win.
    for (Identity identity : identities) {
      if ("DEFAULT".equals(identity.getName())) {
        defaultIdentityId = identity.getId();
      }
    }
    if (!StringUtils.isEmpty(defaultIdentityId)) {
      // The lookup goes through the admin session, not the user's token, and uses failIfMissing
      // false, so an unknown id yields null instead of a 404 exception.
      AccountInfo accountInfo = admin_getAccountInfoById(defaultIdentityId, false);
      if (accountInfo != null)
      {
        return accountInfo.getName();
      }
    }
    return null;
  }
  
  /**
   * Checks a token by sending an AuthRequest that carries the token with verifyAccount set,
   * together with the account name. It returns true only when the server answers with the
   * identical token string. Transport or SOAP failures are not mapped to false; they surface as a
   * SessionException.
   */
  public boolean validateAuthToken(String username, String zimbraAuthToken) {
    VNC.AssertNotNullOrEmpty(username, "userName");
    VNC.AssertNotNullOrEmpty(zimbraAuthToken, "zimbraAuthToken");
    AuthRequest req = new AuthRequest();
    
    AuthToken authToken = new AuthToken();
    authToken.setValue(zimbraAuthToken);
    authToken.setVerifyAccount(true);
    req.setAuthToken(authToken);
    
    AccountSelector accountSelector = new AccountSelector();
    accountSelector.setBy(AccountBy.NAME);
    accountSelector.setValue(username);
    req.setAccount(accountSelector);
    try {
      this.debug("ZmAuth  IN");  
      AuthResponse response = getUserPort().authRequest(req, null);
      // A null response, or a response with a different token, counts as invalid. For example, if
      // the server issues a fresh token instead of echoing the one sent, the result is false.
      boolean result = response != null && zimbraAuthToken.equals(response.getAuthToken());
      if (response != null) {
        this.debug("ZmAuth OUT (" + result + ")");
      } else {
        this.debug("ZmAuth OUT (" + result + ") null");
      }
      return result;
    }
    catch (Exception ex) {
      final String errorMessage = "Zimbra validate auth token failed: " + VNC.toShortString(ex);
      error(errorMessage);
      throw new SessionException(errorMessage, ex);
    }
  }
  
  /**
   * Logs in again when there is no cached session or the cached one reports invalid. Synchronized
   * so that concurrent admin calls trigger at most one login. The credentials are read straight
   * from the config fields.
   */
  private synchronized ZimbraSession getAdminSession() {
    if (m_adminSession== null || !m_adminSession.isValid())
    {
      this.m_adminSession = createAdminSession(m_config.adminUserName, m_config.adminPassword);
    }
    return this.m_adminSession;
  }
  
  public boolean admin_accountExists(UserAccount account) {
    VNC.AssertNotNull(account, "account");
    return admin_accountExists(account.getUserName());
  }
  
  public boolean admin_accountExists(String userName)
  {
	  // An account counts as existing when the id lookup returns a non-empty id. The lookup runs
	  // with failIfMissing false and swallows call errors, so a server that cannot be reached also
	  // reads as "does not exist".
	  return StringUtils.isNotEmpty(admin_getAccountId(userName, false)); 
  }
  
  /**
   * Creates or updates an account by name. The return value is true only when a new account was
   * created. The existence check and the update each perform their own lookup, so an update costs
   * at least three admin round trips.
   */
  public boolean admin_pushUserAccount(final UserAccount account)
  {
    boolean existed = admin_accountExists(account);
    if (existed) {
      admin_modifyAccount(account);
    } else {
      admin_createUserAccount(account);
    }
    return !existed;
  }
  
  /**
   * Creates the account with password and mapped attributes, records the creation in the audit
   * log, and then sends a second request that denies the viewFreeBusy right on the new account.
   * Both calls fail hard, so if the grant fails, the account already exists and an exception still
   * reaches the caller.
   */
  private void admin_createUserAccount(final UserAccount account) {
    CreateAccountResponse response = doZimbraAdminCall(CreateAccountRequest.class, new ZimbraCall<CreateAccountResponse, CreateAccountRequest>() {
      public CreateAccountResponse method(CreateAccountRequest req, HeaderContext hc, ZcsAdminPortType service) {
        req.setName(account.getUserName());
        req.setPassword(account.getPassword());
        setAccountAttributes(req, account);
        return service.createAccountRequest(req, hc);
      }
    });
    // The id comes from the create response, which doZimbraAdminCall guarantees to be non-null
    // because failOnError defaults to true.
    String message = "created account " + account + " in zimbra (id="+ response.getAccount().getId() + ")";
    this.m_data.AuditLog.log(message);
    info(message);
    
    // deny all users to retrieve freebusy info.
    doZimbraAdminCall(GrantRightRequest.class, new ZimbraCall<GrantRightResponse, GrantRightRequest>() {
      public GrantRightResponse method(GrantRightRequest request, HeaderContext hc, ZcsAdminPortType service) {
        // The grantee is of type PUB with the all flag set, and its value is the user name.
        // Together with the deny flag on the right and the account as target, this removes
        // free/busy visibility for that account.
        GranteeSelector grantee = new GranteeSelector();
        grantee.setType(GranteeType.PUB);
        grantee.setAll(Boolean.TRUE);
        grantee.setBy(GranteeBy.NAME);
        grantee.setValue(account.getUserName());
        request.setGrantee(grantee);
        
        RightModifierInfo rightInfo = new RightModifierInfo();
        rightInfo.setDeny(Boolean.TRUE);
        rightInfo.setValue("viewFreeBusy");
        request.setRight(rightInfo);
        
        // The target is the newly created account itself, selected by name, so the denial applies
        // to that account's free/busy data.
        EffectiveRightsTargetSelector targetSelector = new EffectiveRightsTargetSelector();
        targetSelector.setBy(TargetBy.NAME);
        targetSelector.setValue(account.getUserName());
        targetSelector.setType(TargetType.ACCOUNT);
        request.setTarget(targetSelector);
        
        return service.grantRightRequest(request, hc);
      }
    });
    info("grant rights request " + account + " in zimbra for freebusy view)");
  }

  /**
   * Resolves the id with failIfMissing true, so an account deleted between the existence check and
   * this call leads to a 404 WebServiceException. Only the attributes from setAccountAttributes
   * are sent; the password stays unchanged.
   */
  private void admin_modifyAccount(final UserAccount account) {
    final String accountId = admin_getAccountId(account.getUserName(), true);
    doZimbraAdminCall(ModifyAccountRequest.class, new ZimbraCall<ModifyAccountResponse, ModifyAccountRequest>() {
      public ModifyAccountResponse method(ModifyAccountRequest req, HeaderContext hc, ZcsAdminPortType service) {
        req.setId(accountId);
        setAccountAttributes(req, account);
        return service.modifyAccountRequest(req, hc);
      }
    });
  }
  
  /**
   * Returns quietly when no account with that name is found. A deletion that the server rejects
   * still throws, because the delete call uses the default failOnError true.
   */
  public void admin_deleteAccount(final UserAccount account) {
    final String accountId = admin_getAccountId(account.getUserName(), false);
    if (StringUtils.isEmpty(accountId))
    {
      return; // not existing
    }
    doZimbraAdminCall(DeleteAccountRequest.class, new ZimbraCall<DeleteAccountResponse, DeleteAccountRequest>() {
      public DeleteAccountResponse method(DeleteAccountRequest request, HeaderContext hc, ZcsAdminPortType service) {
        request.setId(accountId);
        return service.deleteAccountRequest(request, hc);
      }
    });
  }
  
  /**
   * Shared by create, modify and admin_modifyIDMAccount. It always writes the four attributes
   * surname, given name, display name and account status, and passes null values through unchanged
   * because addAttribute does not filter them.
   */
  private static void setAccountAttributes(AdminAttrsImpl request, UserAccount account)
  {
    VNC.AssertNotNull(request, "request");
    VNC.AssertNotNull(account, "account");
    addAttribute(request, "sn", account.getLastName());
    addAttribute(request, "givenName", account.getFirstName());
    addAttribute(request, "displayName", account.getDisplayName());
    addAttribute(request, "zimbraAccountStatus", MapAccountStateToZimbra(account.getAccountState()));
  }

  /**
   * Looks the state up in MDOtoZimbraAccountState and falls back to "locked" for anything not in
   * the table. For example, Active maps to "active", Deleted to "closed", and a null or any other
   * state to "locked".
   */
  private static String MapAccountStateToZimbra(AccountState state) 
  {
	  if (MDOtoZimbraAccountState.containsKey(state))
	  {
		  return MDOtoZimbraAccountState.get(state);
	  }
	  return "locked";
  }
  
  public void admin_pushOrgUnit(OrgUnit ou) 
  {
    // intentionally does nothing
  }
  
  /**
   * Runs with failOnError false, so every failure, not only a missing domain, ends in the
   * not-found branch. The caller then gets either null or a 404 WebServiceException, depending on
   * failIfMissing.
   */
  public DomainInfo admin_getDomainInfo(final String domainName, boolean failIfMissing)
  {
    VNC.AssertNotNullOrEmpty(domainName, "domainName");
    GetDomainResponse response = doZimbraAdminCall(GetDomainRequest.class, new ZimbraCall<GetDomainResponse, GetDomainRequest>() {
      public GetDomainResponse method(GetDomainRequest request, HeaderContext hc, ZcsAdminPortType service) {
        DomainSelector domainSelector = new DomainSelector();
        domainSelector.setBy(DomainBy.NAME);
        domainSelector.setValue(domainName);
        request.setDomain(domainSelector);
        return service.getDomainRequest(request, hc);
      }
    }, false);
    if (response != null)
    {
      return response.getDomain();
    }
    
    debug("admin_getDomainInfo(" + domainName + ") = not found");
    if (failIfMissing)
    {
      throw new WebServiceException("Domain '" + domainName + "' not found", 404);
    }
    return null;
  }
  
  /**
   * With failIfMissing true, admin_getDomainInfo already throws for a missing domain. The second
   * check below also covers a domain that comes back without an id.
   */
  public String admin_getDomainId(final String domainName, boolean failIfMissing)
  {
    VNC.AssertNotNullOrEmpty(domainName, "domainName");
    DomainInfo domainInfo = admin_getDomainInfo(domainName, failIfMissing);
    
    String domainId = null;
    if (domainInfo != null)
    {
      domainId = domainInfo.getId();
    }
    debug("admin_getDomainId(" + domainName + ") = " + domainId);
    if (failIfMissing && StringUtils.isEmpty(domainId))
    {
      throw new WebServiceException("Domain '" + domainName + "' not found", 404);
    }
    return domainId;
  }
  
  public void admin_createDomain(final DnsDomain newDomain) {
    debug("creating new domain " + newDomain.getFullName());
    final String mainSystemName = SiteConfig.Settings.getDefaultSharedDomainName();
    
    DomainInfo createdDomain = doZimbraAdminCall(CreateDomainRequest.class, new ZimbraCall<CreateDomainResponse, CreateDomainRequest>() {
      public CreateDomainResponse method(CreateDomainRequest request, HeaderContext hc, ZcsAdminPortType service) {
        request.setName(newDomain.getFullName());
        
        Attr attr1 = new Attr();
        attr1.setN("zimbraPublicServiceHostname");
        attr1.setValue(mainSystemName);
        
        Attr attr2 = new Attr();
        attr2.setN("zimbraPublicServiceProtocol");
        attr2.setValue("https");
        
        Attr attr3 = new Attr();
        attr3.setN("zimbraPublicServicePort");
        attr3.setValue("443");
        
        Attr attr4 = new Attr();
        attr4.setN("zimbraChangePasswordURL");
        attr4.setValue("https://" + mainSystemName + "/h/changepass"); 
        
        request.getA().add(attr1);
        request.getA().add(attr3);
        request.getA().add(attr2);
        request.getA().add(attr4);
        
        return service.createDomainRequest(request, hc);
      }
    }).getDomain();
    
    String message = "created domain " + newDomain.getFullName() + " with id " + createdDomain.getId();
    info(message);
    this.m_data.AuditLog.log(message);
  }
  
  /**
   * Looks the domain id up with failIfMissing false and passes the result straight to the delete
   * request; the delete itself fails hard through the default failOnError.
   */
  public void admin_deleteDomain(final DnsDomain domain) {
    debug("deleting domain " + domain.getFullName());
    final String domainId = admin_getDomainId(domain.getFullName(), false);
    doZimbraAdminCall(DeleteDomainRequest.class, new ZimbraCall<DeleteDomainResponse, DeleteDomainRequest>() {
      public DeleteDomainResponse method(DeleteDomainRequest request, HeaderContext hc, ZcsAdminPortType service) {
        request.setId(domainId);
        return service.deleteDomainRequest(request, hc);
      }
    });
    String message = "deleted domain " + domain.getFullName() + " with id " + domainId;
    info(message);
    this.m_data.AuditLog.log(message);
  }

  /**
   * Normalizes the external address and adds it to the multi-valued zimbraAllowFromAddress
   * attribute without creating a duplicate. It then sets zimbraSmtpRestrictEnvelopeFrom to FALSE.
   * Each step performs its own lookups and modify call.
   */
  public void admin_addAllowedExternalEMailSender(UserAccount account, String externalSource)
  {
    VNC.AssertNotNull(account, "account");
    String source = VNC.assertAndUnifyEMailAddress(externalSource);
    
    admin_addAccountAttributeValue(account.getUserName(), "zimbraAllowFromAddress", source);
    admin_setAccountAttribute(account.getUserName(), "zimbraSmtpRestrictEnvelopeFrom", "FALSE");
  }
  
  /**
   * Removes one allowed sender. The zimbraSmtpRestrictEnvelopeFrom flag set by the add method is
   * left as it is, even when the last address is removed.
   */
  public void admin_removeAllowedExternalEMailSender(UserAccount account, String externalSource)
  {
    VNC.AssertNotNull(account, "account");
    String source = VNC.assertAndUnifyEMailAddress(externalSource);
    admin_removeAccountAttributeValue(account.getUserName(), "zimbraAllowFromAddress", source);
  }
  
  /**
   * A domain exists only when a response arrives and it contains a domain object. Because the call
   * runs with failOnError false, lookup failures already come back as a null response and read as
   * "does not exist".
   */
  public boolean admin_domainExists(final String domainName)
  {
    boolean exists = false;
    try
    {
      GetDomainResponse response = doZimbraAdminCall(GetDomainRequest.class, new ZimbraCall<GetDomainResponse, GetDomainRequest>() {
        public GetDomainResponse method(GetDomainRequest request, HeaderContext hc, ZcsAdminPortType service) {
          DomainSelector domainSelector = new DomainSelector();
          domainSelector.setBy(DomainBy.NAME);
          domainSelector.setValue(domainName);
          request.setDomain(domainSelector);
          return service.getDomainRequest(request, hc);
        }
      }, false);
      exists = response != null && response.getDomain() != null;
    }
    catch (SOAPFaultException ex) {
      debug("domainExists(" + domainName + ") = " + ex.getMessage());
      exists = false;
    }
    debug("domainExists(" + domainName + ") = " + exists);
    return exists;
  }
  
  /**
   * Single-value convenience wrapper. All three arguments must be non-empty, so it cannot be used
   * to clear an attribute; admin_removeAccountAttributeValue handles clearing.
   */
  public void admin_setAccountAttribute(String userName, String attributeName, String attributeValue)
  {
    VNC.AssertNotNullOrEmpty(userName, "userName");
    VNC.AssertNotNullOrEmpty(attributeName, "attributeName");
    VNC.AssertNotNullOrEmpty(attributeValue, "attributeValue");
    Attr attr = new Attr();
    attr.setN(attributeName);
    attr.setValue(attributeValue);
    List<Attr> attrs = new ArrayList<>();
    attrs.add(attr);
    admin_setAccountAttributes(userName, attrs);
  }
  
  /**
   * Resolves the account id, with a 404 if the account is missing, and sends every given attribute
   * in one modify request. The add and remove methods below rely on this by sending the complete
   * list of values they want stored under a name.
   */
  public void admin_setAccountAttributes(String userName, final Collection<Attr> attrs)
  {
    final String accountId = admin_getAccountId(userName, true);
    doZimbraAdminCall(ModifyAccountRequest.class, new ZimbraCall<ModifyAccountResponse, ModifyAccountRequest>() {
      public ModifyAccountResponse method(ModifyAccountRequest request, HeaderContext hc, ZcsAdminPortType service) {
        request.setId(accountId);
        request.getA().addAll(attrs);
        return service.modifyAccountRequest(request, hc);
      }
    });
  }
  
  /**
   * Returns the account id, or null when the account is not found and failIfMissing is false. The
   * extra empty-id check also makes an account returned without an id count as missing when
   * failIfMissing is true.
   */
  public String admin_getAccountId(String userName, boolean failIfMissing)
  {
    VNC.AssertNotNullOrEmpty(userName, "userName");
    AccountInfo accountInfo = admin_getAccountInfoByUserName(userName, failIfMissing);
    
    String accountId = null;
    if (accountInfo != null)
    {
      accountId = accountInfo.getId();
    }
    debug("admin_getAccountId(" + userName + ") = " + accountId);
    if (failIfMissing && StringUtils.isEmpty(accountId))
    {
      throw new WebServiceException("Account '" + userName + "' not found", 404);
    }
    return accountId;
  }
  
  /**
   * Returns the account's Attr entries for one attribute name, leaving out entries whose value
   * equals valueToExclude exactly. For example, stored values a, b and c with b excluded give [a,
   * c]. The returned objects are the ones from the account response, not new copies.
   */
  public List<Attr> admin_getAccountAttributeValuesExcept(String userName, String attributeName, String valueToExclude)
  {
    VNC.AssertNotNullOrEmpty(userName, "userName");
    VNC.AssertNotNullOrEmpty(attributeName, "attributeName");
    VNC.AssertNotNullOrEmpty(valueToExclude, "attributeValueToExclude");
    AccountInfo accountInfo = admin_getAccountInfoByUserName(userName, true);
    VNC.AssertNotNull(accountInfo, "Zimbra account info for '" + userName + "'");
    List<Attr> allowValues = new ArrayList<>();
    for (Attr attr : accountInfo.getA())
    {
      if (!attributeName.equals(attr.getN()))
      {
        continue;
      }
      if (valueToExclude.equals(attr.getValue()))
      {
        continue;
      }
      allowValues.add(attr);
    }
    return allowValues;
  }

  /**
   * Reads the current values without the new one, appends the new value, and writes the whole list
   * back. Adding a value already present therefore does not duplicate it: stored [a, b] plus b
   * becomes [a, b]. The read and the write are separate server calls.
   */
  public void admin_addAccountAttributeValue(String userName, String attributeName, String attributeValue)
  {
    VNC.AssertNotNullOrEmpty(userName, "userName");
    VNC.AssertNotNullOrEmpty(attributeName, "attributeName");
    VNC.AssertNotNullOrEmpty(attributeValue, "attributeValue");
    AccountInfo accountInfo = admin_getAccountInfoByUserName(userName, true);
    VNC.AssertNotNull(accountInfo, "Zimbra account info for '" + userName + "'");
    VNC.AssertNotNull(accountInfo, "Zimbra account info for '" + userName + "'");
    List<Attr> allowValues = admin_getAccountAttributeValuesExcept(userName, attributeName, attributeValue);
    Attr attr = new Attr();
    attr.setN(attributeName);
    attr.setValue(attributeValue);
    allowValues.add(attr);
    admin_setAccountAttributes(userName, allowValues);
  }
  
  /**
   * Writes back every value except the removed one. When nothing is left, a single Attr with the
   * name and no value is sent, because an empty list would carry no entry for that attribute at
   * all. For example, stored [x] minus x sends one valueless x entry.
   */
  public void admin_removeAccountAttributeValue(String userName, String attributeName, String attributeValue)
  {
    VNC.AssertNotNullOrEmpty(userName, "userName");
    VNC.AssertNotNullOrEmpty(attributeName, "attributeName");
    VNC.AssertNotNullOrEmpty(attributeValue, "attributeValue");
    AccountInfo accountInfo = admin_getAccountInfoByUserName(userName, true);
    VNC.AssertNotNull(accountInfo, "Zimbra account info for '" + userName + "'");
    VNC.AssertNotNull(accountInfo, "Zimbra account info for '" + userName + "'");
    List<Attr> allowValues = admin_getAccountAttributeValuesExcept(userName, attributeName, attributeValue);
    if (allowValues.size() == 0)
    {
      Attr attr = new Attr();
      attr.setN(attributeName);
      allowValues.add(attr);
    }
    admin_setAccountAttributes(userName, allowValues);
  }
  
  /**
   * Thin wrappers that only choose the selector kind, by name or by id.
   */
  public AccountInfo admin_getAccountInfoByUserName(String userName, boolean failIfMissing)
  {
    return admin_getAccountInfoBy(userName, AccountBy.NAME, failIfMissing);
  }
  public AccountInfo admin_getAccountInfoById(String id, boolean failIfMissing)
  {
    return admin_getAccountInfoBy(id, AccountBy.ID, failIfMissing);
  }
  
  /**
   * Fetches one account through a selector. failOnError is false, so a missing account, an auth
   * problem or a network error all become null here; failIfMissing then decides between returning
   * null and throwing a 404 WebServiceException.
   */
  private AccountInfo admin_getAccountInfoBy(final String key, final AccountBy by, boolean failIfMissing)
  {
    VNC.AssertNotNullOrEmpty(key, "key");
    VNC.AssertNotNull(by, "by");
    GetAccountResponse response = doZimbraAdminCall(GetAccountRequest.class, new ZimbraCall<GetAccountResponse, GetAccountRequest>() {
      public GetAccountResponse method(GetAccountRequest request, HeaderContext hc, ZcsAdminPortType service) {
        AccountSelector accountSelector = new AccountSelector();
        accountSelector.setBy(by);
        accountSelector.setValue(key);
        request.setAccount(accountSelector);
        return service.getAccountRequest(request, hc);
      }
    }, false);
    if (response != null)
    {
      return response.getAccount();
    }
    
    debug("admin_getAccountInfo(" + by + ":" + key + ") = not found");
    if (failIfMissing)
    {
      throw new WebServiceException("Account '" + by + ":" + key + "' not found", 404);
    }
    return null;
  }
  
  /**
   * Sets the new password, then sets zimbraPasswordMustChange to TRUE or FALSE in a separate
   * modify call. If the second call fails, the password is already changed. The server's message
   * from the password call is returned.
   */
  public String admin_setPassword(String userName, final String password, boolean changePasswordOnLogin)
  {
    VNC.AssertNotNullOrEmpty(userName, "userName");
    VNC.AssertNotNullOrEmpty(password, "password");
    final String accountId = admin_getAccountId(userName, true);
    SetPasswordResponse setResponse = this.doZimbraAdminCall(SetPasswordRequest.class, new ZimbraCall<SetPasswordResponse, SetPasswordRequest>() {
      public SetPasswordResponse method(SetPasswordRequest request, HeaderContext hc, ZcsAdminPortType service) {
        request.setId(accountId);
        request.setNewPassword(password);
        return service.setPasswordRequest(request, hc);
      }
    });
    if (changePasswordOnLogin)
    {
      admin_setAccountAttribute(userName, "zimbraPasswordMustChange", "TRUE");
    }
    else
    {
      admin_setAccountAttribute(userName, "zimbraPasswordMustChange", "FALSE");
    }
    return setResponse.getMessage();
  }
  
  /**
   * Get all distribution lists.
   */
  public List<DistributionList> admin_getAllDistributionLists()
  {
	  // Maps each list to id and name only. The call runs with failOnError false, so a failed
	  // request yields an empty list rather than an exception.
	  debug("called: admin_getAllDistributionLists()");
	  GetAllDistributionListsResponse getDListsResponse = this.doZimbraAdminCall(GetAllDistributionListsRequest.class, new ZimbraCall<GetAllDistributionListsResponse, GetAllDistributionListsRequest>() {
		  public GetAllDistributionListsResponse method(GetAllDistributionListsRequest request, HeaderContext hc, ZcsAdminPortType service) {
			  return service.getAllDistributionListsRequest(request, hc);
		  }
	  }, false);
	  
	  List<DistributionList> mappedDLists = new ArrayList<DistributionList>(); 
	  if (getDListsResponse != null) {
		  for(DistributionListInfo info: getDListsResponse.getDl())
		  {
			  DistributionList mappedDList = new DistributionList();
			  mappedDList.Id = info.getId();
			  mappedDList.Name = info.getName();
			  mappedDLists.add(mappedDList);
		  }
	  }
	  
	  return mappedDLists;
  }
  
  /**
   * Get all members of a distribution list.
   */
  public List<String> admin_getDistributionListMembers(String dListId, int offset, int limit)
  {
	  // Requests one page of members, starting at offset and holding at most limit entries. The
	  // parameters are captured by the anonymous class, so they must stay effectively final. A
	  // failed call or a response without a list yields an empty list.
	  debug("called: admin_getDistributionListMembers()");
	  GetDistributionListResponse getDListResponse  = this.doZimbraAdminCall(GetDistributionListRequest.class, new ZimbraCall<GetDistributionListResponse, GetDistributionListRequest>() {
		  public GetDistributionListResponse method(GetDistributionListRequest request, HeaderContext hc, ZcsAdminPortType service) {
			  DistributionListSelector selector = new DistributionListSelector();
			  selector.setBy(DistributionListBy.ID);
			  selector.setValue(dListId);
			  request.setDl(selector);
			  request.setOffset(offset);
			  request.setLimit(limit);
			  return service.getDistributionListRequest(request, hc);
		  }
	  }, false);
	  
	  List<String> mappedDListEmails = new ArrayList<String>(); 
	  if (getDListResponse != null && getDListResponse.getDl() != null) {
		  for(String memberEmail : getDListResponse.getDl().getDlm())
		  {
			  mappedDListEmails.add(memberEmail);
		  }
	  }
	  
	  return mappedDListEmails;
  }
  
  /**
   * Get all accounts with their attributes.
   */
  public List<AccountInfo> admin_getAllAccountsDetail()
  {
    // Runs with the default failOnError true, so a failure throws instead of returning null, and
    // the account list can be read directly from the response.
    debug("called: admin_getAllAccountsDetail()");
    GetAllAccountsResponse response = doZimbraAdminCall(GetAllAccountsRequest.class, new ZimbraCall<GetAllAccountsResponse, GetAllAccountsRequest>() {
      public GetAllAccountsResponse method(GetAllAccountsRequest request, HeaderContext hc, ZcsAdminPortType service) {
        return service.getAllAccountsRequest(request, hc);
      }
    });
    return response.getAccount();
  }
  
  /**
   * Update the account with the given zimbra id from the values of an IDM user.
   */
  public void admin_modifyIDMAccount(final UserAccount account, final String zimbraAccountId, final boolean isZimbraAdmin)
  {
    // Writes the standard attributes plus the admin flag in one modify request. The phone number
    // is added only when present. The password is sent in a second request, and only when the
    // account carries a non-empty one, so an empty password leaves the stored password unchanged.
    VNC.AssertNotNull(account, "account");
    VNC.AssertNotNullOrEmpty(zimbraAccountId, "zimbraAccountId");
    doZimbraAdminCall(ModifyAccountRequest.class, new ZimbraCall<ModifyAccountResponse, ModifyAccountRequest>() {
      public ModifyAccountResponse method(ModifyAccountRequest request, HeaderContext hc, ZcsAdminPortType service) {
        request.setId(zimbraAccountId);
        setAccountAttributes(request, account);
        if (StringUtils.isNotEmpty(account.getPhone()))
        {
          addAttribute(request, "telephoneNumber", account.getPhone());
        }
        addAttribute(request, "zimbraIsAdminAccount", isZimbraAdmin ? "TRUE" : "FALSE");
        return service.modifyAccountRequest(request, hc);
      }
    });
    if (StringUtils.isNotEmpty(account.getPassword()))
    {
      doZimbraAdminCall(SetPasswordRequest.class, new ZimbraCall<SetPasswordResponse, SetPasswordRequest>() {
        public SetPasswordResponse method(SetPasswordRequest request, HeaderContext hc, ZcsAdminPortType service) {
          request.setId(zimbraAccountId);
          request.setNewPassword(account.getPassword());
          return service.setPasswordRequest(request, hc);
        }
      });
    }
    info("modified account " + account + " in zimbra (id=" + zimbraAccountId + ")");
  }
  
  public void admin_deleteAccountIDM(final String zimbraAccountId)
  {
    // Deletes directly by Zimbra id, with no existence lookup first; an unknown id surfaces as the
    // hard-fail exception of the delete call.
    VNC.AssertNotNullOrEmpty(zimbraAccountId, "zimbraAccountId");
    doZimbraAdminCall(DeleteAccountRequest.class, new ZimbraCall<DeleteAccountResponse, DeleteAccountRequest>() {
      public DeleteAccountResponse method(DeleteAccountRequest request, HeaderContext hc, ZcsAdminPortType service) {
        request.setId(zimbraAccountId);
        return service.deleteAccountRequest(request, hc);
      }
    });
    info("deleted account " + zimbraAccountId + " in zimbra");
  }
  
  /**
   * Check whether the given credentials log in as a zimbra admin.
   */
  public boolean checkAdminCredentails(String userName, String password)
  {
    // Performs a fresh admin login that is neither cached nor ended afterwards. createAdminSession
    // wraps every failure in a RuntimeException, so bad credentials and an unreachable server both
    // produce false.
    try {
      createAdminSession(userName, password);
      return true;
    }
    catch (RuntimeException ex) {
      return false;
    }
  }
  
  /**
   * Send a message from the mailbox of the zimbra admin account.
   */
  public SendMsgResponse admin_sendEmail(MsgToSend message)
  {
    // Unlike the user_* methods, this calls the user port directly with the admin session's token
    // instead of going through doZimbraCall. No thread-context session is needed, and exceptions
    // reach the caller unwrapped.
    debug("called: admin_sendEmail(" + message + ")");
    SendMsgRequest request = new SendMsgRequest();
    request.setM(message);
    return getUserPort().sendMsgRequest(request, getHeaderContext(getAdminSession()));
  }
  
  /**
   * Sets up an external mailbox import in a fixed order: test the server settings, get or create a
   * folder, create the data source in that folder, then start an import. The data source needs the
   * folder id and the import needs the data source id. Only incoming configurations are accepted.
   */
  public void user_CreateMailDataSource(MailServerConfigView view) {
    VNC.AssertNotNull(view, "mail server config");
    
    if (view.getDirection() != MailServerDirection.INCOMING) {
      throw new IllegalArgumentException("Not an incoming mail server config.");
    }
    
    if (!user_TestDataSourceRequest(view))
    {
      throw new InvalidArgumentException("Zimbra failed to test mail server configuration.");
    }
    
    Folder zimbraFolder = user_CreateFolderRequest(view);
    Id zimbraDataSourceId = user_CreateDataSourceRequest(view, zimbraFolder);
    user_ImportDataRequest(zimbraDataSourceId);
    
    // The ids are written back only after every step has succeeded, so a later
    // user_ModifyMailDataSource or user_DeleteMailDataSource call can address the same data source
    // and folder.
    view.setZimbraDataSourceId(zimbraDataSourceId.getId());
    view.setZimbraFolderId(zimbraFolder.getId());
  }
  
  private MdsConnectionType toMDStype(MailServerSocketType st) {
    // Maps the socket type to the data source connection type: SSL to SSL, STARTTLS to TLS, PLAIN
    // to CLEARTEXT. Any other value is rejected with IllegalArgumentException.
    switch(st){
      case SSL:
        return MdsConnectionType.SSL;
      case STARTTLS:
        return MdsConnectionType.TLS;
      case PLAIN:
        return MdsConnectionType.CLEARTEXT;
     default:
        throw new IllegalArgumentException("Unsupported MailServerSocketType '" + st + "'");
    }
  }
  
  private MailPop3DataSource createDSDescriptorPOP3(MailServerConfigView mailServerConfig)
  {
    MailPop3DataSource dsDescriptor = new MailPop3DataSource();
    fillDSDescriptor(dsDescriptor, mailServerConfig);
    return dsDescriptor;
  }
  
  private MailImapDataSource createDSDescriptorIMAP(MailServerConfigView mailServerConfig)
  {
    MailImapDataSource dsDescriptor = new MailImapDataSource();
    fillDSDescriptor(dsDescriptor, mailServerConfig);
    return dsDescriptor;
  }
  
  /**
   * Fills the fields shared by POP3 and IMAP descriptors. The source is always created enabled,
   * and the mail address doubles as the "from" display text.
   */
  private void fillDSDescriptor(MailDataSource dsDescriptor, MailServerConfigView mailServerConfig) {
    dsDescriptor.setEmailAddress(mailServerConfig.getMailAddress());
    dsDescriptor.setHost(mailServerConfig.getHostName());
    dsDescriptor.setPort(mailServerConfig.getPort());
    dsDescriptor.setUsername(mailServerConfig.getUsername());
    dsDescriptor.setPassword(mailServerConfig.getPassword());
    dsDescriptor.setConnectionType(toMDStype(mailServerConfig.getSocketType()));
    dsDescriptor.setIsEnabled(true);
    dsDescriptor.setFromDisplay(mailServerConfig.getMailAddress());
  }
  
  /**
   * Sends the POP3 or IMAP descriptor for a server-side connection test; any other protocol is
   * rejected before the call. The test counts as passed when the server reports success or returns
   * no error text. For example, success false with an empty error still gives true.
   */
  private boolean user_TestDataSourceRequest(final MailServerConfigView incomingMailServerConfig)
  {
    TestDataSourceResponse response = doZimbraCall(TestDataSourceRequest.class, new ZimbraUserCall<TestDataSourceResponse, TestDataSourceRequest>() {
      public TestDataSourceResponse method(TestDataSourceRequest request, HeaderContext hc, ZcsPortType service) {
        if (incomingMailServerConfig.getProtocol() == MailServerProtocol.POP3){
          request.setPop3(createDSDescriptorPOP3(incomingMailServerConfig));
        }
        else if (incomingMailServerConfig.getProtocol() == MailServerProtocol.IMAP){
          request.setImap(createDSDescriptorIMAP(incomingMailServerConfig));
        }
        else { 
          throw new IllegalArgumentException("Unsupported MailServerProtocol '" + incomingMailServerConfig.getProtocol() + "'");
        }
        return service.testDataSourceRequest(request, hc);
        }
      });
    info("user_TestDataSourceRequest(" + incomingMailServerConfig + ") = (" + response.isSuccess() + ", " + response.getError() + ")");

    return response.isSuccess() || StringUtils.isEmpty(response.getError());
  }
  
  private Folder user_CreateFolderRequest(final MailServerConfigView incomingMailServerConfig) {
	  // Reuses a folder whose path equals the mail address if one exists, so running setup twice
	  // for the same address does not create a second folder.
	  Folder currentFolder = user_tryGetFolder(incomingMailServerConfig);
	  if (currentFolder != null)
		  return currentFolder;
	  
	  
	  CreateFolderResponse response = doZimbraCall(CreateFolderRequest.class, new ZimbraUserCall<CreateFolderResponse, CreateFolderRequest>() {
	      public CreateFolderResponse method(CreateFolderRequest request, HeaderContext hc, ZcsPortType service) {
	        // Only the name is set and no parent id, and the name is the mail address, matching
	        // the path that user_tryGetFolder looks for.
	        NewFolderSpec folder =  new NewFolderSpec();
	        folder.setName(incomingMailServerConfig.getMailAddress());
	        request.setFolder(folder);
	        return service.createFolderRequest(request, hc);
	      }
	    });
		return response.getFolder();
  }
  
  private Id user_CreateDataSourceRequest(final MailServerConfigView incomingMailServerConfig, final Folder folder)
  {
    VNC.AssertNotNull(incomingMailServerConfig, "mail server config");
    VNC.AssertNotNull(folder, "zimbra folder config");
    // The protocol is checked before any server call, so an unsupported protocol fails fast. The
    // callback repeats the check.
    if (!(incomingMailServerConfig.getProtocol() == MailServerProtocol.POP3 ||
    	incomingMailServerConfig.getProtocol() == MailServerProtocol.IMAP))
    {
      throw new IllegalArgumentException("Protocol not supported for zimbra data source : '" + incomingMailServerConfig.getProtocol() + "'");
    }
    
    CreateDataSourceResponse response = doZimbraCall(CreateDataSourceRequest.class, new ZimbraUserCall<CreateDataSourceResponse, CreateDataSourceRequest>() {
      public CreateDataSourceResponse method(CreateDataSourceRequest request, HeaderContext hc, ZcsPortType service) {
        if (incomingMailServerConfig.getProtocol() == MailServerProtocol.POP3){
          MailPop3DataSource dsDescriptor = createDSDescriptorPOP3(incomingMailServerConfig);
          // The data source is bound to the folder by its id, and it takes the folder's name,
          // which is the mail address.
          dsDescriptor.setL(folder.getId());
          dsDescriptor.setName(folder.getName());
          request.setPop3(dsDescriptor);
        }
        else if (incomingMailServerConfig.getProtocol() == MailServerProtocol.IMAP){
          MailImapDataSource dsDescriptor = createDSDescriptorIMAP(incomingMailServerConfig);
          dsDescriptor.setL(folder.getId());
          dsDescriptor.setName(folder.getName());
          request.setImap(dsDescriptor);
        }
        else { 
          throw new IllegalArgumentException("Unsupported MailServerProtocol '" + incomingMailServerConfig.getProtocol() + "'");
        }
        return service.createDataSourceRequest(request, hc);
      }
    });
    
    // The id is read from the response field that matches the protocol that was sent.
    if (incomingMailServerConfig.getProtocol() == MailServerProtocol.POP3)
    {
      return response.getPop3();
    }
    else
    {
      return response.getImap();
    }
  }
  
  /**
   * Lists every data source of the current user and compares ids exactly. The list call fails
   * hard, so a server error throws instead of returning false.
   */
  public boolean user_DataSourceExists(String dataSourceId) {
    VNC.AssertNotNullOrEmpty(dataSourceId, "dataSourceId");
    debug("user_DataSourceExists(" + dataSourceId + ")");
    GetDataSourcesResponse datasources = doZimbraCall(GetDataSourcesRequest.class, new ZimbraUserCall<GetDataSourcesResponse, GetDataSourcesRequest>() {
      public GetDataSourcesResponse method(GetDataSourcesRequest request, HeaderContext hc, ZcsPortType service) {
        return service.getDataSourcesRequest(request, hc);
      }
    });
    
    for (MailDataSource ds : datasources.getImapOrPop3OrCaldav()) {
      if (dataSourceId.equals(ds.getId())) {
        debug("user_DataSourceExists(" + dataSourceId + ") yes : " + ds.getId());
        return true;
      } else {
        debug("user_DataSourceExists(" + dataSourceId + ") no  : " + ds.getId());
      }
    }
    debug("user_DataSourceExists(" + dataSourceId + ") = false");
    return false;
  }
  
  /**
   * Asks the server to start importing for one data source, identified by its id only. The call
   * fails hard.
   */
  private void user_ImportDataRequest(Id zimbraDataSourceId)
  {
    final Id dataSourceId = zimbraDataSourceId;
    doZimbraCall(ImportDataRequest.class, new ZimbraUserCall<ImportDataResponse, ImportDataRequest>() {
      public ImportDataResponse method(ImportDataRequest request, HeaderContext hc, ZcsPortType service) {
        ImapDataSourceNameOrId imapDataSourceNameOrId = new ImapDataSourceNameOrId();
        imapDataSourceNameOrId.setId(dataSourceId.getId());
        request.getImapOrPop3OrCaldav().add(imapDataSourceNameOrId);
        return service.importDataRequest(request, hc);
      }
    });
  }
  
  /**
   * Re-tests the settings first. If the test does not pass, nothing is modified and no error is
   * raised. On success, the stored data source id is reused with a freshly built descriptor, so
   * host, port, credentials and connection type are all rewritten, and then a new import is
   * started.
   */
  public void user_ModifyMailDataSource(final MailServerConfigView incomingMailServerConfig)
  {
    VNC.AssertNotNull(incomingMailServerConfig, "mail server config");
    VNC.AssertNotNullOrEmpty(incomingMailServerConfig.getZimbraDataSourceId(), "mail server config has no zimbra data source id");
    if (user_TestDataSourceRequest(incomingMailServerConfig))
    {
      debug("user_ModifyMailDataSource():" + incomingMailServerConfig);
      ModifyDataSourceResponse response = doZimbraCall(ModifyDataSourceRequest.class, new ZimbraUserCall<ModifyDataSourceResponse, ModifyDataSourceRequest>() {
        public ModifyDataSourceResponse method(ModifyDataSourceRequest request, HeaderContext hc, ZcsPortType service) {
          if (incomingMailServerConfig.getProtocol() == MailServerProtocol.POP3){
            MailPop3DataSource dsDescriptor = createDSDescriptorPOP3(incomingMailServerConfig);
            dsDescriptor.setId(incomingMailServerConfig.getZimbraDataSourceId());
            request.setPop3(dsDescriptor);
          }
          else if (incomingMailServerConfig.getProtocol() == MailServerProtocol.IMAP){
            MailImapDataSource dsDescriptor = createDSDescriptorIMAP(incomingMailServerConfig);
            dsDescriptor.setId(incomingMailServerConfig.getZimbraDataSourceId());
            request.setImap(dsDescriptor);
          }
          else { 
            throw new IllegalArgumentException("Unsupported MailServerProtocol '" + incomingMailServerConfig.getProtocol() + "'");
          }
          return service.modifyDataSourceRequest(request, hc);
        }
      });
      debug("user_ModifyMailDataSource(): Response " + response.toString());
      Id id = new Id();
      id.setId(incomingMailServerConfig.getZimbraDataSourceId());
      user_ImportDataRequest(id);
    }
  }
  
  /**
   * Deletes the data source and then its folder, each only when the config holds the matching id;
   * missing ids are just warned about. The result is true when the data source delete was sent,
   * whatever happened to the folder.
   */
  public boolean user_DeleteMailDataSource(MailServerConfigView incomingMailServerConfig)
  {
    VNC.AssertNotNull(incomingMailServerConfig, "mail server config");
    debug("user_DeleteMailDataSource(" + incomingMailServerConfig + ")");
    boolean result = false;
    if (StringUtils.isEmpty(incomingMailServerConfig.getZimbraDataSourceId()))
    {
      warn("user_DeleteMailDataSource(" + incomingMailServerConfig + "): mail server config has no zimbra data source id");
    }
    else
    {
      user_DeleteDataSourceRequest(incomingMailServerConfig.getZimbraDataSourceId());
      result = true;
    }
    
    if (StringUtils.isEmpty(incomingMailServerConfig.getZimbraFolderId()))
    {
      warn("user_DeleteMailDataSource(" + incomingMailServerConfig + "): mail server config has no zimbra folder id");
    }
    else
    {
      user_DeleteFolder(incomingMailServerConfig.getZimbraFolderId());
    }
    return result;
  }
  
  public void user_TryDeleteMailDataSourceAndFolderByName(UserAccount account, String incomingMailServer) {
    // intentionally does nothing
  }
  
  /**
   * Deletes one data source by id. It fails hard, so a rejected delete propagates and the folder
   * step in the caller is not reached.
   */
  private void user_DeleteDataSourceRequest(final String zimbraDataSourceId)
  {
    DeleteDataSourceResponse deleteDataSourceResponse = doZimbraCall(DeleteDataSourceRequest.class, new ZimbraUserCall<DeleteDataSourceResponse, DeleteDataSourceRequest>() {
      public DeleteDataSourceResponse method(DeleteDataSourceRequest request, HeaderContext hc, ZcsPortType service) {
        ImapDataSourceNameOrId id = new ImapDataSourceNameOrId();
        id.setId(zimbraDataSourceId);
        request.getImapOrPop3OrCaldav().add(id);
        return service.deleteDataSourceRequest(request, hc);
      }
    });
    debug("DeleteDataSourceRequest = " + deleteDataSourceResponse.toString());
  }
  
  /**
   * Uses the generic folder action with the "delete" op on the folder id; it fails hard.
   */
  private void user_DeleteFolder(final String zimbraFolderId)
  {
    FolderActionResponse folderActionResponse = doZimbraCall(FolderActionRequest.class, new ZimbraUserCall<FolderActionResponse, FolderActionRequest>() {
      public FolderActionResponse method(FolderActionRequest request, HeaderContext hc, ZcsPortType service) {
          FolderActionSelector folderActionSelector = new FolderActionSelector();
          folderActionSelector.setId(zimbraFolderId);
          folderActionSelector.setOp("delete");
          request.setAction(folderActionSelector);
          return service.folderActionRequest(request, hc);
        }
      });
    debug("FolderActionRequest = " + folderActionResponse.toString());
  }
  
  /**
   * Looks a folder up by path, using the mail address as the path. Any failure, including a
   * missing folder, yields null because failOnError is false.
   */
  private Folder user_tryGetFolder(final MailServerConfigView incomingMailServerConfig)
  {
    GetFolderResponse response = doZimbraCall(GetFolderRequest.class, new ZimbraUserCall<GetFolderResponse, GetFolderRequest>() {
      public GetFolderResponse method(GetFolderRequest request, HeaderContext hc, ZcsPortType service) {
        GetFolderSpec folderSpec = new GetFolderSpec();
        folderSpec.setPath(incomingMailServerConfig.getMailAddress());
        request.setFolder(folderSpec);
        return service.getFolderRequest(request, hc);
      }      
    }, false);
    Folder folder = null;
    if (response != null)
    {
      folder = response.getFolder();
    }
    debug("user_tryGetFolder(" + incomingMailServerConfig + ") = " + folder);
    return folder;
  }
  
  /**
   * Looks a folder up by id. As in the path lookup, a failure yields null rather than an
   * exception.
   */
  public Folder user_getFolder(String folderId){
    GetFolderResponse response = doZimbraCall(GetFolderRequest.class, new ZimbraUserCall<GetFolderResponse, GetFolderRequest>() {
      public GetFolderResponse method(GetFolderRequest request, HeaderContext hc, ZcsPortType service) {
        GetFolderSpec folderSpec = new GetFolderSpec();
        folderSpec.setL(folderId);
        request.setFolder(folderSpec);
        return service.getFolderRequest(request, hc);
      }      
    }, false);
    Folder folder = null;
    if (response != null)
    {
      folder = response.getFolder();
    }
    return folder;
  }
  
  public GetFolderResponse user_getEmailFolderStructure() {
    debug("called: user_getEmailFolderStructure()");
    // Fixed view names select which kind of folders the tree contains: "message", "contact" and
    // "appointment".
    return user_getFolderStructure("message");
  }

  public GetFolderResponse user_getContactsFolderStructure() {
    debug("called: getContactsFolderStructure()");
    return user_getFolderStructure("contact");
  }

  public GetFolderResponse user_getCalendarsFolderStructure() {
    debug("called: user_getCalendarsFolderStructure()");
    return user_getFolderStructure("appointment");
  }
  
  /**
   * Requests the tree from the root path "/" filtered by view, with depth -1 instead of the 0 used
   * by the single-folder lookups. A failed call returns null.
   */
  public GetFolderResponse user_getFolderStructure(final String view) {
    debug("called: getFolderStructure(" + view + ")");
    GetFolderResponse response = doZimbraCall(GetFolderRequest.class, new ZimbraUserCall<GetFolderResponse, GetFolderRequest>() {
      public GetFolderResponse method(GetFolderRequest request, HeaderContext hc, ZcsPortType service) {
        GetFolderSpec folderSpec = new GetFolderSpec();
        folderSpec.setPath("/");
        request.setFolder(folderSpec);
        request.setDepth(-1);
        request.setView(view);
        return service.getFolderRequest(request, hc);
      }      
    }, false);
    return response;
  }
  
  /**
   * Get the folder given by uuid or path (root if neither) with its sub folders down to depth.
   */
  public GetFolderResponse user_getFolderStructure(final String view, final String folderUuid, final String path, final int depth) {
    debug("called: user_getFolderStructure(" + view + "," + folderUuid + "," + path + "," + depth + ")");
    return doZimbraCall(GetFolderRequest.class, new ZimbraUserCall<GetFolderResponse, GetFolderRequest>() {
      public GetFolderResponse method(GetFolderRequest request, HeaderContext hc, ZcsPortType service) {
        GetFolderSpec folderSpec = new GetFolderSpec();
        folderSpec.setUuid(folderUuid);
        folderSpec.setPath(path);
        request.setFolder(folderSpec);
        request.setDepth(depth);
        request.setView(view);
        return service.getFolderRequest(request, hc);
      }      
    }, false);
  }
  
  public Folder user_getFolderByUuid(String folderUuid) {
    // Passing a null view, no path and depth 0 asks for the folder alone, identified by uuid;
    // user_moveItem uses this to translate a uuid into a folder id.
    GetFolderResponse response = user_getFolderStructure(null, folderUuid, null, 0);
    return response == null ? null : response.getFolder();
  }
  
  public Folder user_getFolderByPath(String path) {
    GetFolderResponse response = user_getFolderStructure(null, null, path, 0);
    return response == null ? null : response.getFolder();
  }
  
  /**
   * A null folder leaves the folder filter unset, so contacts are not restricted to one folder.
   */
  public GetContactsResponse user_getAllContacts() {
    return user_getContactsByFolder(null);
  }
  
  public GetContactsResponse user_getContactsByFolder(String folderId) {
    final String func_folderId = folderId;
    GetContactsResponse response = doZimbraCall(GetContactsRequest.class, new ZimbraUserCall<GetContactsResponse, GetContactsRequest>() {
      public GetContactsResponse method(GetContactsRequest request, HeaderContext hc, ZcsPortType service) {
        if (func_folderId != null) {
          request.setL(func_folderId);
        }
        return service.getContactsRequest(request, hc);
      }
    }, false);
    return response;
  }
  
  public GetContactsResponse user_getContactById(String id) {
    final String contactId = id;
    // Selects a single contact through the cn id list. The response may hold no contact, and a
    // failed call returns null.
    GetContactsResponse response = doZimbraCall(GetContactsRequest.class, new ZimbraUserCall<GetContactsResponse, GetContactsRequest>() {
      public GetContactsResponse method(GetContactsRequest request, HeaderContext hc, ZcsPortType service) {
        Id zimId = new Id();
        zimId.setId(contactId);
        request.getCn().add(zimId);
        return service.getContactsRequest(request, hc);
      }
    }, false);
    return response;
  }
  
  /**
   * Passes the spec through unchanged; null is returned when the call fails.
   */
  public CreateContactResponse user_createContact(ContactSpec contactSpec) {
    final ContactSpec cs = contactSpec;
    CreateContactResponse response = doZimbraCall(CreateContactRequest.class, new ZimbraUserCall<CreateContactResponse, CreateContactRequest>() {
      public CreateContactResponse method(CreateContactRequest request, HeaderContext hc, ZcsPortType service) {
        request.setCn(cs);
        return service.createContactRequest(request, hc);
      }
    }, false);
    return response;
  }
  
  public ModifyContactResponse user_modifyContact(ModifyContactSpec contactSpec) {
    final ModifyContactSpec cs = contactSpec;
    ModifyContactResponse response = doZimbraCall(ModifyContactRequest.class, new ZimbraUserCall<ModifyContactResponse, ModifyContactRequest>() {
      public ModifyContactResponse method(ModifyContactRequest request, HeaderContext hc, ZcsPortType service) {
        request.setCn(cs);
        return service.modifyContactRequest(request, hc);
      }
    }, false);
    return response;
  }
  
  /**
   * Move contact record to folder.
   */
  public ContactActionResponse user_moveContacts(String contactId, String folderId)
  {
    ContactActionSelector cs = new ContactActionSelector();
    cs.setId(contactId);
    cs.setOp("move");
    cs.setL(folderId);
    return user_doContactAction(cs);
  }
  
  /**
   * Delete contact record.
   */
  public ContactActionResponse user_deleteContacts(String contactId)
  {
    ContactActionSelector cs = new ContactActionSelector();
    cs.setId(contactId);
    cs.setOp("delete");
    return user_doContactAction(cs);
  }
  
  /**
   * Shared by the move and delete helpers above; the op and target in the selector decide what
   * happens. Failure returns null.
   */
  public ContactActionResponse user_doContactAction(ContactActionSelector actionSelector)
  {
    final ContactActionSelector cas = actionSelector;
    ContactActionResponse response = doZimbraCall(ContactActionRequest.class, new ZimbraUserCall<ContactActionResponse, ContactActionRequest>() {
      public ContactActionResponse method(ContactActionRequest request, HeaderContext hc, ZcsPortType service) {
        request.setAction(cas);
        return service.contactActionRequest(request, hc);
      }
    }, false);
    return response;
  }
  
  public InputStream user_getContactImage(String contactId, String imageType) throws IOException
  {
    // The contact image is fetched over plain HTTP as one part of the contact. Id and part are
    // appended to the query string as given.
    return user_getFile("?auth=co&id=" + contactId + "&part=" + imageType);
  }
  
  /**
   * Builds the URL from SiteConfig.Zimbra settings, not from this instance's AccessConfig, and
   * appends path verbatim, so path must already be a valid query fragment. Authentication uses the
   * current thread session's token as the ZM_AUTH_TOKEN cookie. The caller owns the returned
   * stream and must close it.
   */
  public InputStream user_getFile(String path) throws IOException
  {
    String authToken = m_data.getThreadContextSession().ZimbraSession.getAuthToken();
    URLConnection connection = new URL(
        SiteConfig.Zimbra.getZimbraProtocol()
        + "://"
        + SiteConfig.Zimbra.getZimbraHost()
        + SiteConfig.Zimbra.getZimbraServiceHome()
        + path
        ).openConnection();
    connection.setRequestProperty("Cookie", "ZM_AUTH_TOKEN=" + authToken);
    connection.connect();
    return connection.getInputStream();
  }
  
  /**
   * Returns true only when the account exists and has zimbraIsAdminAccount set to "true", compared
   * without regard to case. A lookup failure reads as not an admin.
   */
  public boolean isZimbraAdmin(String zimbraAccountName)
  {
    AccountInfo accountInfo = admin_getAccountInfoByUserName(zimbraAccountName, false);
    if (accountInfo == null)
    {
      return false;
    }
    for(Object attr : accountInfo.getA())
    {
      biz.evvimex.zimbraconnector.zimbraAdmin.Attr attr2 = (biz.evvimex.zimbraconnector.zimbraAdmin.Attr) attr;
      if ("zimbraIsAdminAccount".equals(attr2.getN()) && "true".equalsIgnoreCase(attr2.getValue()))
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Same check as isZimbraAdmin, but the account is selected by id.
   */
  public boolean isZimbraAdminByID(String zimbraAccountId)
  {
    AccountInfo accountInfo = admin_getAccountInfoById(zimbraAccountId, false);
    if (accountInfo == null)
    {
      return false;
    }
    for(Attr attr : accountInfo.getA())
    {
      if ("zimbraIsAdminAccount".equals(attr.getN()) && "true".equalsIgnoreCase(attr.getValue()))
      {
        return true;
      }
    }
    return false;
  }
  
  public GetCalendarItemSummariesResponse user_getCalendarItemSummaries(String calendarFolderId, long from, long to) {
    // Fetches calendar item summaries for one folder between the two given times. Returns null if
    // the call fails.
    return doZimbraCall(
        GetCalendarItemSummariesRequest.class, new ZimbraUserCall<GetCalendarItemSummariesResponse, GetCalendarItemSummariesRequest>() {
      public GetCalendarItemSummariesResponse method(GetCalendarItemSummariesRequest request, HeaderContext hc, ZcsPortType service) {
        request.setL(calendarFolderId);
        request.setS(from);
        request.setE(to);
        return service.getCalendarItemSummariesRequest(request, hc); 
      }
    },
    false); // failOnError=false;
  }
  
  
  /**
   * Sends a search flagged as warmup and discards the response; failures are only logged at debug
   * level.
   */
  public void user_warmupSearchEngine() {
    doZimbraCall(SearchRequest.class, new ZimbraUserCall<SearchResponse, SearchRequest>() {
      public SearchResponse method(SearchRequest request, HeaderContext hc, ZcsPortType service) {
        request.setWarmup(true);
        return service.searchRequest(request, hc);
      }
    },
    false); // failOnError=false;
  }
  
  /**
   * Builds a space-separated search query from the non-null criteria in a fixed order: quoted
   * subject, inid:, appt-start:, then item:. For example, subject Team, invite id 42 and no item
   * id give "\"Team\" inid:42 item:all". The subject is wrapped in quotes without escaping, so a
   * subject that itself contains a quote changes the query.
   */
  public SearchResponse user_searchAppointments_base(String itemId, String subject, String inviteId, Long startDate, Long fromMillis, Long toMillis, boolean returnUidsOnly) {
    List<String> query = new ArrayList<String>();
    if (subject != null)
    {
      query.add("\"" + subject + "\"");
    }
    if (inviteId != null)
    {
      query.add("inid:" + inviteId);
    }
    if (startDate != null)
    {
      // SimpleDateFormat is not thread-safe, so the shared formatter is used only inside a block
      // synchronized on it. This format has no time zone set, so the date uses the JVM default
      // zone.
      synchronized (ZIMBRA_SEARCH_DATE) {
        query.add("appt-start:" + ZIMBRA_SEARCH_DATE.format(new Date(startDate.longValue())));
      }
    }
    
    if (itemId != null)
    {
      query.add("item:(" + itemId + ")");
    }
    else
    {
      query.add("item:all");
    }
    
    String finalQuery = StringUtils.join(query, " ");
    return user_searchAppointments(finalQuery, fromMillis, toMillis, returnUidsOnly);
    
    
  }
  
  public SearchResponse user_searchAppointments_base(String query, Long fromMillis, Long toMillis, boolean returnUidsOnly) {
    return user_searchAppointments(query, fromMillis, toMillis, returnUidsOnly);
  }
  
  /**
   * Searches appointments, expanding recurring instances between fromMillis and toMillis, and asks
   * for at most 1000 hits. In IDS mode only identifiers come back. A failed call returns null.
   */
  public SearchResponse user_searchAppointments(final String query, final Long fromMillis, final Long toMillis, final boolean returnUidsOnly) {
    debug("called: user_searchAppointments(" + query + ", " + fromMillis + ", " + toMillis + ", " + returnUidsOnly + ")");
    return doZimbraCall(SearchRequest.class, new ZimbraUserCall<SearchResponse, SearchRequest>() {
      public SearchResponse method(SearchRequest request, HeaderContext hc, ZcsPortType service) {
        
        request.setTypes("appointment");
        request.setCalExpandInstStart(fromMillis);
        request.setCalExpandInstEnd(toMillis);
        if (returnUidsOnly)
        {
          request.setResultMode("IDS");
        }
        debug("  query: '" + query + "'");
        request.setQuery(query);
        request.setLimit(1000);
        SearchResponse response = service.searchRequest(request, hc);
        if (response.getHitOrCOrM() == null) {
          debug("  nothing found");
        } else {
          debug("  found items: " + response.getHitOrCOrM().size());
        }
       return response;
      }
    },
    false); // failOnError=false;
  }
  
  /**
   * Creates a new message and sends it 
   */
  public SendMsgResponse user_sendEmail(
      String from, String subject, String bodyPlainText, String bodyHtml, List<String> attachmentIds, List<String> toList, List<String> ccList, List<String> bccList) {
    // isDraft false makes createEmailStructure return a MsgToSend, which is what makes the cast
    // valid.
    Msg message = createEmailStructure(false, null, null, from, subject, bodyPlainText, bodyHtml, attachmentIds, toList, ccList, bccList);
    return user_sendEmail((MsgToSend)message);
  }
  
  /**
   * Sends a prepared message under the thread's user session; returns null on failure.
   */
  public SendMsgResponse user_sendEmail(final MsgToSend message) {  
    debug("called: user_sendEmail(" + message + ")");
    return doZimbraCall(SendMsgRequest.class, new ZimbraUserCall<SendMsgResponse, SendMsgRequest>() {
      public SendMsgResponse method(SendMsgRequest request, HeaderContext hc, ZcsPortType service) {
        request.setM(message);
       return service.sendMsgRequest(request, hc);
      }
    },
    false); // failOnError=false;
  }
  
  public SaveDraftResponse user_saveDraft(Long autoSendTime, Integer id, String from, String subject, boolean sendLater, String bodyPlainText, String bodyHtml, List<String> attachmentIds, List<String> toList, List<String> ccList, List<String> bccList)
  {
    // isDraft true makes createEmailStructure return a SaveDraftMsg carrying the given id and
    // auto-send time, so the cast is valid.
    Msg message = createEmailStructure(true, id, autoSendTime, from, subject, bodyPlainText, bodyHtml, attachmentIds, toList, ccList, bccList);
    return user_saveDraft((SaveDraftMsg)message);
  }
  
  /**
   * Saves a prepared draft under the thread's user session; returns null on failure.
   */
  public SaveDraftResponse user_saveDraft(final SaveDraftMsg message) {  
    debug("called: user_saveDraft(" + message + ")");
    return doZimbraCall(SaveDraftRequest.class, new ZimbraUserCall<SaveDraftResponse, SaveDraftRequest>() {
      public SaveDraftResponse method(SaveDraftRequest request, HeaderContext hc, ZcsPortType service) {
        request.setM(message);
       return service.saveDraftRequest(request, hc);
      }
    },
    false); // failOnError=false;
  }
  
  /**
   * Creates or updates a draft. Addresses are comma separated lists, uploadIds are new attachments,
   * keepPartNumbers the attachments of the existing draft to keep.
   */
  public SaveDraftResponse user_saveDraft(Integer id, String from, String replyTo, String to, String cc, String bcc, String subject, String bodyPlainText, String bodyHtml, String uploadIds, String[] keepPartNumbers)
  {
    // Called with null sender and null recipient lists, so the only address added is a FROM entry
    // with a null address, which the following clear removes.
    Msg message = createEmailStructure(true, id, null, null, subject, bodyPlainText, bodyHtml, null, null, null, null);
    message.getE().clear(); // the addresses below may carry display names
    addEmailAddresses(message.getE(), from, ReceipientType.FROM);
    addEmailAddresses(message.getE(), replyTo, ReceipientType.REPLY_TO);
    addEmailAddresses(message.getE(), to, ReceipientType.TO);
    addEmailAddresses(message.getE(), cc, ReceipientType.CC);
    addEmailAddresses(message.getE(), bcc, ReceipientType.BCC);
    // The single upload id string becomes a one-element list. The draft id, if any, is used as the
    // source message for kept parts. For example, id 257 with keep {"2","3"} attaches parts 2 and
    // 3 of message 257.
    addAttachments(message, uploadIds == null ? null : Arrays.asList(uploadIds), id == null ? null : id.toString(), keepPartNumbers);
    return user_saveDraft((SaveDraftMsg)message);
  }
  
  /**
   * Sends an existing draft by id: the message carries only the draft id and the sfd flag, no body
   * or addresses.
   */
  public SendMsgResponse user_sendDraft(final String draftId) {  
    debug("called: user_sendDraft(" + draftId + ")");
    return doZimbraCall(SendMsgRequest.class, new ZimbraUserCall<SendMsgResponse, SendMsgRequest>() {
      public SendMsgResponse method(SendMsgRequest request, HeaderContext hc, ZcsPortType service) {
        request.setM(new MsgToSend());
        request.getM().setDid(draftId);
        request.getM().setSfd(true);
       return service.sendMsgRequest(request, hc);
      }
    },
    false); // failOnError=false;
  }
  
  /**
   * Builds a MsgToSend, or a SaveDraftMsg when isDraft is set, with subject, body, upload
   * attachments and addresses. Plain text and HTML together become a multipart/alternative with
   * the plain part first; a single body becomes the top part directly; no body leaves the mime
   * part null. A FROM entry is added even when from is null, followed by TO, CC and BCC entries in
   * list order.
   */
  public Msg createEmailStructure(boolean isDraft, Integer id, Long autoSendTime, String from, String subject, String bodyPlainText, String bodyHtml, List<String> attachmentIds, List<String> toList, List<String> ccList, List<String> bccList) {
    debug("called: createEmailStructure('" + isDraft + "','" + id + "','" + autoSendTime + "','" +  from + "','" +  subject + "','" +  bodyPlainText + "','" +  bodyHtml + "','" +  attachmentIds+ "','" +  toList + "','" +  ccList + "','" + bccList + "')" );
    Msg message = null;
    if(isDraft) {
      SaveDraftMsg result = new SaveDraftMsg();
      result.setAutoSendTime(autoSendTime);
      result.setId(id);
      message = result;
    }else {
      message = new MsgToSend();
    }
    
    // Set subject.
    message.setSu(subject);
    
    MimePartInfo planeTextMimePart = null;
    MimePartInfo htmlMimePart = null;
    
    if (bodyPlainText != null)
    {
      planeTextMimePart = new MimePartInfo();
      planeTextMimePart.setCt("text/plain");
      planeTextMimePart.setContent(bodyPlainText);
    }
    
    if (bodyHtml != null)
    {
      htmlMimePart = new MimePartInfo();
      htmlMimePart.setCt("text/html");
      htmlMimePart.setContent(bodyHtml);
    }
    
    if (attachmentIds != null) {
      // Upload ids are comma-joined. An empty list, or one holding only empty strings, joins to an
      // empty string, and then no attachment block is set: [] and [""] both give no attachment,
      // while ["u1","u2"] gives "u1,u2".
      String joinedAttachmentIds = String.join(",", attachmentIds);
      if(!StringUtils.isEmpty(joinedAttachmentIds)) {
        message.setAttach(new AttachmentsInfo());
        message.getAttach().setAid(joinedAttachmentIds);
      }
    }
    
    MimePartInfo contentMimePartInfo = null;

    if (planeTextMimePart != null && htmlMimePart != null)
    {
      contentMimePartInfo = new MimePartInfo();
      contentMimePartInfo.setCt("multipart/alternative");

      contentMimePartInfo.getMp().add(planeTextMimePart);
      contentMimePartInfo.getMp().add(htmlMimePart);
    }
    else
    {
      if (planeTextMimePart != null)
      {
        contentMimePartInfo = planeTextMimePart;
      }
      else if (htmlMimePart != null)
      {
        contentMimePartInfo = htmlMimePart;
      }
    }
    
    MimePartInfo topLevelMimePart = null;
    
    if (contentMimePartInfo != null)
    {
      topLevelMimePart = contentMimePartInfo;
    }
    
    message.setMp(topLevelMimePart);

    // Append email addresses from parameter.
    message.getE().add(createEmailAddressObject(from, ReceipientType.FROM));
    
    if (toList != null)
    {
      for(String to: toList)
      {
        message.getE().add(createEmailAddressObject(to, ReceipientType.TO));
      } 
    }
    
    if (ccList != null)
    {
      for(String cc: ccList)
      {
        message.getE().add(createEmailAddressObject(cc, ReceipientType.CC));
      }
    }
    
    if (bccList != null)
    {
      for(String bcc: bccList)
      {
        message.getE().add(createEmailAddressObject(bcc, ReceipientType.BCC));
      }
    }
    
    return message;
    
  }
  
  /**
   * Parses a comma-separated address list in non-strict mode, so display-name forms are accepted.
   * Each address becomes one entry with the address in A and the display name in P. Blank input
   * adds nothing, and a parse error becomes an InvalidArgumentException.
   */
  private void addEmailAddresses(List<EmailAddrInfo> to, String addresses, ReceipientType type)
  {
    if (StringUtils.isBlank(addresses))
    {
      return;
    }
    try {
      for (InternetAddress address : InternetAddress.parse(addresses, false))
      {
        EmailAddrInfo info = createEmailAddressObject(address.getAddress(), type);
        info.setP(address.getPersonal());
        to.add(info);
      }
    } catch (AddressException ex) {
      throw new InvalidArgumentException("invalid e-mail address list '" + addresses + "': " + ex.getMessage());
    }
  }
  
  /**
   * Attaches uploads (ids from user_uploadFile) and parts of an existing message (messageId) to a message.
   */
  private static void addAttachments(Msg message, Collection<String> uploadIds, String messageId, String[] keepPartNumbers)
  {
    String aid = uploadIds == null ? null : StringUtils.join(uploadIds, ",");
    // With no upload ids and no kept parts, the message keeps no attachment block at all rather
    // than an empty one.
    if (StringUtils.isEmpty(aid) && (keepPartNumbers == null || keepPartNumbers.length == 0))
    {
      return;
    }
    message.setAttach(new AttachmentsInfo());
    if (StringUtils.isNotEmpty(aid))
    {
      message.getAttach().setAid(aid);
    }
    // Each kept part points back to messageId. With a null messageId the part entries carry no
    // message reference.
    if (keepPartNumbers != null)
    {
      for (String part : keepPartNumbers)
      {
        MimePartAttachSpec mp = new MimePartAttachSpec();
        mp.setMid(messageId);
        mp.setPart(part);
        message.getAttach().getMp().add(mp);
      }
    }
  }
  
  /**
   * Maps the recipient kind to its short wire code through ReceipientType.value; the address is
   * stored as given.
   */
  private EmailAddrInfo createEmailAddressObject(String emailAddress, ReceipientType type)
  {
    debug("called: createEmailAddressObject(" + emailAddress + "," + type + ")");
    EmailAddrInfo message = new EmailAddrInfo();
    message.setA(emailAddress);
    message.setT(type.value);
    return message;  
  }
  
  /**
   * Fetches one message by id. getRaw is passed through and may be null. A failed call returns
   * null.
   */
  public GetMsgResponse user_getEmail(final String id, final Boolean getRaw) {
    debug("called: user_getEmail(" + id + "," + getRaw + ")");
    return doZimbraCall(GetMsgRequest.class, new ZimbraUserCall<GetMsgResponse, GetMsgRequest>() {
      public GetMsgResponse method(GetMsgRequest request, HeaderContext hc, ZcsPortType service) {
        MsgSpec message = new MsgSpec();
        message.setId(id);
        message.setRaw(getRaw);
        request.setM(message);
       return service.getMsgRequest(request, hc);
      }
    },
    false); // failOnError=false;
    
  }
  
  /**
   * Downloads a message part through the same cookie-authenticated HTTP path as user_getFile.
   * Unlike the contact image, the query has no auth parameter.
   */
  public InputStream user_getEmailPart(String messageId, String part) throws IOException
  {
    return user_getFile("?id="+messageId+"&part="+part);
  }
  
  /**
   * Uploads one file by multipart POST to the configured upload path with fmt=raw,extended. It
   * authenticates with the thread session's token cookie and sends the comment as the "note"
   * field. The text reply is parsed into an UploadResult, or null if it does not match the
   * expected format.
   */
  public UploadResult user_uploadFile(InputStream inputStream, String fileName, String comment)  throws IOException {
    debug("called: user_uploadFile(" + inputStream + "," + comment + ")");
    HttpPost uploadFile = new HttpPost(
        SiteConfig.Zimbra.getZimbraProtocol()
        + "://"
        + SiteConfig.Zimbra.getZimbraHost()
        + SiteConfig.Zimbra.getZimbraServiceUpload()
        + "?fmt=raw,extended"
        );
    
    String authToken = m_data.getThreadContextSession().ZimbraSession.getAuthToken();
    uploadFile.setHeader("Cookie", "ZM_AUTH_TOKEN=" +authToken);
    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
    builder.addTextBody("note", comment);
    builder.addBinaryBody(
        "file",
        inputStream,
        ContentType.APPLICATION_OCTET_STREAM,
        fileName
    );
    uploadFile.setEntity(builder.build());

    String response;
    // try-with-resources closes the HTTP client. The caller's input stream is closed here once the
    // response body has been read.
    try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
      HttpResponse httpResponse = httpClient.execute(uploadFile);
      response = EntityUtils.toString(httpResponse.getEntity());
      inputStream.close(); 
    } catch (ClientProtocolException e) {
      // Protocol errors are rethrown as IOException carrying only the message, so the method's
      // callers deal with IOException alone.
      throw new IOException(e.getMessage()); 
    }
    debug("  result: '" + response + "'");
    // response format: <status>,'<client token>',<json list of uploaded parts>
    Matcher m = PATTERN_UPLOAD_RESULT.matcher(response);
    if (m.find()) {
      String jsonResponse = "{" 
          + "status:" + m.group(1)
          + ",clientToken:" + m.group(2)
          + ",mp:" + m.group(3)
          +"}";
      return new Gson().fromJson(jsonResponse, UploadResult.class);
    }
    return null;
  }
  
  /**
   * Each helper builds a selector with one op string (move, trash, spam, delete, read or !read)
   * and the message id, and runs it through user_doMsgAction.
   */
  public MsgActionResponse user_moveEmail(String messageId, String newFolderId) {  
    debug("called: user_moveEmail(" + messageId + "," + newFolderId + ")");
    ActionSelector as = new ActionSelector();
    as.setOp("move");
    as.setId(messageId);
    as.setL(newFolderId);
    return user_doMsgAction(as);
  }
  
  public MsgActionResponse user_moveEmailToTrash(String messageId) {  
    debug("called: user_moveEmailToTrash(" + messageId + ")");
    ActionSelector as = new ActionSelector();
    as.setOp("trash");
    as.setId(messageId);
    return user_doMsgAction(as);
  }
  
  public MsgActionResponse user_moveEmailToSpam(String messageId) {  
    debug("called: user_moveEmailToSpam(" + messageId + ")");
    ActionSelector as = new ActionSelector();
    as.setOp("spam");
    as.setId(messageId);
    return user_doMsgAction(as);
  }
  
  public MsgActionResponse user_deleteEmail(String messageId) {  
    debug("called: user_deleteEmail(" + messageId + ")");
    ActionSelector as = new ActionSelector();
    as.setOp("delete");
    as.setId(messageId);
    return user_doMsgAction(as);
  }
  
  public MsgActionResponse user_markEmailRead(String messageId, boolean readStatus) {  
    debug("called: user_markEmailRead(" + messageId + "," + readStatus + ")");
    ActionSelector as = new ActionSelector();
    // The "!read" op clears the read flag, so false marks the message as unread.
    as.setOp(readStatus ? "read" : "!read");
    as.setId(messageId);
    return user_doMsgAction(as);
  }
  
  /**
   * Runs any message action under the thread's user session; returns null on failure.
   */
  public MsgActionResponse user_doMsgAction(final ActionSelector actionSelector) {  
    debug("called: user_doMsgAction(" + actionSelector + ")");
    return doZimbraCall(MsgActionRequest.class, new ZimbraUserCall<MsgActionResponse, MsgActionRequest>() {
      public MsgActionResponse method(MsgActionRequest request, HeaderContext hc, ZcsPortType service) {
        request.setAction(actionSelector);
       return service.msgActionRequest(request, hc);
      }
    },
    false); // failOnError=false;
    
  }
  
  public ItemActionResponse user_moveItem(String itemId, String targetFolderId) {  
    debug("called: user_moveItem(" + itemId + "," + targetFolderId + ")");
    ActionSelector as = new ActionSelector();
    as.setOp("move");
    as.setId(itemId);
    // Falls back to treating the argument as a folder id when no folder with that uuid is found,
    // so both kinds of argument work, at the cost of one extra lookup per move.
    Folder target = user_getFolderByUuid(targetFolderId); // AXF callers name the target folder by its node name (uuid)
    as.setL(target != null ? target.getId() : targetFolderId);
    return user_doItemAction(as);
  }
  
  /**
   * Rename uses the item action with a new name instead of a target folder.
   */
  public ItemActionResponse user_renameItem(String itemId, String newName) {  
    debug("called: user_renameItem(" + itemId + "," + newName + ")");
    ActionSelector as = new ActionSelector();
    as.setOp("rename");
    as.setId(itemId);
    as.setName(newName);
    return user_doItemAction(as);
  }
  
  public ItemActionResponse user_trashItem(String itemId) {  
    debug("called: user_trashItem(" + itemId + ")");
    ActionSelector as = new ActionSelector();
    as.setOp("trash");
    as.setId(itemId);
    return user_doItemAction(as);
  }
  
  public ItemActionResponse user_deleteItem(String itemId) {  
    debug("called: user_deleteItem(" + itemId + ")");
    ActionSelector as = new ActionSelector();
    as.setOp("delete");
    as.setId(itemId);
    return user_doItemAction(as);
  }
  
  /**
   * Shared runner for the generic item actions above; returns null on failure.
   */
  private ItemActionResponse user_doItemAction(final ActionSelector actionSelector) {  
    return doZimbraCall(ItemActionRequest.class, new ZimbraUserCall<ItemActionResponse, ItemActionRequest>() {
      public ItemActionResponse method(ItemActionRequest request, HeaderContext hc, ZcsPortType service) {
        request.setAction(actionSelector);
       return service.itemActionRequest(request, hc);
      }
    },
    false); // failOnError=false;
  }
  
  /**
   * Part numbers are comma-joined, so ["2","3"] removes parts "2,3" of one message. Returns null
   * on failure.
   */
  public RemoveAttachmentsResponse user_removeAttachments(final String messageId, final List<String> partNumbers) {  
    debug("called: user_removeAttachments(" + messageId + "," + partNumbers + ")");
    return doZimbraCall(RemoveAttachmentsRequest.class, new ZimbraUserCall<RemoveAttachmentsResponse, RemoveAttachmentsRequest>() {
      public RemoveAttachmentsResponse method(RemoveAttachmentsRequest request, HeaderContext hc, ZcsPortType service) {
        request.setM(new MsgPartIds());
        request.getM().setId(messageId);
        request.getM().setPart(StringUtils.join(partNumbers, ","));
       return service.removeAttachmentsRequest(request, hc);
      }
    },
    false); // failOnError=false;
  }
  
  /**
   * Searches messages only, asks for at most 1000 hits, and returns only ids when asked. Returns
   * null on failure.
   */
  public SearchResponse user_searchEmails(String query, boolean returnIdsOnly) {
    debug("called: user_searchEmails(" + query + "," + returnIdsOnly + ")");
    return doZimbraCall(SearchRequest.class, new ZimbraUserCall<SearchResponse, SearchRequest>() {
      public SearchResponse method(SearchRequest request, HeaderContext hc, ZcsPortType service) {
        request.setTypes("message");
        if (returnIdsOnly)
        {
          request.setResultMode("IDS");
        }
        debug("  query: '" + query + "'");
        request.setQuery(query);
        request.setLimit(1000);
        SearchResponse response = service.searchRequest(request, hc);
        if (response.getHitOrCOrM() == null) {
          debug("  nothing found");
        } else {
          debug("  found items: " + response.getHitOrCOrM().size());
        }
       return response;
      }
    },
    false); // failOnError=false;
  }
  
  /**
   * Same as the mail search, but restricted to contacts.
   */
  public SearchResponse user_searchContacts(String query, boolean returnIdsOnly) {
    debug("called: user_searchContacts(" + query + "," + returnIdsOnly + ")");
    return doZimbraCall(SearchRequest.class, new ZimbraUserCall<SearchResponse, SearchRequest>() {
      public SearchResponse method(SearchRequest request, HeaderContext hc, ZcsPortType service) {
        request.setTypes("contact");
        if (returnIdsOnly) {
          request.setResultMode("IDS");
        }
        debug("  query: '" + query + "'");
        request.setQuery(query);
        request.setLimit(1000);
        SearchResponse response = service.searchRequest(request, hc);
        if (response.getHitOrCOrM() == null) {
          debug("  nothing found");
        } else {
          debug("  found items: " + response.getHitOrCOrM().size());
        }
       return response;
      }
    },
    false); // failOnError=false;
  }
  
  /**
   * No type is set here, unlike the typed searches, so the server applies its own default types.
   * At most 1000 hits are asked for.
   */
  public SearchResponse user_search(String query) {
    debug("called: user_search(" + query + ")");
    return doZimbraCall(SearchRequest.class, new ZimbraUserCall<SearchResponse, SearchRequest>() {
      public SearchResponse method(SearchRequest request, HeaderContext hc, ZcsPortType service) {
        debug("  query: '" + query + "'");
        request.setQuery(query);
        request.setLimit(1000);
        SearchResponse response = service.searchRequest(request, hc);
        if (response.getHitOrCOrM() == null) {
          debug("  nothing found");
        } else {
          debug("  found items: " + response.getHitOrCOrM().size());
        }
       return response;
      }
    },
    false); // failOnError=false;
  }
  
  /**
   * Like user_search(String), but the caller chooses the types string and the IDS mode.
   */
  public SearchResponse user_search(final String query, final String types, final boolean returnIdsOnly) {
    debug("called: user_search(" + query + "," + types + "," + returnIdsOnly + ")");
    return doZimbraCall(SearchRequest.class, new ZimbraUserCall<SearchResponse, SearchRequest>() {
      public SearchResponse method(SearchRequest request, HeaderContext hc, ZcsPortType service) {
        request.setTypes(types);
        if (returnIdsOnly)
        {
          request.setResultMode("IDS");
        }
        debug("  query: '" + query + "'");
        request.setQuery(query);
        request.setLimit(1000);
        SearchResponse response = service.searchRequest(request, hc);
        if (response.getHitOrCOrM() == null) {
          debug("  nothing found");
        } else {
          debug("  found items: " + response.getHitOrCOrM().size());
        }
       return response;
      }
    },
    false); // failOnError=false;
  }
  
  /**
   * Both colour forms are passed through as given, and either may be null. Returns null on
   * failure.
   */
  public CreateTagResponse user_createTag(String name, Byte zimbraColor, String rgbColor)
  {
    return doZimbraCall(CreateTagRequest.class, new ZimbraUserCall<CreateTagResponse, CreateTagRequest>() {
      public CreateTagResponse method(CreateTagRequest request, HeaderContext hc, ZcsPortType service) {
        request.setTag(new TagSpec());
        request.getTag().setRgb(rgbColor);
        request.getTag().setColor(zimbraColor);
        request.getTag().setName(name);
        return service.createTagRequest(request, hc);
      }
    },
    false); // failOnError=false;
  }
  
  /**
   * Tags a message through a message action with the "tag" op, naming the tag by name rather than
   * by id.
   */
  public MsgActionResponse user_addTagToEmail(String messageId, String name)
  {
    return doZimbraCall(MsgActionRequest.class, new ZimbraUserCall<MsgActionResponse, MsgActionRequest>() {
      public MsgActionResponse method(MsgActionRequest request, HeaderContext hc, ZcsPortType service) {
        request.setAction(new ActionSelector());
        request.getAction().setId(messageId);
        request.getAction().setTn(name);
        request.getAction().setOp("tag");
        return service.msgActionRequest(request, hc);
      }
    }
    , false); // failOnError=false;
  }
  
  /**
   * Deletes a tag through a tag action that selects the tag by id.
   */
  public TagActionResponse user_deleteTag(final String tagId)
  {
    return doZimbraCall(TagActionRequest.class, new ZimbraUserCall<TagActionResponse, TagActionRequest>() {
      public TagActionResponse method(TagActionRequest request, HeaderContext hc, ZcsPortType service) {
        request.setAction(new ActionSelector());
        request.getAction().setId(tagId);
        request.getAction().setOp("delete");
        return service.tagActionRequest(request, hc);
      }
    }
    , false); // failOnError=false;
  }
  
  public GetTagResponse user_getTags() {
    return doZimbraCall(GetTagRequest.class, new ZimbraUserCall<GetTagResponse, GetTagRequest>() {
      public GetTagResponse method(GetTagRequest request, HeaderContext hc, ZcsPortType service) {
       return service.getTagRequest(request, hc);
      }
    },
    false); // failOnError=false;
  }
  
  /**
   * Fetches an appointment with content and invites included. Failure returns null, and the
   * modify, cancel and reply methods read that null as "not found".
   */
  public GetAppointmentResponse user_getAppointment_base(final String apptId) {
    return doZimbraCall(GetAppointmentRequest.class, new ZimbraUserCall<GetAppointmentResponse, GetAppointmentRequest>() {
      public GetAppointmentResponse method(GetAppointmentRequest request, HeaderContext hc, ZcsPortType service) {
        request.setId(apptId);
        request.setIncludeContent(true);
        request.setIncludeInvites(true);
        return service.getAppointmentRequest(request, hc);
      }
    },
    false); // failOnError=false;
  }
  
  public EventData user_getAppointment(String itemId, boolean fillInviteStatus)
  {
    // Looks the appointment up through an item: search and maps the hits to event data. It returns
    // null when there is no hit and warns when there is more than one hit, returning the first.
    List<EventData> list = ZimbraHelpers.mapToEventData(user_searchAppointments_base(itemId, null, null, null, null, null, false));
    if (fillInviteStatus)
    {
      user_loadAppointmentInviteStatus(list);
    }
    if (list.size() < 1)
    {
      return null;
    }
    if (list.size() > 1)
    {
      warn("user_getAppointment(" + itemId + ") got " + list.size() + " results");
    }
    return list.get(0);
  }
  
  /**
   * Search appointments in the current user's context.
   */
  public List<EventData> user_searchAppointments(String subject, String inviteId, Long startDate, Long fromTime, Long toTime, boolean fillInviteStatus)
  {
    // Runs the criteria search with no item restriction, so the query ends with item:all.
    List<EventData> list = ZimbraHelpers.mapToEventData(user_searchAppointments_base(null, subject, inviteId, startDate, fromTime, toTime, false));
    if (fillInviteStatus)
    {
      user_loadAppointmentInviteStatus(list);
    }
    return list;
  }
  
  /**
   * Loads additional attendee info like free-busy status and participation info.
   * 
   * @param events  list of objects representing calendar events
   */
  public void user_loadAppointmentInviteStatus(List<EventData> events)
  {
    VNC.AssertNotNull(events, "events");
    // Groups the events by Zimbra id so that each appointment is fetched once, even if several
    // events share it. Events without an id are skipped.
    Map<String, List<EventData>> mapEvents = new HashMap<>();
    for(EventData event : events)
    {
      if (StringUtils.isNotEmpty(event.zimbraId))
      {
        if (!mapEvents.containsKey(event.zimbraId))
        {
          mapEvents.put(event.zimbraId, new ArrayList<EventData>());
        }
        mapEvents.get(event.zimbraId).add(event);
      }
    }
    for(String zimbraId : mapEvents.keySet())
    {
      GetAppointmentResponse event = user_getAppointment_base(zimbraId);
      if (event == null || event.getAppt() == null || event.getAppt().getInv() == null) continue;
      List<String> mandatoryAttendees = new ArrayList<>();
      List<String> optionalAttendees = new ArrayList<>();
      Map<String, ParticipationStatus> participationStates = new HashMap<>();
      String freeBusy = null;
      // Across all invitations, free/busy comes from the first non-null value. Attendees are
      // appended from every invitation, and the participation map is keyed by address, so a later
      // invitation overwrites an earlier state for the same attendee.
      for(Invitation invitation : event.getAppt().getInv())
      {
        if (freeBusy == null)
        {
          freeBusy = invitation.getComp().getFb();
        }
        for(CalendarAttendee cAttendee : invitation.getComp().getAt())
        {
          // Only the role matching ParticipationType.REQUIRED counts as mandatory; any other role,
          // including a missing one, is treated as optional.
          if (ParticipationType.REQUIRED.value.equals(cAttendee.getRole()))
          {
            mandatoryAttendees.add(cAttendee.getA());
          }
          else
          {
            optionalAttendees.add(cAttendee.getA());
          }
          participationStates.put(cAttendee.getA(), ParticipationStatus.getByZimbraValue(cAttendee.getPtst()));
        }
      }
      
      // The collected values replace, rather than merge with, the lists already held by each
      // event. Free/busy is left as it was when no invitation supplied one.
      for(EventData eventData : mapEvents.get(zimbraId))
      {
        if (freeBusy != null)
        {
          eventData.freeBusyState = FreeBusyState.getByZimbraValue(freeBusy);
        }
        eventData.mandatoryAttendees.clear();
        eventData.mandatoryAttendees.addAll(mandatoryAttendees);
        eventData.optionalAttendees.clear();
        eventData.optionalAttendees.addAll(optionalAttendees);
        eventData.participationStates.clear();
        eventData.participationStates.putAll(participationStates);
      }
    }
  }
  
  /**
   * Passes the time range, the id and address strings, and the calendar item to exclude straight
   * into the request. Returns null on failure.
   */
  public GetFreeBusyResponse user_getFreeBusy(Long startTime, Long endTime, String accountIds, String accountEmails, String ignoredCalendarItemId)
  {
    debug("called: user_getFreeBusy(" + startTime + "," + endTime + "," + accountIds + "," + accountEmails + "," + ignoredCalendarItemId + ")");
    return doZimbraCall(GetFreeBusyRequest.class, new ZimbraUserCall<GetFreeBusyResponse, GetFreeBusyRequest>() {
      public GetFreeBusyResponse method(GetFreeBusyRequest request, HeaderContext hc, ZcsPortType service) {
        request.setS(startTime);
        request.setE(endTime);
        request.setId(accountIds);
        request.setName(accountEmails);
        request.setExcludeUid(ignoredCalendarItemId);
        return service.getFreeBusyRequest(request, hc);
      }
    },
    false); // failOnError=false;
  }
  
  /**
   * Creates a calendar event and stores the zimbra id of the created event in the event data.
   */
  public void user_createAppointment(EventData eventData)
  {
    // Fixed choices here are no folder, not a draft, status CONFIRMED, and the event name used as
    // the subject. startTime and endTime must be non-null because getTime is called on them
    // directly.
    CreateAppointmentResponse response = user_createAppointment(
          eventData.organizer, 
          null, // folderId
          eventData.name, 
          eventData.startTime.getTime(), 
          eventData.endTime.getTime(), 
          eventData.isAllDay,
          false, // draft
          eventData.freeBusyState, 
          InviteStatus.CONFIRMED,
          eventData.description,
          null, // description html
          eventData.name, // subject
          eventData.mandatoryAttendees,
          eventData.optionalAttendees);
    // A failed create, which comes back as null from the soft-fail call, is reported as a 500
    // WebServiceException; otherwise the appointment id is stored in the event.
    if (response == null)
      throw new WebServiceException("Failed to create appointment", 500);
    eventData.zimbraId = response.getApptId();
  }
  
  public CreateAppointmentResponse user_createAppointment(
      String organizerEmail,
      String folderId,
      String name,
      long startTime,
      Long endTime,
      Boolean isAllDay,
      boolean isDraft,
      FreeBusyState freeBusyState,
      InviteStatus status,
      String description,
      String descriptionHtml,
      String subject,
      Collection<String> mandatoryAttendees,
      Collection<String> optionalAttendees)
  {
    Msg apptMsg = createAppointmentStructure(
        organizerEmail,
        folderId,
        name,
        startTime,
        endTime,
        isAllDay,
        isDraft,
        freeBusyState,
        status,
        description,
        descriptionHtml,
        subject,
        mandatoryAttendees,
        optionalAttendees);

    return user_createAppointment(apptMsg);
  }
    
  /**
   * Extends the basic overload with resources and upload attachments. They are added after the
   * structure is built because addResources reads its invite component.
   */
  public CreateAppointmentResponse user_createAppointment(
      String organizerEmail,
      String folderId,
      String name,
      long startTime,
      Long endTime,
      Boolean isAllDay,
      boolean isDraft,
      FreeBusyState freeBusyState,
      InviteStatus status,
      String description,
      String descriptionHtml,
      String subject,
      Collection<String> mandatoryAttendees,
      Collection<String> optionalAttendees,
      Collection<String> resources,
      Collection<String> attachmentIds)
  {
    Msg apptMsg = createAppointmentStructure(organizerEmail, folderId, name, startTime, endTime, isAllDay, isDraft,
        freeBusyState, status, description, descriptionHtml, subject, mandatoryAttendees, optionalAttendees);
    addResources(apptMsg, organizerEmail, resources);
    addAttachments(apptMsg, attachmentIds, null, null);
    return user_createAppointment(apptMsg);
  }
  
  /**
   * Sends the appointment with echo and forcesend set; returns null on failure. The debug line
   * reads the echoed message, so it expects the echo to be present in a successful response.
   */
  public CreateAppointmentResponse user_createAppointment(Msg apptMsg)
  {
    final Msg appointmentStructure = apptMsg;
    CreateAppointmentResponse response = doZimbraCall(CreateAppointmentRequest.class, new ZimbraUserCall<CreateAppointmentResponse, CreateAppointmentRequest>() {
      public CreateAppointmentResponse method(CreateAppointmentRequest request, HeaderContext hc, ZcsPortType service) {
        request.setM(appointmentStructure);
        request.setEcho(true);
        request.setForcesend(true);
        return service.createAppointmentRequest(request, hc);
      }
    }, false);
    if (response != null)
    debug("ucA: created" 
        + " calItemId=" + response.getCalItemId() 
        + ", apptId=" + response.getApptId()
        + ", invId=" + response.getInvId()
        + ", ms=" + response.getMs()
        + ", rev=" + response.getRev()
        + ", echo.M.Id=" + response.getEcho().getM().getId()
        + ", echo.M.Cid=" + response.getEcho().getM().getCid()
        + ", echo.M.Mid=" + response.getEcho().getM().getMid()
        );
    
    return response;
  }
  
  public ModifyAppointmentResponse user_modifyAppointment_base(
      String appointmentInviteId,
      Integer componentId,
      Integer modSequence,
      Integer revision,
      String organizerEmail,
      String folderId,
      String name,
      long startTime,
      Long endTime,
      Boolean isAllDay,
      boolean isDraft,
      FreeBusyState freeBusyState,
      InviteStatus status,
      String description,
      String descriptionHtml, 
      String subject,
      Collection<String> mandatoryAttendees,
      Collection<String> optionalAttendees)
  {
    // Builds the full appointment structure and then sends it as a modification of an existing
    // invite.
    debug("user_modifyAppointment_base(" + appointmentInviteId + "," + componentId + "," + modSequence + "," + revision + ")");
    Msg apptMsg = createAppointmentStructure(
        organizerEmail,
        folderId,
        name,
        startTime,
        endTime,
        isAllDay,
        isDraft,
        freeBusyState,
        status,
        description,
        descriptionHtml,
        subject, 
        mandatoryAttendees,
        optionalAttendees);

    return user_modifyAppointment(appointmentInviteId, componentId, apptMsg, revision, modSequence);
  }
  
  public ModifyAppointmentResponse user_modifyAppointment_base(
      String appointmentInviteId,
      Integer componentId,
      Integer modSequence,
      Integer revision,
      String organizerEmail,
      String folderId,
      String name,
      long startTime,
      Long endTime,
      Boolean isAllDay,
      boolean isDraft,
      FreeBusyState freeBusyState,
      InviteStatus status,
      String description,
      String descriptionHtml, 
      String subject,
      Collection<String> mandatoryAttendees,
      Collection<String> optionalAttendees,
      Collection<String> resources,
      Collection<String> attachmentIds)
  {
    // Same as the previous overload, plus resources and upload attachments added to the structure
    // before sending.
    debug("user_modifyAppointment_base(" + appointmentInviteId + "," + componentId + "," + modSequence + "," + revision + ")");
    Msg apptMsg = createAppointmentStructure(organizerEmail, folderId, name, startTime, endTime, isAllDay, isDraft,
        freeBusyState, status, description, descriptionHtml, subject, mandatoryAttendees, optionalAttendees);
    addResources(apptMsg, organizerEmail, resources);
    addAttachments(apptMsg, attachmentIds, null, null);
    return user_modifyAppointment(appointmentInviteId, componentId, apptMsg, revision, modSequence);
  }
  
  /**
   * The component number and the invite id are always set. Revision and modification sequence are
   * set only when given, so passing null leaves them out of the request.
   */
  public ModifyAppointmentResponse user_modifyAppointment(
      String appointmentInviteId,
      Integer componentId,
      Msg apptMsg,
      Integer revision,
      Integer modSequence)
  {
    final Msg app = apptMsg;
    final Integer modSeq = modSequence;
    final Integer rev = revision;
    final String uuid = appointmentInviteId;
    final Integer invitationComponentId = componentId;
    ModifyAppointmentResponse response = doZimbraCall(ModifyAppointmentRequest.class, new ZimbraUserCall<ModifyAppointmentResponse, ModifyAppointmentRequest>() {
      public ModifyAppointmentResponse method(ModifyAppointmentRequest request, HeaderContext hc, ZcsPortType service) {
        request.setM(app);
        request.setEcho(true);
        request.setForcesend(true);
        request.setComp(invitationComponentId);
        request.setId(uuid);
        if (rev != null)
        {
          request.setRev(rev);
        }
        if (modSeq != null)
        {
          request.setMs(modSeq);
        }
        return service.modifyAppointmentRequest(request, hc);
      }
    }, false);
    return response;
  }
  
  public void user_modifyAppointment(String appointmentUuid, EventData eventData)
  {
    // Fetches the appointment first and works on its last invitation. The invite id sent is
    // "apptId-invId", for example 300 and 301 give "300-301". The current ms and rev are passed
    // along, and the response is discarded.
    GetAppointmentResponse app = user_getAppointment_base(appointmentUuid);
    if (app == null)
    {
      throw new WebServiceException("Appointment not found", 404);
    }
    List<Invitation> invites = app.getAppt().getInv();
    Invitation latestInvitation = invites.get(invites.size() - 1);
    
    debug("umA: appt.Id=" + app.getAppt().getId()
        + ", appt.Ms=" + app.getAppt().getMs()
        + ", appt.Rev=" + app.getAppt().getRev()
        + ", inv.Id=" + latestInvitation.getId()
        + ", inv.CompNum=" + latestInvitation.getCompNum()
        + ", inv.Seq=" + latestInvitation.getSeq()
        + ", comp.CalItemId=" + latestInvitation.getComp().getCalItemId()
        );
    
    user_modifyAppointment_base(
      app.getAppt().getId() + "-" + latestInvitation.getId(), // appointmentInviteId,
      latestInvitation.getComp().getCompNum(), // componentId,
      app.getAppt().getMs(), // modSequence,
      app.getAppt().getRev(), // revision,
      eventData.organizer,
      null, // folderId,
      eventData.name, // name,
      eventData.startTime.getTime(), // startTime,
      eventData.endTime.getTime(), // endTime,
      eventData.isAllDay, // isAllDay,
      false, // isDraft,
      eventData.freeBusyState, // freeBusyState,
      InviteStatus.CONFIRMED, // status,
      eventData.description, // description,
      null, // descriptionHtml, 
      eventData.name, // subject,
      eventData.mandatoryAttendees,
      eventData.optionalAttendees
      );

  }
  
  /**
   * Rewrites the appointment from the event data, adding the uploaded attachment (uploadId, may be null)
   * and keeping the listed attachment parts of the appointment (keepPartNumbers, may be null).
   */
  public ModifyAppointmentResponse user_modifyAppointment(String appointmentUuid, EventData eventData, String uploadId, String[] keepPartNumbers)
  {
    GetAppointmentResponse app = user_getAppointment_base(appointmentUuid);
    if (app == null)
    {
      throw new WebServiceException("Appointment not found", 404);
    }
    List<Invitation> invites = app.getAppt().getInv();
    Invitation latestInvitation = invites.get(invites.size() - 1);
    // Built once and used twice: as the invite to modify, and as the message that kept attachment
    // parts refer to.
    String appointmentInviteId = app.getAppt().getId() + "-" + latestInvitation.getId();
    
    Msg apptMsg = createAppointmentStructure(eventData.organizer, null, eventData.name, eventData.startTime.getTime(),
        eventData.endTime.getTime(), eventData.isAllDay, false, eventData.freeBusyState, InviteStatus.CONFIRMED,
        eventData.description, null, eventData.name, eventData.mandatoryAttendees, eventData.optionalAttendees);
    addAttachments(apptMsg, uploadId == null ? null : Arrays.asList(uploadId), appointmentInviteId, keepPartNumbers);
    return user_modifyAppointment(appointmentInviteId, latestInvitation.getComp().getCompNum(), apptMsg, app.getAppt().getRev(), app.getAppt().getMs());
  }
  
  /**
   * Replies to the last invitation of the appointment. Unlike modify and cancel, it sends the
   * invitation id alone, not the combined "apptId-invId" form. allowEditing is sent as the
   * updateOrganizer flag.
   */
  public void user_sendInviteReply(String appointmentUuid, InviteReplyVerb reply, boolean allowEditing)
  {
    VNC.AssertNotNull(reply, "reply");
    GetAppointmentResponse app = user_getAppointment_base(appointmentUuid);
    if (app == null)
    {
      throw new WebServiceException("Appointment not found", 404);
    }
    List<Invitation> invites = app.getAppt().getInv();
    Invitation latestInvitation = invites.get(invites.size() - 1);
    user_sendInviteReply_base(
        latestInvitation.getId() + "", //  String appointmentId,
        latestInvitation.getCompNum(), //  int appointmentComponentId,
        reply, //  InviteReplyVerb reply,
        allowEditing); //  Boolean allowEditing
  }
  
  /**
   * Builds a message holding one invite component with this caller as organizer. Status and
   * free/busy are read through .value, so both must be non-null. Every attendee is added both as a
   * calendar attendee and as a To recipient of the invite message.
   */
  private Msg createAppointmentStructure(
      String organizerEmail,
      String folderId,
      String name,
      long startTime,
      Long endTime,
      Boolean isAllDay,
      boolean isDraft,
      FreeBusyState freeBusyState,
      InviteStatus status,
      String description,
      String descriptionHtml,
      String subject,
      Collection<String> mandatoryAttendees,
      Collection<String> optionalAttendees)
  {
    InviteComponent comp = new InviteComponent();
    
    Msg apptMsg = new Msg();
    
    comp.setOr(new CalOrganizer());
    comp.getOr().setA(organizerEmail);
    apptMsg.setSu(subject);
    comp.setIsOrg(true);
    comp.setDraft(isDraft);
    comp.setCiFolder(folderId);
    comp.setAllDay(isAllDay);
    comp.setStatus(status.value);
    comp.setFb(freeBusyState.value);
    comp.setName(name);
    comp.setS(getTimeInfo(startTime));
    // With no end time on an all-day event, the end is set to the start; for example, an all-day
    // start at midnight UTC gives identical start and end strings. Without all-day, a null end
    // yields no end element.
    if (endTime == null && isAllDay)
    {
      // end time = start time for all day events
      comp.setE(getTimeInfo(startTime));
    }
    else
    {
      comp.setE(getTimeInfo(endTime));
    }
    comp.setDesc(description);
    comp.setDescHtml(descriptionHtml);
    
    if (mandatoryAttendees != null)
    {
      for(String email : mandatoryAttendees)
      {
        addAttendee(comp.getAt(), apptMsg.getE(), email, organizerEmail, true);
      }
    }
    
    if (optionalAttendees != null)
    {
      for(String email : optionalAttendees)
      {
        addAttendee(comp.getAt(), apptMsg.getE(), email, organizerEmail, false);
      }
    }
    
    
    InvitationInfo inv = new InvitationInfo();
    inv.setComp(comp);
    apptMsg.setInv(inv);
    
    return apptMsg;
  }
  
  /**
   * The calendar entry starts as NEEDS_ACTION with RSVP requested, the role REQ or OPT, the
   * organizer as sentBy, and type individual. The matching address entry uses "t", the To code, so
   * the attendee also receives the invite mail.
   */
  private void addAttendee(List<CalendarAttendee> to, List<EmailAddrInfo> to2, String email, String organizerEmail, boolean required) {
    CalendarAttendee targetAttendee = new CalendarAttendee();
    targetAttendee.setA(email);
    targetAttendee.setPtst(ParticipationStatus.NEEDS_ACTION.value);
    targetAttendee.setRole(required ? "REQ" : "OPT");
    targetAttendee.setRsvp(true);
    targetAttendee.setSentBy(organizerEmail);
    targetAttendee.setCutype(CalendarUserType.INDIVIDUAL.value);
    to.add(targetAttendee);
    
    EmailAddrInfo to2item = new EmailAddrInfo();
    to2item.setT("t");
    to2item.setA(email);
    to2.add(to2item);
  }
  
  /**
   * Must run after createAppointmentStructure, because it adds to the existing invite component.
   * Each resource is first added as an optional attendee; then the role is changed to NON and the
   * type to RESOURCE.
   */
  private void addResources(Msg apptMsg, String organizerEmail, Collection<String> resources) {
    if (resources == null)
    {
      return;
    }
    List<CalendarAttendee> attendees = apptMsg.getInv().getComp().getAt();
    for(String email : resources)
    {
      addAttendee(attendees, apptMsg.getE(), email, organizerEmail, false);
      attendees.get(attendees.size() - 1).setRole("NON");
      attendees.get(attendees.size() - 1).setCutype(CalendarUserType.RESOURCE.value);
    }
  }
  
  /**
   * Shared static formatters. SimpleDateFormat is not thread-safe, so every use below synchronizes
   * on the formatter. The UTC format renders offset zero as "Z", for example epoch 0 gives
   * 19700101T000000Z.
   */
  private final static SimpleDateFormat ZIMBRA_UTC_DATE_TIME = new SimpleDateFormat("yyyyMMdd'T'HHmmssX");
  private final static SimpleDateFormat ZIMBRA_SEARCH_DATE = new SimpleDateFormat("MM/dd/yyyy");
  static {
    ZIMBRA_UTC_DATE_TIME.setTimeZone(TimeZone.getTimeZone("UTC"));
  }
  
  /**
   * Returns null for a null time; otherwise the time is formatted in UTC while holding the
   * formatter's lock.
   */
  private DtTimeInfo getTimeInfo(Long time) {
    if (time == null)
    {
      return null;
    }
    DtTimeInfo endTimeInfo = new DtTimeInfo();
    String dateTimeString;
    synchronized (ZIMBRA_UTC_DATE_TIME) {
      dateTimeString = ZIMBRA_UTC_DATE_TIME.format(new Date(time.longValue()));
    }
    endTimeInfo.setD(dateTimeString);
    return endTimeInfo;
  }
  
  /**
   * Cancels the last invitation, identified as "apptId-invId" with its component number. An
   * appointment that cannot be fetched is ignored silently, unlike the modify methods, which throw
   * a 404.
   */
  public void user_cancelAppointment(String appointmentUuid)
  {
    GetAppointmentResponse app = user_getAppointment_base(appointmentUuid);
    if (app != null)
    {
      List<Invitation> invites = app.getAppt().getInv();
      Invitation latestInvitation = invites.get(invites.size() - 1);
      user_cancelAppointment_base(app.getAppt().getId() + "-" + latestInvitation.getId(), latestInvitation.getCompNum());
    }
  }
  
  /**
   * Sends the cancel request for one component of the given invite; returns null on failure.
   */
  public CancelAppointmentResponse user_cancelAppointment_base(
      String id,
      int comp) {
    final String requestId = id;
    final int cancel_comp = comp;
    CancelAppointmentResponse response = doZimbraCall(CancelAppointmentRequest.class, new ZimbraUserCall<CancelAppointmentResponse, CancelAppointmentRequest>() {
      public CancelAppointmentResponse method(CancelAppointmentRequest request, HeaderContext hc, ZcsPortType service) {
        request.setComp(cancel_comp);
        request.setId(requestId);
        return service.cancelAppointmentRequest(request, hc);
      }
    },
    false); // failOnError=false;
    return response;
  }
  
  /**
   * The verb is sent as the enum constant's name. Returns null on failure.
   */
  public SendInviteReplyResponse user_sendInviteReply_base(
      String appointmentId,
      int appointmentComponentId,
      InviteReplyVerb reply,
      Boolean allowEditing) {
    final String itemId = appointmentId;
    final int cancel_comp = appointmentComponentId;
    final InviteReplyVerb replyVerb = reply;
    final Boolean allowEditingResponse = allowEditing;
    SendInviteReplyResponse response = doZimbraCall(SendInviteReplyRequest.class, new ZimbraUserCall<SendInviteReplyResponse, SendInviteReplyRequest>() {
      public SendInviteReplyResponse method(SendInviteReplyRequest request, HeaderContext hc, ZcsPortType service) {
        request.setId(itemId);
        request.setCompNum(cancel_comp);
        request.setVerb(replyVerb.name());
        request.setUpdateOrganizer(allowEditingResponse);
        return service.sendInviteReplyRequest(request, hc);
      }
    },
    false); // failOnError=false;
    return response;
  }
 
  /**
   * Sends a message request whose spec holds a single empty header-name entry; returns null on
   * failure.
   */
  public GetMsgResponse temp_user_readInviteMail(final String id) {
    return doZimbraCall(GetMsgRequest.class, new ZimbraUserCall<GetMsgResponse, GetMsgRequest>() {
      public GetMsgResponse method(GetMsgRequest request, HeaderContext hc, ZcsPortType service) {
        MsgSpec message = new MsgSpec();
        AttributeName name = new AttributeName();
        message.getHeader().add(name);
        request.setM(message);
       return service.getMsgRequest(request, hc);
      }
    },
    false); // failOnError=false;
  }

  /**
   * Creates a folder under the given parent, with the view taken from the folder type's value. It
   * uses the hard-fail variant, so errors throw instead of returning null.
   */
  public CreateFolderResponse user_createFolder(FolderType folderType, String parentFolderId, String newFoldersName)
  {
	  return doZimbraCall(CreateFolderRequest.class, new ZimbraUserCall<CreateFolderResponse, CreateFolderRequest>() {
	      public CreateFolderResponse method(CreateFolderRequest request, HeaderContext hc, ZcsPortType service) {
	    	request.setFolder(new NewFolderSpec());
	    	request.getFolder().setL(parentFolderId);
	    	request.getFolder().setName(newFoldersName);
	    	request.getFolder().setView(folderType.value);
	        return service.createFolderRequest(request, hc);
	      }
	    });
  }
  
  /**
   * Appends without checking for an existing entry of the same name, and with whatever value is
   * given, including null.
   */
  private static void addAttribute(AdminAttrsImpl request, String key, String value)
  {
    VNC.AssertNotNull(request, "targetObject");
    Attr attr = new Attr();
    attr.setN(key);
    attr.setValue(value);
    request.getA().add(attr);
  }
  
  /**
   * Fixes the callback shape for admin calls: the request, the header and the admin port come in,
   * and the response goes out. Each anonymous implementation fills the request and invokes one
   * port method.
   */
  private interface ZimbraCall<TResponse, TRequest>
    extends VNC.Func3<TResponse, TRequest, HeaderContext, ZcsAdminPortType>
  {
    
  }
  
  /**
   * The same callback shape, but receiving the user port instead of the admin port.
   */
  private interface ZimbraUserCall<TResponse, TRequest>
    extends VNC.Func3<TResponse, TRequest, HeaderContext, ZcsPortType>
  {
    
  }
  
  /**
   * Default admin call mode: any failure, or a null response, throws.
   */
  private <TRequest, TResponse> TResponse doZimbraAdminCall(Class<TRequest> zimbraRequestType, ZimbraCall<TResponse, TRequest> call)
  {
    return doZimbraAdminCall(zimbraRequestType, call, true);
  }
  
  /**
   * Creates the request through its public no-argument constructor, then runs the callback with
   * the admin session's header and the admin port. Any Throwable, including a failed admin login,
   * is caught. With failOnError it is logged and rethrown wrapped; without it, it is logged at
   * debug level and null is returned. A null response also throws when failOnError is set.
   */
  private <TRequest, TResponse> TResponse doZimbraAdminCall(Class<TRequest> zimbraRequestType, ZimbraCall<TResponse, TRequest> call, boolean failOnError)
  {
    TResponse response = null;
    try
    {
      TRequest request = null;
      try
      {
        request = zimbraRequestType.newInstance();

      }
      catch (Throwable ex)
      {
        throw new RuntimeException("Unable to create instance of " + zimbraRequestType, ex);
      }
      response = call.method(request, getHeaderContext(getAdminSession()), getAdminPort());
    }
    catch (Throwable e)
    {
      if (failOnError)
      {
        final String errorMessage = "Exception while admin-calling Zimbra: " + VNC.toShortString(e);
        error(errorMessage);
        throw new RuntimeException(errorMessage, e);
      }
      else
      {
        debug("Zimbra admin-call failed : " + VNC.toShortString(e));
      }
    }
    if (failOnError && response == null) {
      final String errorMessage = "Empty result from Zimbra admin call";
      error(errorMessage);
      throw new RuntimeException(errorMessage);
    }
    return response;
  }
  
  /**
   * Default user call mode: any failure, or a null response, throws.
   */
  private <TRequest, TResponse> TResponse doZimbraCall(Class<TRequest> zimbraRequestType, ZimbraUserCall<TResponse, TRequest> call)
  {
    return doZimbraCall(zimbraRequestType, call, true);
  }
  
  /**
   * Mirrors doZimbraAdminCall, but uses the thread-context user session and the user port. The
   * session is fetched before the try block, so a missing session escapes even when failOnError is
   * false.
   */
  private <TRequest, TResponse> TResponse doZimbraCall(Class<TRequest> zimbraRequestType, ZimbraUserCall<TResponse, TRequest> call, boolean failOnError)
  {
    TResponse response = null;
    ZimbraSession session = m_data.getThreadContextSession().ZimbraSession; // no session: SessionException to the caller
    try
    {
      TRequest request = null;
      try
      {
        request = zimbraRequestType.newInstance();

      }
      catch (Throwable ex)
      {
        throw new RuntimeException("Unable to create instance of " + zimbraRequestType, ex);
      }
      debug(zimbraRequestType + "(" + request + ")");
      response = call.method(request, getHeaderContext(session), getUserPort());
    }
    catch (Throwable e)
    {
      if (failOnError)
      {
        final String errorMessage = "Exception while user-calling Zimbra: " + VNC.toShortString(e);
        error(errorMessage);
        throw new RuntimeException(errorMessage, e);
      }
      else
      {
        debug("Zimbra user-call failed : " + VNC.toShortString(e));
      }
    }
    if (failOnError && response == null) {
      final String errorMessage = "Empty result from Zimbra admin call";
      error(errorMessage);
      throw new RuntimeException(errorMessage);
    }
    return response;
  }

  // ********** logging helpers
  
  private void info(String message) {
    // All log output of this class goes under the single tag "ZimbraInstance", whichever method
    // writes it.
    Log.info("ZimbraInstance", message);
  }
  private void debug(String message) {
    Log.debug("ZimbraInstance", message);
  }
  private void warn(String message) {
    Log.warning("ZimbraInstance", message);
  }
  private void error(String message) {
   Log.error("ZimbraInstance", message);
  }

  /**
   * Service names looked up in the WSDL. They must match the service elements in the configured
   * WSDL for the stubs in getAdminPort and getUserPort to be created.
   */
  private static final QName ADMIN_SERVICE_NAME = new QName(
    "http://www.zimbra.com/wsdl/ZimbraService.wsdl", "zcsAdminService");
  private static final QName USER_SERVICE_NAME = new QName(
    "http://www.zimbra.com/wsdl/ZimbraService.wsdl", "zcsService");
  
  /**
   * Both active states map to "active" and Deleted maps to "closed". MapAccountStateToZimbra turns
   * every state missing from this table into "locked".
   */
  private static final Map<AccountState, String> MDOtoZimbraAccountState = new HashMap<AccountState, String>();
  static
  {
    MDOtoZimbraAccountState.put(AccountState.Active, "active");
    MDOtoZimbraAccountState.put(AccountState.ActiveTemporaryPassword, "active");
	MDOtoZimbraAccountState.put(AccountState.Deleted, "closed");
  }
  
  /**
   * Short codes written into each address entry's type field: f, t, c, b, r, s, n and rf.
   */
  public enum ReceipientType {
    FROM("f")
    ,TO("t")
    ,CC("c")
    ,BCC("b")
    ,REPLY_TO("r")
    ,SENDER("s")
    ,READ_RECEIPT_NOTIFICATION("n")
    ,RESENT_FROM("rf")
    ;
    private ReceipientType(String value)
    {
      this.value = value;
    }
    public final String value;
  }
  
  /**
   * Codes written into an invite component's status; the appointment helpers here always pass
   * CONFIRMED.
   */
  public enum InviteStatus {
    TENTATIVE("TENT")
    ,CONFIRMED("CONF")
    ,CANCELLED("CANC")
    ,COMPLETED("COMP")
    ,INPROGRESS("INPR")
    ,WAITING("WAIT")
    ,DEFERRED("DEFERRED")
    ;
    private InviteStatus(String value)
    {
      this.value = value;
    }
    public final String value;
  }
  
  /**
   * View names for folders; the value is what createFolder sends.
   */
  public enum FolderType {
    CONVERSATION("conversation")
    ,MESSAGE("message")
    ,CONTACT("contact")
    ,APPOINTMENT("appointment")
    ,ETC("etc")
    ;
    private FolderType(String value)
    {
      this.value = value;
    }
    public final String value;
    
    /**
     * Linear search over the constants; an unknown or null value returns null.
     */
    public static FolderType getByValue(String value)
    {
      for(FolderType type : values())
      {
        if (type.value.equals(value))
        {
          return type;
        }
      }
      return null;
    }
  }
  
  /**
   * Address type codes, each identical to the matching ReceipientType code.
   */
  public enum ZimbraAddressType {
    FROM("f")
    ,REPLY_TO("r")
    ,TO("t")
    ,CC("c")
    ,BCC("b")
    ;
    private ZimbraAddressType(String value)
    {
      this.value = value;
    }
    public final String value;
  }
  
  public enum AppointmentAttendeeType {
    MANDATORY
    ,OPTIONAL
  }
  
  /**
   * Calendar user type codes: addAttendee sets INDIVIDUAL, and addResources switches resources to
   * RESOURCE.
   */
  public enum CalendarUserType {
    INDIVIDUAL("IND")
    ,GROUP("GRO")
    ,RESOURCE("RES")
    ,ROOM("ROO")
    ,UNKNOWN("UNK")
    ;
    private CalendarUserType(String value)
    {
      this.value = value;
    }
    public final String value;
  }
  
  
  /**
   * Matches the whole upload reply: group 1 is the digits before the first comma, group 2 is a
   * single-quoted token including its quotes, and group 3 is everything after the second comma.
   */
  private static final Pattern PATTERN_UPLOAD_RESULT = Pattern.compile("^(\\d+),('[^']*'),(.*)$");
}
