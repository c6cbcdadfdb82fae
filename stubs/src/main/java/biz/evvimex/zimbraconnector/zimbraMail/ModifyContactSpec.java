// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ModifyContactSpec implements Serializable {
	private Integer id;
	private List<ModifyContactAttr> a;
	public Integer getId() { return id; }
	public void setId(Integer id) { this.id = id; }
	public List<ModifyContactAttr> getA() { if (a == null) a = new ArrayList<ModifyContactAttr>(); return a; }
}
