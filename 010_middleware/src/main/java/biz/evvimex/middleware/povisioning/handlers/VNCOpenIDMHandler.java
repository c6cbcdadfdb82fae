/*
 * Provisions users and mail domains in OpenIDM over REST and checks admin logins. The static
 * initializer sets the login, managed-user and managed-domain paths and then loads the base URL
 * and admin credentials through resetOpenIDMaccessConfig. Group names come from site configuration
 * once, at class load. createUser, createDomain and changePassword send the admin credentials as
 * X-OpenIDM-Username/X-OpenIDM-Password headers on the shared client. createUser and createDomain
 * both take the domain id from the text after '@' in the mail address, so the user's domain
 * reference and the domain record's id match. createUser rethrows failures, while createDomain and
 * changePassword return false.
 */
package biz.evvimex.middleware.povisioning.handlers;

import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.IDMUser;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Handles user request to create account on OpenIDM.
 * 
 *
 */
public class VNCOpenIDMHandler {

	/**
	 * userId and domainId end in "/", so a user name or domain name is appended directly to form
	 * the resource URL.
	 */
	private static String uri, username, password, loginId, userId, domainId;
	private static String unit = VNCOpenIDMHandler.class.getSimpleName();	
	private static CloseableHttpClient httpClient;
	/**
	 * These are static finals, evaluated once when the class loads. resetOpenIDMaccessConfig does
	 * not reload them.
	 */
	public static final String  VNCMAIL = SiteConfig.ProvisioningGroupsInfo.getVncMailGroupName();
	private static final String VNCPROJECT = SiteConfig.ProvisioningGroupsInfo.getVncProjectGroupName();
	private static final String VNCPORTAL = SiteConfig.ProvisioningGroupsInfo.getVncPortalGroupName();
	private static final String VNCERP = SiteConfig.ProvisioningGroupsInfo.getVncErpGroupName();
	private static final String VNCSAFE = SiteConfig.ProvisioningGroupsInfo.getVncSafeGroupName();
	private static final String VNCTALK = SiteConfig.ProvisioningGroupsInfo.getVncTalkGroupName();

	
	/*
	 * Property values loaded from the site configuration
	 */

	static{
		loginId = "/openidm/info/login";
		userId = "/openidm/managed/user/";
		domainId = "/openidm/managed/domain/";		
		resetOpenIDMaccessConfig();
	}
	
	private VNCOpenIDMHandler(){};
	
	/**
	 * Reloads the URL and credentials and replaces the shared client. It also sets the JVM-wide
	 * jsse.enableSNIExtension property.
	 */
	public static void resetOpenIDMaccessConfig(){
		System.setProperty("jsse.enableSNIExtension", "false");	
		uri = SiteConfig.OpenIDMAPI.getOpenIDMURL();
		username = SiteConfig.OpenIDMAPI.getUsername();
		password = SiteConfig.OpenIDMAPI.getPassword();
	    httpClient = HttpClients.createSystem();
	}
	
	/**
	 * Sends the given credentials to /openidm/info/login on a client it creates and closes itself.
	 * On 200 it parses authorization.roles and returns true if any role equals "openidm-admin",
	 * ignoring case. A non-200 status or an I/O failure returns false. If the body lacks
	 * authorization or roles, the null access throws, and that exception is not caught here.
	 */
	public static boolean login(String uri, String userName, String password)throws IOException{

		CloseableHttpClient openIDMHttpClient = HttpClients.createSystem();
		CloseableHttpResponse response = null;
		boolean isValid = false;

		try {
			
			HttpGet httpGet = new HttpGet(uri+loginId);
			httpGet.setHeader("X-OpenIDM-Username",userName);
			httpGet.setHeader("X-OpenIDM-Password",password);
			response = openIDMHttpClient.execute(httpGet);

			if(response.getStatusLine().getStatusCode() == 200){
				
				String json = EntityUtils.toString(response.getEntity());
				Gson gson = new Gson(); 
				JsonElement element = gson.fromJson (json, JsonElement.class);
				JsonObject jsonObj = element.getAsJsonObject();
				JsonArray jsonArr= jsonObj.getAsJsonObject("authorization").getAsJsonArray("roles");
				
				// Scans every role without stopping early, and one match is enough for true.
				for(int i = 0; i < jsonArr.size(); i++){
					if("openidm-admin".equalsIgnoreCase(jsonArr.get(i).getAsString())){
						isValid = true;
					}
				}
				
				return isValid;
			}
			
		}
		catch(HttpHostConnectException c)
		{
			return isValid;
		}
		catch (IOException e) {
			return isValid;
		} 
		finally {
			if(response != null){
				response.close();
			}
			openIDMHttpClient.close();

		}
		
		return isValid;	
	}
	
	/**
	 * PUTs the user to managed/user/<userName>. Only 201 counts as success, so this returns true
	 * or throws. Any failure, including another status, is printed and rethrown.
	 */
	public static boolean createUser(IDMUser idmUser) throws Exception{
		
		boolean isUserCreated = false;
		JsonObject openidmUser = new JsonObject();
		openidmUser.addProperty("userName",idmUser.getUserName());
		openidmUser.addProperty("givenName",idmUser.getGivenName());
		openidmUser.addProperty("sn",idmUser.getSn());
		String mail = idmUser.getMail();
		//parse domain name from email id
		JsonObject domainJson = new JsonObject();
		domainJson.addProperty("_ref", "managed/domain/"+mail.substring(mail.indexOf("@")+1, mail.length()));
		openidmUser.add("domain", domainJson);
		openidmUser.addProperty("emailAddress",mail);
		openidmUser.addProperty("alternateMail",idmUser.getAlternateMail());		
		openidmUser.addProperty("password",idmUser.getPassword());
		
		// Adds one group reference per enabled flag, in the order mail, project, safe, portal,
		// erp. With no flags set, an empty array is sent.
		JsonArray group = new JsonArray();
		if(idmUser.isVncMail()){
			JsonObject json = new JsonObject();
			json.addProperty("_ref", "managed/group/"+VNCMAIL);
			group.add(json);
		}
		if(idmUser.isVncProject()){
			JsonObject json = new JsonObject();
			json.addProperty("_ref", "managed/group/"+VNCPROJECT);
			group.add(json);
		}
		if(idmUser.isVncSafe()){
			JsonObject json = new JsonObject();
			json.addProperty("_ref", "managed/group/"+VNCSAFE);
			group.add(json);
		}
		if(idmUser.isVncPortal()){
			JsonObject json = new JsonObject();
			json.addProperty("_ref", "managed/group/"+VNCPORTAL);
			group.add(json);
		}
		if(idmUser.isVncErp()){
			JsonObject json = new JsonObject();
			json.addProperty("_ref", "managed/group/"+VNCERP);
			group.add(json);
		}
		
		openidmUser.add("groups", group);
		
		CloseableHttpResponse response = null;
		HttpPut httpPut = null;
		try{
			
			httpPut=new HttpPut(uri+userId+idmUser.getUserName());
			httpPut.setHeader("Content-type","application/json");
			httpPut.setHeader("X-OpenIDM-Username",username);
			httpPut.setHeader("X-OpenIDM-Password",password);
			StringEntity entity=new StringEntity(openidmUser.toString(),"UTF-8");
			httpPut.setEntity(entity);
			response=httpClient.execute(httpPut);
			
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED){                                          
				String responseMessage = response.getStatusLine().toString();
				Log.info(unit,"User account not created on OpenIDM");
				response.close();
				throw new Exception(responseMessage);
			}
			else
			{
				Log.info(unit,"Created User account on OpenIDM");
			}
			
			isUserCreated = true;			
			response.close();

		}
		catch(Exception e){
			e.printStackTrace();
			isUserCreated = false;
			throw e;
		}
		finally{
			if(response !=null){
				response.close();
			}
		}
		
		return isUserCreated;
	}

	/**
	 * PUTs managed/domain/<domain> with a type of "VNCMail" when the user has the mail flag,
	 * otherwise "Other". Both 200 and 201 count as success. Failures are printed and return false
	 * instead of being rethrown.
	 */
	public static boolean createDomain(IDMUser idmUser) throws IOException
	
	{
		
		boolean isdomainCreated = false;
		JsonObject domainJson = new JsonObject();
		String mail = idmUser.getMail();
		//parse domain name from email id
		String domainName = mail.substring(mail.indexOf('@')+1, mail.length());
		if(idmUser.isVncMail())
			domainJson.addProperty("type", "VNCMail");
		else
			domainJson.addProperty("type", "Other");
			
		domainJson.addProperty("domainName", domainName);

		CloseableHttpResponse response = null;
		HttpPut httpPut = null;
		
		try{
			
			httpPut=new HttpPut(uri+domainId+domainName);
			httpPut.setHeader("Content-type","application/json");
			httpPut.setHeader("X-OpenIDM-Username",username);
			httpPut.setHeader("X-OpenIDM-Password",password);
			StringEntity entity=new StringEntity(domainJson.toString(),"UTF-8");
			httpPut.setEntity(entity);
			response=httpClient.execute(httpPut);
			int statusCode = response.getStatusLine().getStatusCode();
			
			// For example 201 or 200 pass this check and log success, while 403 or 500 throw into
			// the catch below and yield false.
			if((statusCode != HttpStatus.SC_OK) && (statusCode != HttpStatus.SC_CREATED)){                                          
				String responseMessage = response.getStatusLine().toString();
				Log.info(unit,"Domain not created on OpenIDM");
				response.close();
				throw new Exception(responseMessage);
			}
			else
			{
				Log.info(unit,"Created domain on OpenIDM");
			}

			isdomainCreated = true;			
			response.close();

		}
		catch(Exception e){
			e.printStackTrace();
			isdomainCreated = false;			
		}
		finally{
			if(response !=null){
				response.close();
			}
		}
		
		return isdomainCreated;
	}
	
	/**
	 * Sends a PATCH to managed/user/<userName> whose body is a one-element array that replaces
	 * /password with the new value. It authenticates with the configured admin credentials, not
	 * the user's own.
	 */
	public static boolean changePassword(String userName,String userPassword) throws IOException{
		boolean ispwdchanged = false;
		JsonArray pwdArray = new JsonArray();
		JsonObject pwdJson = new JsonObject();
		pwdJson.addProperty("operation", "replace");
		pwdJson.addProperty("field", "/password");
		pwdJson.addProperty("value", userPassword);
		pwdArray.add(pwdJson);
		CloseableHttpResponse response = null;
		HttpPatch httpPatch = null;
		
		try{
			
			httpPatch = new HttpPatch(uri+userId+userName);
			httpPatch.setHeader("Content-type","application/json");
			httpPatch.setHeader("X-OpenIDM-Username",username);
			httpPatch.setHeader("X-OpenIDM-Password",password);
			StringEntity entity=new StringEntity(pwdArray.toString(),"UTF-8");
			httpPatch.setEntity(entity);
			response=httpClient.execute(httpPatch);
			
			// Only 200 counts as success. Any other status, or a failure while sending, is caught
			// below and returns false.
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){                                          
				String responseMessage = response.getStatusLine().toString();
				Log.info(unit,"Password not changed on OpenIDM");
				response.close();
				throw new Exception(responseMessage);
			}
			else
			{
				Log.info(unit,"Password changed on OpenIDM");
			}
			
			ispwdchanged = true;			
			response.close();

		}
		catch(Exception e){
			e.printStackTrace();
			ispwdchanged = false;			
		}
		finally{
			if(response !=null){
				response.close();
			}
		}
		
		return ispwdchanged;
	}
}
