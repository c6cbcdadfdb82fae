/*
 * Maps IDM account requests onto middleware user records, provisions those users on the mail,
 * project, portal, file-safe and ERP target systems, and mails them notices along the way.
 * setIDMUserGroups first turns a request's group list into six Boolean flags on an IDMUser, and
 * setIdmUserInfo copies its profile fields onto both the IDMUser and a UserAccount.
 * createAccountOnTargetSystem then creates an account for each flagged group, while
 * updateAccountOnTargetSystem walks a new group list and updates, deactivates or creates the
 * account on each system. Each successful creation stores the target system's id on the IDMUser
 * and mails the user. getAccountInfo converts an IDMUser back into AccountData, and each Zimbra
 * call depends on setZimbraSession having bound an admin session to the current thread.
 */
package biz.evvimex.middleware.api.connector.controller;

import biz.evvimex.common.StrUtil;
import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.common.WebServiceSession;
import biz.evvimex.middleware.core.common.WebServiceSessionManager;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.getters.UserAccountGetter;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.IDMUser;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.core.model.ZimbraSession;
import biz.evvimex.middleware.model.AccountData;
import biz.evvimex.middleware.model.AccountState;
import biz.evvimex.middleware.model.SetIDMAccountDetailsRequest;
import biz.evvimex.middleware.model.VNCGroup;
import biz.evvimex.middleware.povisioning.handlers.VNCPloneHandler;
import biz.evvimex.middleware.povisioning.handlers.VNCProjectHandler;
import biz.evvimex.middleware.povisioning.handlers.VNCSafeHandler;
import biz.evvimex.middleware.povisioning.handlers.VNCerpHandler;

import com.taskadapter.redmineapi.RedmineException;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.ClientProtocolException;

public class ProvisionerHelper {

	/**
	 * Tag passed to Log.debug so entries from this helper can be told apart.
	 */
	private static String UNIT = ProvisionerHelper.class.getSimpleName();
	/**
	 * The group names below are final and read from SiteConfig once, when the class is first
	 * initialized, so later config changes are not seen here; each must match the _id values that
	 * requests carry in their VNCGroup entries.
	 */
	public static final String VNCMAIL = SiteConfig.ProvisioningGroupsInfo.getVncMailGroupName();
	private static final String VNCPROJECT = SiteConfig.ProvisioningGroupsInfo.getVncProjectGroupName();
	private static final String VNCPORTAL = SiteConfig.ProvisioningGroupsInfo.getVncPortalGroupName();
	private static final String VNCERP = SiteConfig.ProvisioningGroupsInfo.getVncErpGroupName();
	private static final String VNCSAFE = SiteConfig.ProvisioningGroupsInfo.getVncSafeGroupName();
	private static final String VNCTALK = SiteConfig.ProvisioningGroupsInfo.getVncTalkGroupName();
    /**
     * Zimbra admin credentials read once at class load; setZimbraSession reads SiteConfig again
     * rather than these fields.
     */
    public static String userName = SiteConfig.Zimbra.getZimbraUserName();
    public static String password = SiteConfig.Zimbra.getZimbraAdminPassword();
    /**
     * Account status strings compared with case-sensitive equals throughout, so "Active" counts as
     * inactive.
     */
    public static final String InActiveStatus = "inactive";
    public static final String ActiveStatus = "active";
	
	/**
	 * Entries whose _id matches none of the six group names are ignored, and a duplicated _id lets
	 * the later entry win. Flags already non-null on idmUser are only replaced by matching
	 * entries, never reset.
	 */
	public static void setIDMUserGroups(List<VNCGroup> vncGroups, IDMUser idmUser) {

		for (VNCGroup vncGroup : vncGroups) {

			if (vncGroup._id.equals(VNCPROJECT)) {
				idmUser.setVncProject(VNC.tryParseBool(vncGroup.value));
			} 
			else if (vncGroup._id.equals(VNCMAIL)) {
				idmUser.setVncMail(VNC.tryParseBool(vncGroup.value));
			} 
			else if (vncGroup._id.equals(VNCPORTAL)) {
				idmUser.setVncPortal(VNC.tryParseBool(vncGroup.value));
			} 
			else if (vncGroup._id.equals(VNCSAFE)) {
				idmUser.setVncSafe(VNC.tryParseBool(vncGroup.value));
			} 
			else if (vncGroup._id.equals(VNCTALK)) {
				idmUser.setVncTalk(VNC.tryParseBool(vncGroup.value));
			} 
			else if (vncGroup._id.equals(VNCERP)) {
				idmUser.setVncErp(VNC.tryParseBool(vncGroup.value));
			}
		}

		// groups missing from the request are marked as not assigned
		if (idmUser.isVncProject() == null) {
			idmUser.setVncProject(false);
		}
		if (idmUser.isVncMail() == null) {
			idmUser.setVncMail(false);
		}
		if (idmUser.isVncPortal() == null) {
			idmUser.setVncPortal(false);
		}
		if (idmUser.isVncSafe() == null) {
			idmUser.setVncSafe(false);
		}
		if (idmUser.isVncTalk() == null) {
			idmUser.setVncTalk(false);
		}
		if (idmUser.isVncErp() == null) {
			idmUser.setVncErp(false);
		}
	}

	/**
	 * Copies request fields onto both the middleware IDMUser and the UserAccount pushed to Zimbra,
	 * leaving fields the request omits untouched.
	 */
	public static void setIdmUserInfo(IDMUser idmUser, UserAccount userAccount,
			SetIDMAccountDetailsRequest setIDMAccountDetailsRequest) {
		// setting value if it is not null to update or insert the user on
		// middleware
		if (setIDMAccountDetailsRequest.givenName != null) {
			userAccount.setFirstName(setIDMAccountDetailsRequest.givenName);
			idmUser.setGivenName(setIDMAccountDetailsRequest.givenName);
		}

		if (setIDMAccountDetailsRequest.uid != null) {
			idmUser.setUid(setIDMAccountDetailsRequest.uid);
			// uid doubles as the IDM user name, which later becomes the Owncloud id and the login
			// sent in mails.
			idmUser.setUserName(setIDMAccountDetailsRequest.uid);
		}
		if (setIDMAccountDetailsRequest.sn != null) {
			userAccount.setLastName(setIDMAccountDetailsRequest.sn);
			idmUser.setSn(setIDMAccountDetailsRequest.sn);
		}
		if (!StringUtils.isEmpty(setIDMAccountDetailsRequest.displayName)) {
			userAccount.setDisplayName(setIDMAccountDetailsRequest.displayName);
			idmUser.setDisplayName(setIDMAccountDetailsRequest.displayName);
		}
		if (!StringUtils.isEmpty(setIDMAccountDetailsRequest.mail)) {
			// The mail address becomes the UserAccount user name, which is the key used to look
			// the account up on Zimbra after it is pushed.
			userAccount.setUserName(setIDMAccountDetailsRequest.mail);
			idmUser.setMail(setIDMAccountDetailsRequest.mail);
		}
		if (!StringUtils.isEmpty(setIDMAccountDetailsRequest.alternateMail)) {
			idmUser.setAlternateMail(setIDMAccountDetailsRequest.alternateMail);
		}
		if (!StringUtils.isEmpty(setIDMAccountDetailsRequest.password)) {
			userAccount.setPassword(setIDMAccountDetailsRequest.password);
			idmUser.setPassword(setIDMAccountDetailsRequest.password);
		}
		if (!StringUtils.isEmpty(setIDMAccountDetailsRequest.telephoneNumber)) {
			userAccount.setPhone(setIDMAccountDetailsRequest.telephoneNumber);
			idmUser.setTelephoneNumber(setIDMAccountDetailsRequest.telephoneNumber);
		}
		// an omitted status keeps the user's current one
		String accountStatus = setIDMAccountDetailsRequest.accountStatus != null ? setIDMAccountDetailsRequest.accountStatus
				: idmUser.getAccountState();
		// Only the exact string "active" maps to AccountState.Active; null, other spellings or any
		// other value make the UserAccount inactive, while the raw string is still stored on
		// idmUser.
		if (ActiveStatus.equals(accountStatus)) {
			userAccount.setAccountState(AccountState.Active);
		} else 
		{
			userAccount.setAccountState(AccountState.Inactive);			             
		}
		idmUser.setAccountState(accountStatus);
	   }

	/**
	 * Requires setIDMUserGroups to have run first, because the group flags are unboxed and a null
	 * flag would throw. Systems are tried in a fixed order (mail, project, portal, safe, ERP); the
	 * talk group has no account created here.
	 */
	public static void createAccountOnTargetSystem(DirectoryData data, UserAccount userAccount, IDMUser idmUser)
			throws Exception {
		try {

			//Creating user on Zimbra
			if (idmUser.isVncMail()) {
				// The Zimbra account is pushed first, and its id is then read back by user name
				// because the push returns nothing used here.
				Log.debug(UNIT, String.format("User account creating on %s.", VNCMAIL));
				ZimbraInstance zimbraInstance = data.getZimbra();
				if (zimbraInstance == null) {
					throw new Exception("Zimbra is not configured properly");
				}
				// Binds an admin session to this thread; the admin_ calls that follow depend on
				// it.
				setZimbraSession(data);
				zimbraInstance.admin_pushUserAccount(userAccount);
				String accountId = zimbraInstance.admin_getAccountInfoByUserName(userAccount.getUserName(), true).getId();
				if (accountId != null) {
					idmUser.setVncMailId(accountId);
					// The id and notification are only recorded when the lookup returned an id;
					// otherwise the flag stays as the request set it and no mail is sent.
					idmUser.setVncMail(true);
					sendGroupAddNotification(data, idmUser, VNCMAIL);
				}
				Log.debug(UNIT, String.format("User account created on %s.", VNCMAIL));
			}
			
			//Creating user on  Redmine
			if (idmUser.isVncProject()) {
					Integer projectId = VNCProjectHandler.createUser(idmUser);
					if (projectId != null) {
						idmUser.setVncProjectId(projectId);
						idmUser.setVncProject(true);
						sendGroupAddNotification(data, idmUser, VNCPROJECT);
					}
			}
			
			//Creating user on  Plone
			if (idmUser.isVncPortal()) {
				boolean isUserCreated = VNCPloneHandler.createPloneUser(idmUser);
				if (isUserCreated) {
					// Plone has no separate id, so the user's mail address is stored as the portal
					// id.
					idmUser.setVncPortalId(idmUser.getMail());
					idmUser.setVncPortal(true);
					sendGroupAddNotification(data, idmUser, VNCPORTAL);
				}
			}
			//Creating user on  Owncloud
			if (idmUser.isVncSafe()) {
				boolean isUserCreated  = VNCSafeHandler.createOwncloudUser(idmUser);
				if (isUserCreated) {
					idmUser.setVncSafe(true);
					// Owncloud is keyed by the IDM user name, which is kept as the safe id.
					idmUser.setVncSafeId(idmUser.getUserName());
					sendGroupAddNotification(data, idmUser, VNCSAFE);
				}
			}
			
			//Creating user on  Odoo
			if (idmUser.isVncErp()) {
				Integer id = VNCerpHandler.createOdooUser(idmUser);
				if (id != null) {
					idmUser.setVncErp(true);
						idmUser.setVncErpId(id);
						sendGroupAddNotification(data, idmUser, VNCERP);
					 }
			}
		} catch (RedmineException e) {
			throw new Exception(String.format("Unable to create user on target system. Details: %s", e.getMessage()));
	
		} catch (ClientProtocolException e) {
			throw new Exception(String.format("Unable to create user on target system. Details: %s", e.getMessage()));
		} catch (IOException e) {
			throw new Exception(String.format("Unable to create user on target system. Details: %s", e.getMessage()));
		} catch (Exception e) {
			throw new Exception(String.format("Unable to create user on target system. Details: %s", e.getMessage()));
		}
	}

	/**
	 * Works group by group in list order. A group whose target id already exists is updated, and
	 * disabled there when the group is now off; a group without an id is created only when now on.
	 * The talk group and unknown ids are skipped.
	 */
	public static void updateAccountOnTargetSystem(DirectoryData data, UserAccount userAccount, IDMUser existingIdmUser,
			List<VNCGroup> newVncGroups) throws Exception {

		for (VNCGroup vncGroup : newVncGroups) {
	        // Whether the request wants the group assigned; false means an existing account is
	        // disabled rather than removed.
	        boolean isCurrentGroupRequired = VNC.tryParseBool(vncGroup.value);
			// Each group has its own try, so the first failure ends the loop with the group's _id
			// in the message and later groups are not processed.
			try {
				if (vncGroup._id.equals(VNCMAIL)) {
					Log.debug(UNIT, "************Operation on VNCMail:::isVNCMailAssigned :" + existingIdmUser.isVncMail().toString() + "willVNCMailAssign" + String.valueOf(isCurrentGroupRequired));
					ZimbraInstance zimbraInstance = data.getZimbra();
					if (zimbraInstance == null) {
						throw new Exception("Zimbra is not configured properly");
					}

					// user already has a mail id, so the account exists in Zimbra
					if (!StrUtil.isEmpty(existingIdmUser.getVncMailId())) {
						setZimbraSession(data);
						if (!isCurrentGroupRequired) {
							// Zimbra is disabled through the UserAccount state, and that state is
							// not restored afterwards, unlike the IDM state used by the other
							// systems.
							userAccount.setAccountState(AccountState.Inactive);
						}
						// check user whether he/she is superAdmin or not
						boolean isZimbraAdmin = zimbraInstance.isZimbraAdminByID(existingIdmUser.getVncMailId());

						if (zimbraInstance.admin_getAccountInfoById(existingIdmUser.getVncMailId(), true) != null) {
							zimbraInstance.admin_modifyIDMAccount(userAccount, existingIdmUser.getVncMailId(),
									isZimbraAdmin);
							// The welcome mail goes out only when the group was off before and is
							// on now, so repeated updates of an assigned group send nothing.
							if ((!existingIdmUser.isVncMail() && isCurrentGroupRequired)) {
								sendGroupAddNotification(data, existingIdmUser, VNCMAIL);
							}
							// if created on Middleware(mongo) also set
							// VNCMail(flag)
							// as inactive
							if (userAccount.getAccountState().equals(AccountState.Inactive)) {
								existingIdmUser.setVncMail(false);
							} else {
								existingIdmUser.setVncMail(true);
							}
						} else {
							throw new Exception("Account '" + userAccount.getUserName()
									+ "' does not exist on the zimbra.");
						}
					}
					else 
					{
						// With no mail id and the group not requested, nothing happens on Zimbra.
						if (StrUtil.isEmpty(existingIdmUser.getVncMailId()) && isCurrentGroupRequired) {
							// if this group is added the zimbra account should be created.
							setZimbraSession(data);
							zimbraInstance.admin_pushUserAccount(userAccount);
							String accountId = zimbraInstance
									.admin_getAccountInfoByUserName(userAccount.getUserName(), true).getId();
							if (accountId != null) {
								existingIdmUser.setVncMailId(accountId);
								existingIdmUser.setVncMail(true);
								sendGroupAddNotification(data, existingIdmUser, VNCMAIL);
						   }
						}
					}
				} 
				else if (vncGroup._id.equals(VNCPROJECT)) {
					Log.debug(UNIT, "************Operation on VNCProject::::isVNCProjectAssigned :" + existingIdmUser.isVncProject().toString() + "willVNCProjectAssign" + String.valueOf(isCurrentGroupRequired));
						if (existingIdmUser.getVncProjectId() != null) {
						// The user's real status is saved because it is overwritten with
						// "inactive" only to make the handler disable the Redmine account, and it
						// is put back after the flag is derived.
						String userStatus = existingIdmUser.getAccountState();
						if (!isCurrentGroupRequired) {
							existingIdmUser.setAccountState(InActiveStatus);
						}
						VNCProjectHandler.updateUser(existingIdmUser);
						if (!existingIdmUser.isVncProject() && isCurrentGroupRequired) 
							sendGroupAddNotification(data, existingIdmUser, VNCPROJECT);
						// Example: a user whose status is already "inactive" and whose group is
						// requested still ends with the project flag false, since the temporary
						// and saved states are both inactive.
						if	(InActiveStatus.equals(existingIdmUser.getAccountState())) {
							existingIdmUser.setVncProject(false);
						} else {
							existingIdmUser.setVncProject(true);
						}
						existingIdmUser.setAccountState(userStatus);	
					} 
					else 
					{
						// The id check repeats the outer condition, so this creates the Redmine
						// user only when the group is requested.
						if (existingIdmUser.getVncProjectId() == null && isCurrentGroupRequired) 
						{
						Integer projectId = VNCProjectHandler.createUser(existingIdmUser);
							if (projectId != null) 
							{
								existingIdmUser.setVncProjectId(projectId);
								existingIdmUser.setVncProject(true);
								sendGroupAddNotification(data, existingIdmUser, VNCPROJECT);
							}
						}
					}
				} 
				else if (vncGroup._id.equals(VNCPORTAL))
				{
					Log.debug(UNIT,"************Operation on VNCPortal::::isVNCPortalAssigned :" + existingIdmUser.isVncPortal().toString() + "willVNCPortalAssign" + String.valueOf(isCurrentGroupRequired));
				     // Plone follows the same save, deactivate, update, restore pattern as the
				     // project branch, keyed on a non-empty portal id instead of a non-null
				     // integer.
				     if(!StrUtil.isEmpty(existingIdmUser.getVncPortalId())) 
				           {
						String userStatus = existingIdmUser.getAccountState();
						   if (!isCurrentGroupRequired) 
						   {
							existingIdmUser.setAccountState(InActiveStatus);
						   }
						 VNCPloneHandler.updatePloneUser(existingIdmUser);
						if (!existingIdmUser.isVncPortal() && isCurrentGroupRequired) 
						{
							sendGroupAddNotification(data, existingIdmUser, VNCPORTAL);
						}
						if (InActiveStatus.equals(existingIdmUser.getAccountState())) {
							existingIdmUser.setVncPortal(false);
						} else {
							existingIdmUser.setVncPortal(true);
						}
						existingIdmUser.setAccountState(userStatus);	
					   }else {
						     if (StrUtil.isEmpty(existingIdmUser.getVncPortalId()) && isCurrentGroupRequired) 
						      {
							   boolean isUserCreated =VNCPloneHandler.createPloneUser(existingIdmUser);
							   if(isUserCreated)
							   {
								// As in account creation, the mail address serves as the Plone id.
								existingIdmUser.setVncPortalId(existingIdmUser.getMail());
								existingIdmUser.setVncPortal(true);
								sendGroupAddNotification(data, existingIdmUser, VNCPORTAL);
						            }
						      }
					}
				}else if (vncGroup._id.equals(VNCSAFE)) {
					Log.debug(UNIT, "************Operation on VNCSafe:::isVNCSafeAssigned :" + existingIdmUser.isVncSafe().toString() + "willVNCSafeassign" + String.valueOf(isCurrentGroupRequired));
					// Owncloud uses the same temporary-inactive pattern, and the original status
					// is restored after the safe flag is set.
					if (!StrUtil.isEmpty(existingIdmUser.getVncSafeId())) {
						String userStatus = existingIdmUser.getAccountState();
						if (!isCurrentGroupRequired) {
							existingIdmUser.setAccountState(InActiveStatus);
						}
						VNCSafeHandler.updateOwncloudUser(existingIdmUser);
						if (!existingIdmUser.isVncSafe() && isCurrentGroupRequired) {
							sendGroupAddNotification(data, existingIdmUser, VNCSAFE);
						}
						if (InActiveStatus.equals(existingIdmUser.getAccountState())) {
							existingIdmUser.setVncSafe(false);

						} else {
							existingIdmUser.setVncSafe(true);
						}
						existingIdmUser.setAccountState(userStatus);
					} else {
						if (StrUtil.isEmpty(existingIdmUser.getVncSafeId()) && isCurrentGroupRequired) {
							boolean isUserCreated = VNCSafeHandler.createOwncloudUser(existingIdmUser);
							if (isUserCreated) {
								existingIdmUser.setVncSafe(true);
								existingIdmUser.setVncSafeId(existingIdmUser.getUserName());
								sendGroupAddNotification(data, existingIdmUser, VNCSAFE);
							}
						}
					}
				}else if (vncGroup._id.equals(VNCERP)) {
					Log.debug(UNIT, "************Operation on VNCerp:::isVNCerpassigned :" + existingIdmUser.isVncErp().toString() + "willVNCerpAssign" + String.valueOf(isCurrentGroupRequired));
					// Odoo ids are integers, so existence is a null check; the status handling
					// matches the other branches.
					if (existingIdmUser.getVncErpId() != null) {
						String userStatus = existingIdmUser.getAccountState();
						if (!isCurrentGroupRequired) {
							existingIdmUser.setAccountState(InActiveStatus);
						}
						VNCerpHandler.updateOdooUser(existingIdmUser);
						if (!existingIdmUser.isVncErp() && isCurrentGroupRequired) {
							sendGroupAddNotification(data, existingIdmUser, VNCERP);
						}
						if (InActiveStatus.equals(existingIdmUser.getAccountState())) {
							existingIdmUser.setVncErp(false);
						} else {
							existingIdmUser.setVncErp(true);
						}
						existingIdmUser.setAccountState(userStatus);
					} else {
						if (existingIdmUser.getVncErpId() == null && isCurrentGroupRequired) {
							Integer id = VNCerpHandler.createOdooUser(existingIdmUser);
							if (id != null) {
								existingIdmUser.setVncErp(true);
								existingIdmUser.setVncErpId(id);
								sendGroupAddNotification(data, existingIdmUser, VNCERP);
							}
						}
					}
				}
			} catch (RedmineException e)
            {
				throw new Exception(String.format("Unable to perform operation on %s. Details: %s", vncGroup._id,e.getMessage()));
			} catch (ClientProtocolException e) {
				throw new Exception(String.format("Unable to perform operation on %s. Details: %s", vncGroup._id, e.getMessage()));
			} catch (IOException e) {
				throw new Exception(String.format("Unable to perform operation on %s. Details: %s", vncGroup._id, e.getMessage()));
			} catch (Exception e) {
				throw new Exception(String.format("Unable to perform operation on %s. Details: %s", vncGroup._id, e.getMessage()));
			}
		}

	}

	/**
	 * Appends exactly six VNCGroup entries in a fixed order (mail, project, portal, safe, talk,
	 * ERP), writing each Boolean flag as "true" or "false" and turning a null flag into "false".
	 * accountData.groups must already be a list.
	 */
	private static void getRowGroupData(AccountData accountData, IDMUser idmUser) {
		
		VNCGroup vncMailGroup = new VNCGroup();
		vncMailGroup._id = VNCMAIL;
		if (idmUser.isVncMail() != null) {
			vncMailGroup.value = idmUser.isVncMail().toString();
		} else {
			vncMailGroup.value = "false";
		}	
		accountData.groups.add(vncMailGroup);
		
		VNCGroup vncProjectGroup = new VNCGroup();
		vncProjectGroup._id = VNCPROJECT;
		if (idmUser.isVncProject() != null) {
			vncProjectGroup.value = idmUser.isVncProject().toString();
		} else {
			vncProjectGroup.value = "false";
		}
		accountData.groups.add(vncProjectGroup);

		VNCGroup vncPortalGroup = new VNCGroup();
		vncPortalGroup._id = VNCPORTAL;
		if (idmUser.isVncPortal() != null) {
			vncPortalGroup.value = idmUser.isVncPortal().toString();
		} else {
			vncPortalGroup.value = "false";
		}
		accountData.groups.add(vncPortalGroup);

		VNCGroup vncSafeGroup = new VNCGroup();
		vncSafeGroup._id = VNCSAFE;
		if (idmUser.isVncSafe() != null) {
			vncSafeGroup.value = idmUser.isVncSafe().toString();
		} else {
			vncSafeGroup.value = "false";
		}
		accountData.groups.add(vncSafeGroup);
		
		VNCGroup vncTalkGroup = new VNCGroup();
		vncTalkGroup._id = VNCTALK;
		if (idmUser.isVncTalk() != null) {
			vncTalkGroup.value = idmUser.isVncTalk().toString();
		} else {
			vncTalkGroup.value = "false";
		}
		accountData.groups.add(vncTalkGroup);
		
		VNCGroup vncErpGroup = new VNCGroup();
		vncErpGroup._id = VNCERP;
		if (idmUser.isVncErp() != null) {
			vncErpGroup.value = idmUser.isVncErp().toString();
		} else {
			vncErpGroup.value = "false";
		}
		accountData.groups.add(vncErpGroup);
	
	}

	/**
	 * Builds the outward AccountData for an IDMUser, the reverse of setIdmUserInfo.
	 */
	public static AccountData getAccountInfo(IDMUser idmUser) {

		AccountData accountData = new AccountData();

		String lastName = idmUser.getSn();
		accountData.sn = lastName;

		String displayName = idmUser.getDisplayName();
		// An empty or null display name or given name falls back to the surname, so a user with
		// only sn "Doe" reports "Doe" in all three fields.
		if (displayName != null && !displayName.equals("")) {
			accountData.displayName = displayName;
		} else {
			accountData.displayName = lastName;
		}

		String givenName = idmUser.getGivenName();
		if (givenName != null && !givenName.equals("")) {
			accountData.givenName = givenName;
		} else {
			accountData.givenName = lastName;
		}

		String zimbraAccountStatus = idmUser.getAccountState();

		// Any stored status other than exactly "active" is reported as "inactive".
		if (!zimbraAccountStatus.equals(ActiveStatus)) {
			accountData.accountStatus = InActiveStatus;
		} else {
			accountData.accountStatus = ActiveStatus;
		}

		accountData.mail = idmUser.getMail();
		accountData.telephoneNumber = idmUser.getTelephoneNumber();
		accountData.alternateMail = idmUser.getAlternateMail();
		accountData.uid = idmUser.getUid();
		// String.valueOf yields "null" when Id is null.
		accountData.zimbraId = String.valueOf(idmUser.Id);
		// The last state change is sent as its getTime() value in decimal.
		accountData.modifyTimeStamp = String.valueOf(idmUser.getLastStateChange().getTime());

		getRowGroupData(accountData,idmUser);
		return accountData;
	}
	
    /**
     * Reuses the web service session already held for the directory's root user, or else logs into
     * Zimbra with the configured admin credentials and wraps that Zimbra session in a new full
     * session for the root user. Either way the session becomes this thread's context, which the
     * Zimbra admin calls rely on.
     */
    private static void setZimbraSession(DirectoryData data){
        UserAccountGetter userAccountGetter = data.UserAccounts();
        WebServiceSession webServiceSession = DirectoryData.Sessions.getByAccount(userAccountGetter.RootUser());

            if (webServiceSession == null){
                ZimbraSession session = data.getZimbra().createUserSession(SiteConfig.Zimbra.getZimbraUserName(), SiteConfig.Zimbra.getZimbraAdminPassword());
                webServiceSession = new WebServiceSessionManager().newSession(userAccountGetter.RootUser(), WebServiceSession.SessionType.Full);
                webServiceSession.ZimbraSession = session;
        }
        data.setThreadContext(webServiceSession);
    }
    
    /**
     * Sends the welcome mail with login and password to the alternate mail address. Template
     * arguments are positional (given name, directory URL, user name, password, manual link), so
     * the configured bodies must use the same order.
     */
    public static void sendUserCreateNotification(DirectoryData data, IDMUser idmUser, String password) {
    	
		String cc = SiteConfig.directoryMailConfig.getDirectoryMailCC();
		String subject = SiteConfig.directoryMailConfig.getDirectoryMailSubject();
		String docLink = SiteConfig.directoryMailConfig.getDirectoryUserManualLink();
		String url = SiteConfig.directoryMailConfig.getVNCDirectoryUrl();
		String bodyText = String.format(SiteConfig.directoryMailConfig.getDirectoryMailTextBody(),
				idmUser.getGivenName(), url, idmUser.getUserName(), password,docLink);
		// Only the user-supplied values are HTML-escaped; the URL and manual link from config go
		// into the HTML body as they are.
		String bodyHtml = String.format(SiteConfig.directoryMailConfig.getDirectoryMailHtmlBody(),
				StringEscapeUtils.escapeHtml4(idmUser.getGivenName()), url,
				StringEscapeUtils.escapeHtml4(idmUser.getUserName()), StringEscapeUtils.escapeHtml4(password), docLink);
		try {
			MigrationHelper.sendMail(data, idmUser.getAlternateMail(), cc, subject, bodyText, bodyHtml);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Picks the subject, cc and body templates for the given group and mails both the primary and
     * alternate addresses, joined with a comma. Any other group, such as the talk group, leaves
     * all these values empty yet still calls sendMail.
     */
    public static void sendGroupAddNotification(DirectoryData data, IDMUser idmUser, String group) {
    	
    	String subject = "";
    	String bodyText = "";
    	String bodyHtml = "";
    	String userMail = idmUser.getMail() + "," + idmUser.getAlternateMail();
    	String cc = "";
    	if(VNCMAIL.equals(group)) {
			subject = SiteConfig.directoryMailConfig.getZimbraMailSubject();
			cc = SiteConfig.directoryMailConfig.getZimbraMailCC();
			bodyText = String.format(SiteConfig.directoryMailConfig.getZimbraMailTextBody(), idmUser.getGivenName(), idmUser.getMail());
			bodyHtml = String.format(SiteConfig.directoryMailConfig.getZimbraMailHtmlBody(),
					StringEscapeUtils.escapeHtml4(idmUser.getGivenName()), StringEscapeUtils.escapeHtml4(idmUser.getMail()));
		} else if (VNCPROJECT.equals(group)) {
			subject = SiteConfig.directoryMailConfig.getRedmineMailSubject();
			cc = SiteConfig.directoryMailConfig.getRedmineMailCC();
			// The Redmine template expects its arguments in this order: given name, English link,
			// German link, Redmine URL, GitHub URL.
			String enViewLink = SiteConfig.directoryMailConfig.getRedmineEnglishViewLink();
			String deViewLink = SiteConfig.directoryMailConfig.getRedmineGermanViewLink();
			String redmineUrl = SiteConfig.directoryMailConfig.getRedmineUrl();
			String githubUrl = SiteConfig.directoryMailConfig.getGithubUrl();
			bodyText = String.format(SiteConfig.directoryMailConfig.getRedmineMailTextBody(), idmUser.getGivenName(), enViewLink,
					deViewLink, redmineUrl, githubUrl);
			bodyHtml = String.format(SiteConfig.directoryMailConfig.getRedmineMailHtmlBody(),
					StringEscapeUtils.escapeHtml4(idmUser.getGivenName()),
					enViewLink, deViewLink, redmineUrl, githubUrl);

		} else if (VNCSAFE.equals(group)) {
			subject = SiteConfig.directoryMailConfig.getOwncloudMailSubject();
			cc = SiteConfig.directoryMailConfig.getOwncloudMailCC();
			String zimletUrl = SiteConfig.directoryMailConfig.getOwncloudZimletURL();
			bodyText = String.format(SiteConfig.directoryMailConfig.getOwncloudMailTextBody(), idmUser.getGivenName(),
					zimletUrl);
			bodyHtml = String.format(SiteConfig.directoryMailConfig.getOwncloudMailHtmlBody(),
					StringEscapeUtils.escapeHtml4(idmUser.getGivenName()),
					zimletUrl);

		} else if (VNCPORTAL.equals(group)) {
			subject = SiteConfig.directoryMailConfig.getPloneMailSubject();
			cc = SiteConfig.directoryMailConfig.getPloneMailCC();
			String docLink = SiteConfig.directoryMailConfig.getPloneUserManualLink();
			bodyText = String.format(SiteConfig.directoryMailConfig.getPloneMailTextBody(), idmUser.getGivenName(),
					docLink);
			bodyHtml = String.format(SiteConfig.directoryMailConfig.getPloneMailHtmlBody(),
					StringEscapeUtils.escapeHtml4(idmUser.getGivenName()),
					docLink);
		} else if(VNCERP.equals(group)) {
			subject = SiteConfig.directoryMailConfig.getOdooMailSubject();
			cc = SiteConfig.directoryMailConfig.getOdooMailCC();
			String docLink = SiteConfig.directoryMailConfig.getOdooUserManualLink();
			bodyText = String.format(SiteConfig.directoryMailConfig.getOdooMailTextBody(), idmUser.getGivenName(), docLink);
			bodyHtml = String.format(SiteConfig.directoryMailConfig.getOdooMailHtmlBody(),
					StringEscapeUtils.escapeHtml4(idmUser.getGivenName()), docLink);
		}
    	
		try {
			MigrationHelper.sendMail(data, userMail, cc, subject, bodyText, bodyHtml);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	/**
	 * Mails the alternate address a summary of the user's current name, login and mail addresses.
	 * The template receives the given name twice, in the first and third positions.
	 */
	public static void sendUserDetailsChangeNotification(DirectoryData data, IDMUser idmUser, String newPassword) {

		String cc = SiteConfig.directoryMailConfig.getUserDetailsChangeMailCC();
		String subject = SiteConfig.directoryMailConfig.getUserDetailsChangeMailSubject();
		newPassword.replace("<", "&lt;");
		String bodyText = String.format(SiteConfig.directoryMailConfig.getUserDetailsChangeMailTextBody(),idmUser.getGivenName(),
					idmUser.getUserName(), idmUser.getGivenName(), idmUser.getSn(), idmUser.getMail(),
					idmUser.getAlternateMail());
		String bodyHtml = String.format(SiteConfig.directoryMailConfig.getUserDetailsChangeMailHtmlBody(),
					StringEscapeUtils.escapeHtml4(idmUser.getGivenName()),
					StringEscapeUtils.escapeHtml4(idmUser.getUserName()),
					StringEscapeUtils.escapeHtml4(idmUser.getGivenName()),
					StringEscapeUtils.escapeHtml4(idmUser.getSn()),
					StringEscapeUtils.escapeHtml4(idmUser.getMail()),
					StringEscapeUtils.escapeHtml4(idmUser.getAlternateMail()));
		try {
			MigrationHelper.sendMail(data, idmUser.getAlternateMail(), cc, subject, bodyText, bodyHtml);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void sendStatusChangeNotification(DirectoryData data, IDMUser idmUser, String oldStatus) {

		String cc = SiteConfig.directoryMailConfig.getStatusChangeMailCC();
		String subject = SiteConfig.directoryMailConfig.getStatusChangeMailSubject();
		String bodyText, bodyHtml;

		// The inactive template is used only for a change from "active" to "inactive"; every other
		// pair, including inactive to inactive or a null old status, gets the active template.
		if (InActiveStatus.equals(idmUser.getAccountState()) && ActiveStatus.equals(oldStatus)) {

			bodyText = String
					.format(SiteConfig.directoryMailConfig.getStatusInactiveMailTextBody(), idmUser.getGivenName());
			bodyHtml = String
					.format(SiteConfig.directoryMailConfig.getStatusInactiveMailHtmlBody(),
							StringEscapeUtils.escapeHtml4(idmUser.getGivenName()));
		} else {
			bodyText = String
					.format(SiteConfig.directoryMailConfig.getStatusActiveMailTextBody(), idmUser.getGivenName());
			bodyHtml = String.format(SiteConfig.directoryMailConfig.getStatusActiveMailHtmlBody(),
					StringEscapeUtils.escapeHtml4(idmUser.getGivenName()));
		}

		try {
			MigrationHelper.sendMail(data, idmUser.getAlternateMail(), cc, subject, bodyText, bodyHtml);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false as soon as any of the six group flags compared with != differs between the two
	 * users, and true only when all of them match.
	 */
	public static boolean isUserDetailsChange(IDMUser oldIdmUser, IDMUser newIdmUser) {
		if ((newIdmUser.isVncMail() != oldIdmUser.isVncMail()) || 
			(newIdmUser.isVncProject() != oldIdmUser.isVncProject()) || 
			(newIdmUser.isVncSafe() != oldIdmUser.isVncSafe()) || 
			(newIdmUser.isVncErp() != oldIdmUser.isVncErp())
			|| (newIdmUser.isVncPortal() != oldIdmUser.isVncPortal()) || 
		    (newIdmUser.isVncTalk() != oldIdmUser.isVncTalk())) {
			return false ;
		}
		return true;
	}
}
