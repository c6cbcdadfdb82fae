/*
 * Creates, checks for and deletes user entries on an OpenDJ REST endpoint, and checks login
 * credentials against it. The static initializer sets the "/users" path and then calls
 * resetVncProjectAccessConfig, which loads the base URL and credentials from site configuration
 * and builds one Basic Authorization header and one shared HTTP client. createUser, isUserExists
 * and deleteUser reuse that client and header on uri + "/users/" + uid. login builds its own
 * client and header from the arguments it is given. createUser rethrows failures, while
 * isUserExists and deleteUser catch them and return false.
 */
package biz.evvimex.middleware.povisioning.handlers;

import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.IDMUser;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Handles user request to create account on OpenDJ.
 * 
 *
 */
public class VNCOpenDJHandler {

	/**
	 * authHeader is built from username and password, so it only matches them after
	 * resetVncProjectAccessConfig has run.
	 */
	private static String uri, username, password, authHeader, usersId;
	private static CloseableHttpClient httpClient;
	private static String unit = VNCOpenDJHandler.class.getSimpleName();
    /*
     * Property values loaded from the site configuration
     */
	static{
		// Assigned before resetVncProjectAccessConfig runs, and every request URL appends it to
		// uri.
		usersId = "/users";
		resetVncProjectAccessConfig();
	}
	
	private VNCOpenDJHandler(){};
	
	/**
	 * Setting jsse.enableSNIExtension is a JVM-wide system property, so it applies to TLS
	 * connections made anywhere in the process after this call.
	 */
	public static void resetVncProjectAccessConfig(){
		System.setProperty("jsse.enableSNIExtension", "false");	
		uri = SiteConfig.OpenDjAPI.getOpenDjURL();
		username = SiteConfig.OpenDjAPI.getUsername();
		password = SiteConfig.OpenDjAPI.getPassword();
		authHeader = getAuthHeader(username, password);
	    httpClient = HttpClients.createSystem();
	}
	
	/**
	 * Returns true only when a GET on the users collection with _queryFilter=true answers 200. Any
	 * other status, a refused connection or another IOException gives false. It uses a short-lived
	 * client, closed in finally, so the shared client and header stay unchanged.
	 */
	public static boolean login(String uri, String userName, String password)throws IOException{

	    CloseableHttpClient openDJHttpClient = HttpClients.createSystem();
		CloseableHttpResponse response = null;
		
		try {

			// The uri parameter shadows the static field, but usersId is still the static
			// "/users".
			HttpGet httpGet = new HttpGet(uri+usersId+"?_queryFilter=true");
			String authHeader = getAuthHeader(userName, password);
			httpGet.setHeader("Authorization",authHeader);
			response = openDJHttpClient.execute(httpGet);
			
			if(response.getStatusLine().getStatusCode() == 200){
				
				return true;
			}
			
		}
		catch(HttpHostConnectException c)
		{
			return false;
		}
		catch (IOException e) {
			return false;
		} 
		finally {
			if(response != null){
				response.close();
			}
			openDJHttpClient.close();

		}
		
		return false;
	}
	
	/**
	 * Returns true or throws and never returns false: a status other than 201 raises an Exception
	 * carrying the status line, and the catch block prints it and rethrows it. If-None-Match: *
	 * makes the PUT conditional, so it only creates the entry when none exists at that uid.
	 */
	public static boolean createUser(IDMUser idmUser) throws Exception{
		
		boolean isUserCreated = false;
		JsonObject opendjUser = new JsonObject();
		opendjUser.addProperty("_id",idmUser.getUid());
		JsonObject info = new JsonObject();
		info.addProperty("emailAddress",idmUser.getMail());
		opendjUser.add("contactInformation",info);
		JsonObject name = new JsonObject();
		name.addProperty("familyName",idmUser.getSn());
		name.addProperty("givenName",idmUser.getGivenName());
		opendjUser.add("name",name);
		opendjUser.addProperty("displayName",idmUser.getDisplayName());
		// Only the exact string "inactive" keeps the account inactive, and every other state is
		// sent as "active".
		opendjUser.addProperty("accountStatus",(idmUser.getAccountState().equals("inactive") ? "inactive" : "active"));
		opendjUser.addProperty("password",idmUser.getPassword());

		CloseableHttpResponse response = null;
		HttpPut httpPut = null;
		try{

			httpPut=new HttpPut(uri+usersId+"/"+idmUser.getUid());
			httpPut.setHeader("Authorization", authHeader);
			httpPut.setHeader("If-None-Match", "*");
			StringEntity entity=new StringEntity(opendjUser.toString(),"UTF-8");
			httpPut.setEntity(entity);
			httpPut.setHeader("Content-type","application/json");			
			response=httpClient.execute(httpPut);
			
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED){                                          
				String responseMessage = response.getStatusLine().toString();
				Log.debug(unit,"User account not created on OpenDJ");
				response.close();
				throw new Exception(responseMessage);
			}
			else
			{
				Log.debug(unit,"Created User account on OpenDJ");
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
			// Closes the response on paths where execute returned but an exception was thrown
			// before the explicit close.
			if(response !=null){
				response.close();
			}
		}
		
		return isUserCreated;
	}

	/**
	 * Returns true only on 200 for GET uri/users/uid. Other statuses are thrown inside the try and
	 * caught at once, and so are I/O errors, so both end as false. Only the close in finally can
	 * still raise the declared IOException.
	 */
	public static boolean isUserExists(IDMUser idmUser) throws IOException{

		boolean isUserExist = false;
		CloseableHttpResponse response = null;
		HttpGet httpGet = null;


		try {
			httpGet = new HttpGet(uri+usersId+"/"+idmUser.getUid());
			httpGet.setHeader("Authorization",authHeader);
			httpGet.setHeader("Content-type","application/json");			
			response=httpClient.execute(httpGet);

			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){                                          
				String responseMessage = response.getStatusLine().toString();
				Log.debug(unit,"User account not exists on OpenDJ");
				response.close();
				throw new Exception(responseMessage);
			}
			else
			{
				Log.debug(unit,"User account exist on OpenDJ");
			}

			isUserExist = true;			
			response.close();

		}
		catch(Exception e){
			e.printStackTrace();
			isUserExist = false;			
		}
		finally{
			if(response !=null){
				response.close();
			}

		}

		return isUserExist;
	}

	/**
	 * Only 200 counts as deleted, so any other success status such as 204 returns false. Errors
	 * are printed and swallowed rather than thrown.
	 */
	public static boolean deleteUser(IDMUser idmUser) throws IOException{

		boolean isUserDeleted = false;
		CloseableHttpResponse response = null;
		HttpDelete httpdelete = null;

		try{

			httpdelete=new HttpDelete(uri+usersId+"/"+idmUser.getUid());
			httpdelete.setHeader("Authorization", authHeader);
			httpdelete.setHeader("Content-type","application/json");
			response=httpClient.execute(httpdelete);

			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){                                          
				String responseMessage = response.getStatusLine().toString();
				Log.debug(unit,"User account not exists on OpenDJ");
				response.close();
				throw new Exception(responseMessage);
			}
			else
			{
				Log.debug(unit,"User account exist on OpenDJ");
			}
			
			isUserDeleted = true;			
			response.close();

		}
		catch(Exception e){
			e.printStackTrace();
			isUserDeleted = false;			
		}
		finally{
			if(response !=null){
				response.close();
			}

		}

		return isUserDeleted;
	}

	/**
	 * Base64-encodes "user:pass" in ISO-8859-1. For example "a:b" encodes to "Basic YTpi".
	 * Characters outside Latin-1 become '?' before encoding.
	 */
	private static String getAuthHeader(String userName, String pass )
	{
		String auth = userName + ":" + pass;
		byte[] encodedAuth = Base64.encodeBase64( auth.getBytes(Charset.forName("ISO-8859-1")));
		String authHeader = "Basic " + new String( encodedAuth );
		return authHeader;
	}
}
