/*
 * Answers a JSON login call by parsing the body into a ProvisioningAuthRequest and reporting
 * whether its auth_token passes the inherited isValidCredential check.
 */
package biz.evvimex.middleware.api.connector.controller;

import biz.evvimex.middleware.api.controller.ApiController;
import biz.evvimex.middleware.model.ProvisioningAuthRequest;

import com.google.gson.JsonObject;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/accountIDM")
public class AccountIDMController extends ApiController {

    @Path("/login")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response login(@Context UriInfo uriInfo, String strReq) {
        try {
            ProvisioningAuthRequest request = super.GetRequestObject(strReq, ProvisioningAuthRequest.class);

            JsonObject jsonResponse = new JsonObject();
            // An invalid token still gets HTTP 200, with Success set to false. Only an exception,
            // such as a body that cannot be parsed, reaches the catch and becomes a server error
            // response.
            if (isValidCredential(request.auth_token)) {
                jsonResponse.addProperty("Success", true);
            } else {
                jsonResponse.addProperty("Success", false);
            }

            return Response.ok(jsonResponse.toString()).build();
        } catch (Exception e) {
            return this.GenerateServerErrorResponse(e);
        }
    }

}
