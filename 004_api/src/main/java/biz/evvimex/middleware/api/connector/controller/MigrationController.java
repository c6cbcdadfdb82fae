/*
 * Serves the JSON endpoints that manage per-system access configurations and the user-mapping and
 * migration workflow. Most endpoints parse the body with GetRequestObject inside a transaction,
 * check auth_token with isValidCredential, hand the work to MigrationHelper with the shared data
 * object, commit, and reply through getResponse, which adds CORS headers. Any exception rolls back
 * and returns a server error response. Configurations are keyed by type, and a saved one is loaded
 * into its target system by reloadTargetSystemConfiguration. User-mapping calls identify records
 * by integer ids taken from the path or the body.
 */
package biz.evvimex.middleware.api.connector.controller;

import biz.evvimex.middleware.api.WAMPInterface;
import biz.evvimex.middleware.api.controller.ApiController;
import biz.evvimex.middleware.core.model.ChecksumHistory;
import biz.evvimex.middleware.core.model.Config;
import biz.evvimex.middleware.core.model.MigrationHistory;
import biz.evvimex.middleware.model.GetUserMappingInfo;
import biz.evvimex.middleware.model.ProvisioningAuthRequest;
import biz.evvimex.middleware.model.SetConfigDetailsRequest;
import biz.evvimex.middleware.model.SetUserDetailRequest;
import biz.evvimex.middleware.model.SetUserMappingRequest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/migration")
public class MigrationController extends ApiController {

    /**
     * Tests the submitted access settings with a login before storing them. Only a passing test is
     * saved, either onto the stored Config of the same type or as a new row.
     */
    @Path("/config")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveConfig(String strReq) {
        try {
            this.startTransaction();
            SetConfigDetailsRequest setConfigDetailsRequest = super.GetRequestObject(strReq, SetConfigDetailsRequest.class);
            if (!isValidCredential(setConfigDetailsRequest.auth_token)) {
                throw new Exception("Username or password you have entered is incorrect");
            }
            // The request is copied into a fresh Config first, so the login can be tried without
            // touching the stored row.
            Config vncAppAccessConfig = new Config();
            MigrationHelper.setConfigInfo(vncAppAccessConfig, setConfigDetailsRequest);
            // This single test result decides every branch below.
            boolean isValid = MigrationHelper.checkLogin(data, vncAppAccessConfig);
            Config existConfig = this.data.VncAppAccessConfigs().getByType(vncAppAccessConfig.getType());
            JsonObject json = new JsonObject();

            // Stored row and passing login: the request is copied onto the stored row, so each
            // type keeps one row, and the target system is reloaded from it.
            if (existConfig != null & isValid) {
                MigrationHelper.setConfigInfo(existConfig, setConfigDetailsRequest);
                this.data.VncAppAccessConfigs().save(existConfig);
                MigrationHelper.reloadTargetSystemConfiguration(data, existConfig);
                json.addProperty("status", "success");
            } else if (existConfig == null & isValid) {
                this.data.VncAppAccessConfigs().save(vncAppAccessConfig);
                MigrationHelper.reloadTargetSystemConfiguration(data, vncAppAccessConfig);
                json.addProperty("status", "success");
            } else {
                // A failed login stores nothing and answers status failure with HTTP 200, not with
                // an error response.
                if (existConfig != null) {
                    // the failed test login loaded the rejected settings; go back to the stored ones
                    MigrationHelper.reloadTargetSystemConfiguration(data, existConfig);
                }
                json.addProperty("status", "failure");
            }
            // The test is on the submitted type, so a VNCMAIL config with a passing login stops
            // and then starts the default WAMP interface. Other types and failed logins leave it
            // untouched.
            if (isValid && VNCMAIL.equals(vncAppAccessConfig.getType())) {
                // the AXF tree is served over WAMP whenever Zimbra is configured
                WAMPInterface.stopDefaultInterface();
                WAMPInterface.startDefaultInterface();
            }

            // Commit comes after the WAMP restart, so an exception from stop or start also rolls
            // back the config save.
            this.commitTransaction();
            return getResponse(json);
        } catch (Exception e) {
            this.rollbackTransaction();
            return this.GenerateServerErrorResponse(e);
        }
    }

    /**
     * Reports whether the three required configuration types are all stored, and lists the other
     * stored types.
     */
    @Path("/config/check")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkConfig(String strReq) {
        try {
            this.startTransaction();
            ProvisioningAuthRequest provisioningAuthRequest = super.GetRequestObject(strReq, ProvisioningAuthRequest.class);
            if (!isValidCredential(provisioningAuthRequest.auth_token)) {
                throw new Exception("Username or password you have entered is incorrect");
            }
            List<Config> vncAppAccessConfigs = this.data.VncAppAccessConfigs().getAll();
            boolean isOpenDJConfig = false;
            boolean isOpenIDMConfig = false;
            boolean isVNCMailConfig = false;
            JsonArray configList = new JsonArray();
            // OPENDJ and OPENIDM only set their flags, while VNCMAIL and any other type are also
            // added to typeList. Example: stored OPENDJ, VNCMAIL and a type T give status failure,
            // because OPENIDM is missing, and a typeList of [VNCMAIL, T].
            for (Config vncAppAccessConfig : vncAppAccessConfigs) {
                if (vncAppAccessConfig.getType().equals(OPENDJ)) {
                    isOpenDJConfig = true;
                } else if (vncAppAccessConfig.getType().equals(OPENIDM)) {
                    isOpenIDMConfig = true;
                } else if (vncAppAccessConfig.getType().equals(VNCMAIL)) {
                    isVNCMailConfig = true;
                    configList.add(new JsonPrimitive(vncAppAccessConfig.getType()));
                } else {
                    configList.add(new JsonPrimitive(vncAppAccessConfig.getType()));
                }
            }
            JsonObject json = new JsonObject();
            // Status is success only when all three flags are true.
            if (isOpenDJConfig & isOpenIDMConfig & isVNCMailConfig) {
                json.addProperty("status", "success");
            } else {
                json.addProperty("status", "failure");
            }
            json.add("typeList", configList);
            this.commitTransaction();
            return getResponse(json);
        } catch (Exception e) {
            this.rollbackTransaction();
            return this.GenerateServerErrorResponse(e);
        }
    }

    /**
     * Deletes the stored configuration of the path type. Status is success whether or not such a
     * row existed, so a repeated call gives the same answer.
     */
    @Path("/config/delete/{type}")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteConfig(@PathParam("type") String type, String strReq) {
        try {
            this.startTransaction();
            ProvisioningAuthRequest provisioningAuthRequest = super.GetRequestObject(strReq, ProvisioningAuthRequest.class);
            if (!isValidCredential(provisioningAuthRequest.auth_token)) {
                throw new Exception("Username or password you have entered is incorrect");
            }
            Config vncAppAccessConfig = this.data.VncAppAccessConfigs().getByType(type);
            if (vncAppAccessConfig != null) {
                this.data.VncAppAccessConfigs().delete(vncAppAccessConfig);
            }
            JsonObject json = new JsonObject();
            json.addProperty("status", "success");

            this.commitTransaction();
            return getResponse(json);
        } catch (Exception e) {
            this.rollbackTransaction();
            return this.GenerateServerErrorResponse(e);
        }
    }

    /**
     * Lists the stored configurations, writing only type, url and userName for each entry.
     */
    @Path("/config/list")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getConfigList(String strReq) {
        try {
            this.startTransaction();
            ProvisioningAuthRequest provisioningAuthRequest = super.GetRequestObject(strReq, ProvisioningAuthRequest.class);
            if (!isValidCredential(provisioningAuthRequest.auth_token)) {
                throw new Exception("Username or password you have entered is incorrect");
            }
            List<Config> vncAppAccessConfigs = this.data.VncAppAccessConfigs().getAll();
            JsonObject json = new JsonObject();
            JsonArray configList = new JsonArray();
            for (Config vncAppAccessConfig : vncAppAccessConfigs) {
                JsonObject jsonConfig = new JsonObject();
                jsonConfig.addProperty("type", vncAppAccessConfig.getType());
                jsonConfig.addProperty("url", vncAppAccessConfig.getUrl());
                jsonConfig.addProperty("userName", vncAppAccessConfig.getUserName());
                configList.add(jsonConfig);
            }
            json.addProperty("status", "success");
            json.add("configList", configList);
            this.commitTransaction();
            return getResponse(json);
        } catch (Exception e) {
            this.rollbackTransaction();
            return this.GenerateServerErrorResponse(e);
        }
    }

    /**
     * Runs MigrationHelper.retrieveUserDetails in its own start and commit pair. It catches every
     * Exception, prints it to standard output and rolls back, so no Exception reaches the caller.
     * It has no HTTP method annotation, so JAX-RS does not expose it as an endpoint.
     */
    public void retrieveUserDetails() {
        try {
            this.startTransaction();
            MigrationHelper.retrieveUserDetails(data);
            this.commitTransaction();
        } catch (Exception e) {
            System.out.println(e);
            this.rollbackTransaction();
        }
    }

    @Path("/user/details")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUnMigrateUserDetails(String strReq) {
        try {
            this.startTransaction();
            ProvisioningAuthRequest provisioningAuthRequest = super.GetRequestObject(strReq, ProvisioningAuthRequest.class);
            if (!isValidCredential(provisioningAuthRequest.auth_token)) {
                throw new Exception("Username or password you have entered is incorrect");
            }
            JsonObject json = new JsonObject();
            // User details are refreshed only when MigrationHelper.checkAllLogin succeeds.
            // Otherwise the reply is status down with no list.
            if (MigrationHelper.checkAllLogin(data)) {
                // Called while this endpoint's own transaction is open, and it issues its own
                // start and commit. Its failures are swallowed inside it, so the list below is
                // still generated.
                retrieveUserDetails();
                // The helper's JsonObject replaces the empty one, and the status is then added to
                // it.
                json = MigrationHelper.generateUnMigrateUserList(data);
                json.addProperty("status", "success");
            } else {
                json.addProperty("status", "down");
            }
            this.commitTransaction();
            return getResponse(json);
        } catch (Exception e) {
            this.rollbackTransaction();
            return this.GenerateServerErrorResponse(e);
        }
    }

    /**
     * Sends a mapping reminder for the record whose integer id is in the path and returns
     * MigrationHelper's JSON as the reply. A non-numeric id throws NumberFormatException and ends
     * in the error response.
     */
    @Path("/user/mapping/remainder/{id}")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response sendMigrationReminder(@PathParam("id") String id, String strReq) {
        try {
            this.startTransaction();
            ProvisioningAuthRequest provisioningAuthRequest = super.GetRequestObject(strReq, ProvisioningAuthRequest.class);
            if (!isValidCredential(provisioningAuthRequest.auth_token)) {
                throw new Exception("Username or password you have entered is incorrect");
            }
            JsonObject json = MigrationHelper.sendUserMappingReminderNotification(data, Integer.parseInt(id));
            this.commitTransaction();
            return getResponse(json);
        } catch (Exception e) {
            this.rollbackTransaction();
            return this.GenerateServerErrorResponse(e);
        }
    }

    /**
     * Takes the record id from the body's id field rather than from the path, and returns the
     * helper's JSON unchanged.
     */
    @Path("/user/mapping/resendLink")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resendLinkNotification(String strReq) {
        try {
            this.startTransaction();
            GetUserMappingInfo request = super.GetRequestObject(strReq, GetUserMappingInfo.class);

            JsonObject json = MigrationHelper.resendLinkNotification(data, request.id);
            this.commitTransaction();
            return getResponse(json);
        } catch (Exception e) {
            this.rollbackTransaction();
            return this.GenerateServerErrorResponse(e);
        }
    }

    /**
     * Deletes a migration history row and its checksum history, notifying the user first.
     */
    @Path("/user/mapping/delete/{id}")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteUserMapping(@PathParam("id") String id, String strReq) {
        try {
            this.startTransaction();
            ProvisioningAuthRequest provisioningAuthRequest = super.GetRequestObject(strReq, ProvisioningAuthRequest.class);
            if (!isValidCredential(provisioningAuthRequest.auth_token)) {
                throw new Exception("Username or password you have entered is incorrect");
            }

            MigrationHistory migrationHistory = (MigrationHistory) (Object) this.data.MigrationHistory().getById(Integer.parseInt(id));
            JsonObject json = new JsonObject();
            if (migrationHistory != null) {
                // The notification is built from the row's user name and mail before the row is
                // deleted, and its JSON becomes the reply.
                json = MigrationHelper.sendUserMappingDeleteNotification(data, migrationHistory.getUserName(), migrationHistory.getMail());
                this.data.MigrationHistory().delete(migrationHistory);
                // The checksum row is looked up with the same path id, passed as a user id. When
                // no row is found, this step is skipped.
                ChecksumHistory checksumHistory = this.data.ChecksumHistory().getByUserId(Integer.parseInt(id));
                if (checksumHistory != null) {
                    this.data.ChecksumHistory().delete(checksumHistory);
                }
            } else {
                // An unknown id answers status failure with HTTP 200.
                json.addProperty("status", "failure");
            }

            this.commitTransaction();
            return getResponse(json);
        } catch (Exception e) {
            this.rollbackTransaction();
            return this.GenerateServerErrorResponse(e);
        }
    }

    /**
     * Returns MigrationHelper's mapping details for the id given in the body.
     */
    @Path("/user/mapping/get")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUserMappingInfo(String strReq) {
        try {
            this.startTransaction();
            GetUserMappingInfo request = super.GetRequestObject(strReq, GetUserMappingInfo.class);

            JsonObject json = MigrationHelper.getUserMappingInfo(data, request.id);
            this.commitTransaction();
            return getResponse(json);
        } catch (Exception e) {
            this.rollbackTransaction();
            return this.GenerateServerErrorResponse(e);
        }
    }

    /**
     * Passes the body's user object to MigrationHelper.changePasswordDetail and returns its JSON.
     */
    @Path("/user/mapping/changePassword")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response changePasswordDetail(String strReq) {
        try {
            this.startTransaction();
            SetUserDetailRequest setUserDetailRequest = super.GetRequestObject(strReq, SetUserDetailRequest.class);

            JsonObject json = MigrationHelper.changePasswordDetail(data, setUserDetailRequest.user);
            this.commitTransaction();
            return getResponse(json);
        } catch (Exception e) {
            this.rollbackTransaction();
            return this.GenerateServerErrorResponse(e);
        }
    }

    /**
     * Returns the mapping list from MigrationHelper with status success added. The full JSON is
     * also printed to standard output.
     */
    @Path("/user/mappinglist")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getUserMappingDetails(String strReq) {
        try {
            this.startTransaction();
            ProvisioningAuthRequest provisioningAuthRequest = super.GetRequestObject(strReq, ProvisioningAuthRequest.class);

            if (!isValidCredential(provisioningAuthRequest.auth_token)) {
                throw new Exception("Username or password you have entered is incorrect");
            }
            JsonObject json = MigrationHelper.getUserMappingList(data);
            json.addProperty("status", "success");
            System.out.println(json.toString());
            this.commitTransaction();
            return getResponse(json);
        } catch (Exception e) {
            this.rollbackTransaction();
            return this.GenerateServerErrorResponse(e);
        }
    }

    /**
     * Returns the migrated-user list from MigrationHelper with status success added, also printing
     * it to standard output.
     */
    @Path("/user/migratelist")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getMigratedUserDetails(String strReq) {
        try {
            this.startTransaction();
            ProvisioningAuthRequest provisioningAuthRequest = super.GetRequestObject(strReq, ProvisioningAuthRequest.class);

            if (!isValidCredential(provisioningAuthRequest.auth_token)) {
                throw new Exception("Username or password you have entered is incorrect");
            }
            JsonObject json = MigrationHelper.getMigratedUserList(data);
            json.addProperty("status", "success");
            System.out.println(json.toString());
            this.commitTransaction();
            return getResponse(json);
        } catch (Exception e) {
            this.rollbackTransaction();
            return this.GenerateServerErrorResponse(e);
        }
    }

    /**
     * Stores the body's userList through MigrationHelper.saveUserMappingDetails and returns the
     * helper's JSON.
     */
    @Path("/user/storeMapping")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveUserMappingDetail(String strReq) {
        try {
            this.startTransaction();
            SetUserMappingRequest setUserMappingRequest = super.GetRequestObject(strReq, SetUserMappingRequest.class);

            if (!isValidCredential(setUserMappingRequest.auth_token)) {
                throw new Exception("Username or password you have entered is incorrect");
            }
            JsonObject json = MigrationHelper.saveUserMappingDetails(data, setUserMappingRequest.userList);
            this.commitTransaction();
            return getResponse(json);
        } catch (Exception e) {
            this.rollbackTransaction();
            return this.GenerateServerErrorResponse(e);
        }
    }

    /**
     * Unlike the other endpoints, this one starts, commits and rolls back no transaction. The
     * body's user is handed straight to MigrationHelper.startMigrateUser, and its JSON is
     * returned.
     */
    @Path("/user/startMigration")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response startMigrateUserDetail(String strReq) {
        try {

            SetUserDetailRequest setUserDetailRequest = super.GetRequestObject(strReq, SetUserDetailRequest.class);

            JsonObject json = new JsonObject();
            json = MigrationHelper.startMigrateUser(data, setUserDetailRequest.user);
            return getResponse(json);
        } catch (Exception e) {
            return this.GenerateServerErrorResponse(e);
        }
    }

    /**
     * Wraps JSON in an HTTP 200 reply with CORS headers: any origin may read it, the listed
     * request headers may be sent, and GET, PUT and POST are allowed. Only success paths in this
     * class use it; error replies come from GenerateServerErrorResponse.
     */
    private Response getResponse(JsonObject json) {
        return Response.ok(json.toString())
                .header("Access-Control-Allow-Origin", "*")
                .header("Access-Control-Allow-Headers", "Cache-Control, Pragma, Origin, Authorization, Content-Type, X-Requested-With")
                .header("Access-Control-Allow-Methods", "GET, PUT, POST")
                .build();
    }
}
