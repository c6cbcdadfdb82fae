// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraservice;

import biz.evvimex.zimbraconnector.zimbra.HeaderContext;
import biz.evvimex.zimbraconnector.zimbraAdmin.AuthRequest;
import biz.evvimex.zimbraconnector.zimbraAdmin.AuthResponse;
import biz.evvimex.zimbraconnector.zimbraAdmin.CreateAccountRequest;
import biz.evvimex.zimbraconnector.zimbraAdmin.CreateAccountResponse;
import biz.evvimex.zimbraconnector.zimbraAdmin.CreateDomainRequest;
import biz.evvimex.zimbraconnector.zimbraAdmin.CreateDomainResponse;
import biz.evvimex.zimbraconnector.zimbraAdmin.DeleteAccountRequest;
import biz.evvimex.zimbraconnector.zimbraAdmin.DeleteAccountResponse;
import biz.evvimex.zimbraconnector.zimbraAdmin.DeleteDomainRequest;
import biz.evvimex.zimbraconnector.zimbraAdmin.DeleteDomainResponse;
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
import biz.evvimex.zimbraconnector.zimbraAdmin.ModifyAccountRequest;
import biz.evvimex.zimbraconnector.zimbraAdmin.ModifyAccountResponse;
import biz.evvimex.zimbraconnector.zimbraAdmin.SetPasswordRequest;
import biz.evvimex.zimbraconnector.zimbraAdmin.SetPasswordResponse;

/** Admin port. Each call is one HTTP POST made by ZcsTransport. */
public interface ZcsAdminPortType {
	AuthResponse authRequest(AuthRequest request, HeaderContext context);
	CreateAccountResponse createAccountRequest(CreateAccountRequest request, HeaderContext context);
	GrantRightResponse grantRightRequest(GrantRightRequest request, HeaderContext context);
	ModifyAccountResponse modifyAccountRequest(ModifyAccountRequest request, HeaderContext context);
	DeleteAccountResponse deleteAccountRequest(DeleteAccountRequest request, HeaderContext context);
	GetAccountResponse getAccountRequest(GetAccountRequest request, HeaderContext context);
	SetPasswordResponse setPasswordRequest(SetPasswordRequest request, HeaderContext context);
	GetDomainResponse getDomainRequest(GetDomainRequest request, HeaderContext context);
	CreateDomainResponse createDomainRequest(CreateDomainRequest request, HeaderContext context);
	DeleteDomainResponse deleteDomainRequest(DeleteDomainRequest request, HeaderContext context);
	GetAllDistributionListsResponse getAllDistributionListsRequest(GetAllDistributionListsRequest request, HeaderContext context);
	GetDistributionListResponse getDistributionListRequest(GetDistributionListRequest request, HeaderContext context);
	GetAllAccountsResponse getAllAccountsRequest(GetAllAccountsRequest request, HeaderContext context);
}
