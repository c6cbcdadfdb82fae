// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraservice;

import java.net.URL;
import javax.xml.namespace.QName;

public class ZcsAdminService {
	private final String baseUrl;
	public ZcsAdminService(URL wsdlLocation, QName serviceName) { this.baseUrl = ZcsTransport.baseUrl(wsdlLocation); }
	public ZcsAdminPortType getZcsAdminServicePort() { return ZcsTransport.port(ZcsAdminPortType.class, baseUrl == null ? null : baseUrl + "/service/admin/soap/"); }
}
