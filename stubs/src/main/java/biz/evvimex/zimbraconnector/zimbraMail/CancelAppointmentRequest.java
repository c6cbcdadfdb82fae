// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class CancelAppointmentRequest implements Serializable {
	private Integer comp;
	private String id;
	public Integer getComp() { return comp; }
	public void setComp(Integer comp) { this.comp = comp; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
}
