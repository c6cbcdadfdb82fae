// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class SaveDraftRequest implements Serializable {
	private SaveDraftMsg m;
	public SaveDraftMsg getM() { return m; }
	public void setM(SaveDraftMsg m) { this.m = m; }
}
