// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraAdmin;

public class CreateDomainRequest extends AdminAttrsImpl {
	private String name;
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
