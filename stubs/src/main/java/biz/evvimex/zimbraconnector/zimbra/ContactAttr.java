// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbra;

import java.io.Serializable;

public class ContactAttr implements Serializable {
	private String n;
	private String value;
	private String filename;
	private String part;
	public String getN() { return n; }
	public void setN(String n) { this.n = n; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public String getFilename() { return filename; }
	public void setFilename(String filename) { this.filename = filename; }
	public String getPart() { return part; }
	public void setPart(String part) { this.part = part; }
}
