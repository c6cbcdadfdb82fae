/*
 * Exposes JSON endpoints that read, create, update and delete IDM user accounts, keeping the
 * stored IDMUser records in step with the linked target systems. Every method follows the same
 * shape: it parses the body with GetRequestObject, opens a transaction and throws when the
 * auth_token fails isValidCredential. It then does its work and commits, and any exception rolls
 * back and becomes a server error response. Field copying, group assignment, target-system calls
 * and e-mail notifications go through ProvisionerHelper, while deletion calls the per-system
 * handlers directly. Account ids travel as decimal strings and are parsed with Integer.parseInt.
 */
package biz.evvimex.middleware.api.connector.controller;

import biz.evvimex.middleware.api.controller.ApiController;
import biz.evvimex.middleware.core.model.IDMUser;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.model.AccountData;
import biz.evvimex.middleware.model.GenericResponse;
import biz.evvimex.middleware.model.GetIDMAccountDetailsResponse;
import biz.evvimex.middleware.model.ProvisioningAuthRequest;
import biz.evvimex.middleware.model.SetAccountsDataRequest;
import biz.evvimex.middleware.model.SetIDMAccountDetailsRequest;
import biz.evvimex.middleware.povisioning.handlers.VNCPloneHandler;
import biz.evvimex.middleware.povisioning.handlers.VNCProjectHandler;
import biz.evvimex.middleware.povisioning.handlers.VNCSafeHandler;
import biz.evvimex.middleware.povisioning.handlers.VNCerpHandler;

import com.google.gson.JsonObject;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/adminIDM")
public class AdminIDMController extends ApiController {

    /**
     * Returns account details for one IDM user or for all of them, depending on zimbraId in the
     * request. Each IDMUser is turned into AccountData by ProvisionerHelper.getAccountInfo and
     * appended to response.accounts.
     */
    @Path("/accounts/get-details")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAccountDetails(String strReq) {
        try {
            this.debug("Calling: getAccountDetails() \n");
            GetIDMAccountDetailsResponse response = new GetIDMAccountDetailsResponse();

            SetAccountsDataRequest setAccountsDataRequest = super.GetRequestObject(strReq, SetAccountsDataRequest.class);
            this.startTransaction();

            // The token is checked after the transaction is open, so a rejected call still goes
            // through rollbackTransaction in the catch block.
            if (!isValidCredential(setAccountsDataRequest.auth_token)) {
                throw new Exception("Username or password you have entered is incorrect");
            }
            // A null or empty zimbraId selects every stored user. Any other value must be the
            // numeric IDMUser id: "42" loads user 42, while "abc" throws NumberFormatException and
            // the call ends in the error response.
            if (setAccountsDataRequest.zimbraId == null || setAccountsDataRequest.zimbraId.equals("")) {
                List<IDMUser> idmUsers = this.data.IDMUsers().getAll();

                for (IDMUser idmUser : idmUsers) {
                    AccountData accountData = ProvisionerHelper.getAccountInfo(idmUser);
                    response.accounts.add(accountData);
                }
            } else {
                IDMUser idmUder = this.data.IDMUsers().getById(Integer.parseInt(setAccountsDataRequest.zimbraId));
                AccountData accountData = ProvisionerHelper.getAccountInfo(idmUder);
                response.accounts.add(accountData);
            }

            this.commitTransaction();
            return this.GenerateResponse(response);
        } catch (Exception e) {
            this.rollbackTransaction();
            return this.GenerateServerErrorResponse(e);
        }
    }

    /**
     * Creates an account or, when the user name is already stored, updates that user instead. The
     * request is first copied into a fresh IDMUser so that its user name can be looked up.
     */
    @Path("/accounts")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createAccount(String strReq) {
        try {
            this.info("Calling: createAccount() \n");
            this.startTransaction();
            SetIDMAccountDetailsRequest request = super.GetRequestObject(strReq, SetIDMAccountDetailsRequest.class);

            if (!isValidCredential(request.auth_token)) {
                throw new Exception("Username or password you have entered is incorrect");
            }
            UserAccount userAccount = new UserAccount();
            IDMUser newIdmUser = new IDMUser();
            // Fills both newIdmUser and userAccount from the request. The user name produced here
            // is what the lookup below uses, so this step must run first.
            ProvisionerHelper.setIdmUserInfo(newIdmUser, userAccount, request);
            ProvisionerHelper.setIDMUserGroups(request.groups, newIdmUser);
            IDMUser existingIdmUser = this.data.IDMUsers().getByUserName(newIdmUser.getUserName());
            JsonObject json = new JsonObject();

            if (existingIdmUser == null) {
                // Target-system accounts are created before the local record is saved. If creation
                // throws, the save is never reached and the transaction rolls back.
                ProvisionerHelper.createAccountOnTargetSystem(data, userAccount, newIdmUser);
                this.data.IDMUsers().save(newIdmUser);
                // Id is read only after save. Both branches reply with the same zimbraId key, so a
                // caller cannot tell a new account from a merged one.
                json.addProperty("zimbraId", newIdmUser.Id);
                ProvisionerHelper.sendUserCreateNotification(data, newIdmUser, request.password);
            } else {
                // The request is applied to the stored user and pushed to the target systems as an
                // update, together with the requested groups.
                ProvisionerHelper.setIdmUserInfo(existingIdmUser, userAccount, request);
                ProvisionerHelper.updateAccountOnTargetSystem(data, userAccount, existingIdmUser, request.groups);
                this.data.IDMUsers().save(existingIdmUser);
                json.addProperty("zimbraId", existingIdmUser.Id);
                // The merged branch also sends the user-create notification with the request
                // password, the same as a new account.
                ProvisionerHelper.sendUserCreateNotification(data, existingIdmUser, request.password);
            }

            this.commitTransaction();
            return Response.ok(json.toString()).build();
        } catch (Exception e) {
            this.rollbackTransaction();
            return this.GenerateServerErrorResponse(e);
        }
    }

    /**
     * Applies the request to the user found by the path id, updates its target systems, saves it,
     * and then sends notifications based on what changed.
     */
    @Path("/accounts/{accountId}")
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateAccount(@PathParam("accountId") String accountId, String strReq) {
        try {
            this.info("Calling: updateAccount() \n");
            this.startTransaction();
            SetIDMAccountDetailsRequest setIDMAccountDetailsRequest = super.GetRequestObject(strReq, SetIDMAccountDetailsRequest.class);

            if (!isValidCredential(setIDMAccountDetailsRequest.auth_token)) {
                throw new Exception("Username or password you have entered is incorrect");
            }
            UserAccount userAccount = new UserAccount();
            IDMUser existingIdmUser = this.data.IDMUsers().getById(Integer.parseInt(accountId));
            JsonObject jsonResponse = new JsonObject();
            if (existingIdmUser == null) {
                throw new Exception("IDM user does not exist.");
            }
            // The clone and the status are captured before setIdmUserInfo mutates existingIdmUser.
            // Without them the checks below would compare the user with itself and never fire.
            IDMUser oldIdmUser = existingIdmUser.clone();
            String oldStatus = existingIdmUser.getAccountState();

            ProvisionerHelper.setIdmUserInfo(existingIdmUser, userAccount, setIDMAccountDetailsRequest);
            ProvisionerHelper.updateAccountOnTargetSystem(data, userAccount, existingIdmUser, setIDMAccountDetailsRequest.groups);
            this.debug("User accounts updated successfully on every target system.");
            // The reply echoes the path id string unchanged.
            jsonResponse.addProperty("zimbraId", accountId);
            this.data.IDMUsers().save(existingIdmUser);

            if (ProvisionerHelper.isUserDetailsChange(oldIdmUser, existingIdmUser)) {
                ProvisionerHelper.sendUserDetailsChangeNotification(data, existingIdmUser, setIDMAccountDetailsRequest.password);
            }

            // A status notification is sent only when the request carries an accountStatus that
            // differs from the stored one. For example, stored X and requested Y sends it with
            // oldStatus X, while a null accountStatus sends nothing.
            if (setIDMAccountDetailsRequest.accountStatus != null && !oldStatus.equals(setIDMAccountDetailsRequest.accountStatus)) {
                ProvisionerHelper.sendStatusChangeNotification(data, existingIdmUser, oldStatus);
            }

            this.commitTransaction();
            return Response.ok(jsonResponse.toString()).build();
        } catch (Exception e) {
            this.rollbackTransaction();
            return this.GenerateServerErrorResponse(e);
        }
    }

    /**
     * Removes a user from each target system flagged on its IDMUser and then deletes the local
     * record.
     */
    @Path("/accounts/delete/{accountId}")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteAccount(@PathParam("accountId") String accountId, String strReq) {
        try {
            this.debug("Calling: deleteAccount() \n");
            this.startTransaction();

            ProvisioningAuthRequest provisioningAuthRequest = super.GetRequestObject(strReq, ProvisioningAuthRequest.class);

            if (!isValidCredential(provisioningAuthRequest.auth_token)) {
                throw new Exception("Username or password you have entered is incorrect");
            }
            IDMUser existingIdmUser = this.data.IDMUsers().getById(Integer.parseInt(accountId));
            // The mail account is deleted only when the user is flagged for mail and
            // data.HasZimbra is set. The other systems are checked by their flags alone.
            if (existingIdmUser.isVncMail() && data.HasZimbra) {
                this.data.getZimbra().admin_deleteAccountIDM(existingIdmUser.getVncMailId());
            }
            if (existingIdmUser.isVncProject()) {
                VNCProjectHandler.deleteUser(existingIdmUser.getVncProjectId());
            }
            if (existingIdmUser.isVncPortal()) {
                VNCPloneHandler.deletePloneUser(existingIdmUser.getVncPortalId());
            }

            if (existingIdmUser.isVncSafe()) {
                VNCSafeHandler.deleteOwncloudUser(existingIdmUser.getVncSafeId());
            }

            if (existingIdmUser.isVncErp()) {
                VNCerpHandler.deleteOdooUser(existingIdmUser.getVncErpId());
            }
            // Local deletion comes after all target deletions. If any handler throws, the
            // remaining handlers are skipped, the local delete is not reached and the transaction
            // rolls back.
            this.debug("Accounts deleted on all the target system.");
            this.data.IDMUsers().delete(existingIdmUser);
            this.commitTransaction();

            return this.GenerateResponse(new GenericResponse());
        } catch (Exception e) {
            this.rollbackTransaction();
            return this.GenerateServerErrorResponse(e);
        }
    }

}
