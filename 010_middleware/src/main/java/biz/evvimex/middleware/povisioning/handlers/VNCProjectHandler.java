/*
 * Provisions users in Redmine through the redmineapi library, mapping IDMUser fields onto Redmine
 * User beans. A static RedmineManager is built from SiteConfig in the static initializer and can
 * be rebuilt with resetVncProjectAccessConfig. Create, update, delete and listing all go through
 * this manager. An account state of "active" maps to Redmine status 1 and any other state maps to
 * 3. createUser stores the new Redmine id on the IDMUser, and updateUser later uses that id to
 * fetch the record.
 */
package biz.evvimex.middleware.povisioning.handlers;

import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.IDMUser;
import biz.evvimex.middleware.core.model.RedmineUser;
import biz.evvimex.middleware.povisioning.utilities.ProvisioningUtility;

import com.taskadapter.redmineapi.RedmineException;
import com.taskadapter.redmineapi.RedmineManager;
import com.taskadapter.redmineapi.RedmineManagerFactory;
import com.taskadapter.redmineapi.UserManager;
import com.taskadapter.redmineapi.bean.User;
import com.taskadapter.redmineapi.bean.UserFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VNCProjectHandler {

	/**
	 * Shared manager used by every method except login.
	 */
	private static RedmineManager mgr;
	private static String uri;
	private static String username;
	private static String password;
	private static String unit = VNCProjectHandler.class.getSimpleName();
	private static String vncProjectGroupName = SiteConfig.ProvisioningGroupsInfo.getVncProjectGroupName();

	static {
		resetVncProjectAccessConfig();
	}

	private VNCProjectHandler() {

	}

	public static void resetVncProjectAccessConfig() {
		System.setProperty("jsse.enableSNIExtension", "false");
		uri = SiteConfig.RedmineProAPI.getRedmineURL();
		username = SiteConfig.RedmineProAPI.getUsername();
		password = SiteConfig.RedmineProAPI.getPassword();
		mgr = RedmineManagerFactory.createWithUserAuth(uri, username, password,
				ProvisioningUtility.createHttpClient_AcceptsUntrustedCerts());
	}

	/**
	 * Builds a throwaway manager from the given credentials and checks them by fetching the
	 * current user. Any exception from creation or that call produces false.
	 */
	public static boolean login(String uri, String userName, String password) {
		try {
			RedmineManager mgr = RedmineManagerFactory.createWithUserAuth(uri, userName, password,
					ProvisioningUtility.createHttpClient_AcceptsUntrustedCerts());
			if (mgr == null) {
				throw new Exception("Invalid credential");
			} else {
				mgr.getUserManager().getCurrentUser();
				return true;
			}
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * On success the Redmine id is written to idmUser and returned, but the vncProject flag is
	 * left unchanged. A RedmineException clears both the flag and the id before it is rethrown.
	 */
	public static Integer createUser(IDMUser idmUser) throws RedmineException {
		System.setProperty("jsse.enableSNIExtension", "false");
		Log.debug(unit, "Creating User account on " + vncProjectGroupName );
		User newUser = null;
		try {
		
			User user = UserFactory.create();
			user.setFirstName(idmUser.getGivenName());
			user.setLastName(idmUser.getSn());
			user.setCreatedOn(new Date());
			user.setLogin(idmUser.getUserName());
			user.setMail(idmUser.getMail());
			user.setPassword(idmUser.getPassword());
			// Redmine status: 1 = active, 3 = locked
			if (idmUser.getAccountState().equals("active")) {
				user.setStatus(1);
			} else {
				user.setStatus(3);
			}

			UserManager userManager = mgr.getUserManager();
			newUser = userManager.createUser(user);
			idmUser.setVncProjectId(newUser.getId());
		} catch (RedmineException re) {
			idmUser.setVncProject(false);
			idmUser.setVncProjectId(null);
			throw re;
		} 
		Log.debug(unit, "Created User account on " + vncProjectGroupName);
		return newUser.getId();
	}

	public static void updateUser(IDMUser idmUser) throws RedmineException {
		System.setProperty("jsse.enableSNIExtension", "false");
		Log.debug(unit, "Updating User account on " + vncProjectGroupName);
		UserManager userManager = mgr.getUserManager();
		// Fetches the current record by the stored Redmine id and overwrites fields on it, so
		// fields not set here keep their server values.
		User user = userManager.getUserById(idmUser.getVncProjectId());
		user.setFirstName(idmUser.getGivenName());
		user.setLastName(idmUser.getSn());
		user.setLogin(idmUser.getUserName());
		user.setMail(idmUser.getMail());
		if (idmUser.getAccountState().equals("active")) {
			user.setStatus(1);
		} else {
			user.setStatus(3);
		}
		// The password is set only when idmUser has one; otherwise the fetched user's password
		// field is not touched.
		if (idmUser.getPassword() != null) {
			user.setPassword(idmUser.getPassword());
		}
		userManager.update(user);
		Log.debug(unit, "Updated User account on " + vncProjectGroupName);
	}

	/**
	 * Takes the Redmine numeric id, such as the value returned by createUser.
	 */
	public static void deleteUser(Integer userId) throws RedmineException {
		System.setProperty("jsse.enableSNIExtension", "false");
		Log.debug(unit, "Deleting User account on " + vncProjectGroupName);
		UserManager userManager = mgr.getUserManager();
		userManager.deleteUser(userId);
		Log.debug(unit, "Deleted User account on " + vncProjectGroupName);
	}

	public static List<RedmineUser> getAllUsers() throws RedmineException {
		Log.info(unit, "Getting user accounts from " + vncProjectGroupName);
		UserManager userManager = mgr.getUserManager();
		List<User> users = userManager.getUsers();
		List<RedmineUser> redmineUsers = new ArrayList<>();
		for(User user : users) {
			RedmineUser redmineUser = new RedmineUser();
			redmineUser.setFirstName(user.getFirstName());
			redmineUser.setFullName(user.getFullName());
			// Assumes every listed user has an id; the id is kept as a string in RedmineUser.
			redmineUser.setRedmineId(user.getId().toString());
			redmineUser.setLastName(user.getLastName());
			redmineUser.setLogin(user.getLogin());
			redmineUser.setMail(user.getMail());
			// Last login is optional and stays unset on the RedmineUser when Redmine reports none.
			if(user.getLastLoginOn() != null) {
				redmineUser.setLast_login_on(user.getLastLoginOn().toString());
			}
			redmineUsers.add(redmineUser);
		}
		return redmineUsers;
	}
}
