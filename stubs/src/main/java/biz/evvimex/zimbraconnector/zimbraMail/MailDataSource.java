// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class MailDataSource implements Serializable {
	private String id;
	private String l;
	private String name;
	private String emailAddress;
	private String host;
	private Integer port;
	private String username;
	private String password;
	private MdsConnectionType connectionType;
	private Boolean isEnabled;
	private String fromDisplay;
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getL() { return l; }
	public void setL(String l) { this.l = l; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getEmailAddress() { return emailAddress; }
	public void setEmailAddress(String emailAddress) { this.emailAddress = emailAddress; }
	public String getHost() { return host; }
	public void setHost(String host) { this.host = host; }
	public Integer getPort() { return port; }
	public void setPort(Integer port) { this.port = port; }
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public MdsConnectionType getConnectionType() { return connectionType; }
	public void setConnectionType(MdsConnectionType connectionType) { this.connectionType = connectionType; }
	public Boolean isIsEnabled() { return isEnabled; }
	public void setIsEnabled(Boolean isEnabled) { this.isEnabled = isEnabled; }
	public String getFromDisplay() { return fromDisplay; }
	public void setFromDisplay(String fromDisplay) { this.fromDisplay = fromDisplay; }
}
