// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraservice;

import java.net.URL;
import javax.xml.namespace.QName;

public class ZcsService {
	private final String baseUrl;
	public ZcsService(URL wsdlLocation, QName serviceName) { this.baseUrl = ZcsTransport.baseUrl(wsdlLocation); }
	public ZcsPortType getZcsServicePort() { return ZcsTransport.port(ZcsPortType.class, baseUrl == null ? null : baseUrl + "/service/soap/"); }
}
