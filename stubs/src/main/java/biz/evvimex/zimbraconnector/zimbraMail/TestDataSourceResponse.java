// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class TestDataSourceResponse implements Serializable {
	private Boolean success;
	private String error;
	public Boolean isSuccess() { return success; }
	public void setSuccess(Boolean success) { this.success = success; }
	public String getError() { return error; }
	public void setError(String error) { this.error = error; }
}
