/*
 * Holds one mail server's connection settings: address, host, port, credentials, direction,
 * protocol, socket type, authentication and user name type, plus a priority and two Zimbra ids.
 * The setters carry the rules: setPort rejects values outside 0 to 65535, setProtocol stores the
 * deprecated POP3S, IMAPS and SMTPS constants as their plain ones, and setUsername switches the
 * user name type to FULL_ADDRESS when the name holds '@'. The constructors that take arguments,
 * and Clone, go through these setters, so objects built that way follow the same rules.
 */
package biz.evvimex.middleware.model;

public class MailServerConfigView {

	private int id;
	private String mailAddress;
	private String hostName;
	private int port;
	private String password;
	private String username;
	private MailServerDirection direction;
	private MailServerProtocol protocol;
	private MailServerSocketType socketType;
	private MailServerAuthType authentication;
	private MailServerUserNameType usernameType;
	/**
	 * Starts at 0, and no constructor sets it, so only setPriority changes it.
	 */
	private int priority = 0;
	private String zimbraDatasourceId;
	private String zimbraFolderId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public MailServerDirection getDirection() {
		return direction;
	}

	public void setDirection(MailServerDirection direction) {
		this.direction = direction;
	}

	public MailServerProtocol getProtocol() {
		// Upgrades on read as well, so IMAPS, POP3S or SMTPS never come back from here, while null
		// passes through unchanged.
		return MailServerProtocol.upgrade(protocol);
	}

	public void setProtocol(MailServerProtocol protocol) {
		this.protocol = MailServerProtocol.upgrade(protocol);
	}

	public String getMailAddress() {
		return mailAddress;
	}

	public void setMailAddress(String mailAddress) {
		this.mailAddress = mailAddress;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		// Both ends are inclusive, so 0 and 65535 pass while -1 or 65536 throw; 0 is also the
		// value before any call.
		if (port < 0 || port > 65535) {
			throw new IllegalArgumentException("Mail server port is out of range.");
		}
		this.port = port;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
		// A user name containing '@' is treated as a full address.
		if (username != null && username.contains("@"))
			setUsernameType(MailServerUserNameType.FULL_ADDRESS);
	}

	public MailServerSocketType getSocketType() {
		return socketType;
	}

	public void setSocketType(MailServerSocketType socketType) {
		this.socketType = socketType;
	}

	public MailServerAuthType getAuthType() {
		return authentication;
	}

	public void setAuthType(MailServerAuthType authentication) {
		this.authentication = authentication;
	}

	public MailServerUserNameType getUsernameType() {
		return usernameType;
	}

	public void setUsernameType(MailServerUserNameType usernameType) {
		this.usernameType = usernameType;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getZimbraDataSourceId() {
		return zimbraDatasourceId;
	}

	public void setZimbraDataSourceId(String zimbraDatasourceId) {
		this.zimbraDatasourceId = zimbraDatasourceId;
	}

	public String getZimbraFolderId() {
		return zimbraFolderId;
	}

	public void setZimbraFolderId(String zimbraFolderId) {
		this.zimbraFolderId = zimbraFolderId;
	}

	public MailServerConfigView() {
	}

	public MailServerConfigView(int id, String mailAddress, MailServerDirection inbound, String hostName, int port,
			MailServerSocketType socketType, MailServerAuthType authentication, MailServerUserNameType usernameType,
			String username, String password, MailServerProtocol protocol) {
		// The parameter named inbound is stored as the direction whatever its value.
		super();
		setId(id);
		setMailAddress(mailAddress);
		setDirection(inbound);
		setHostName(hostName);
		setAuthType(authentication);
		// Must run before setUsername: a name such as 'jo@host' then overrides the passed type
		// with FULL_ADDRESS, while a name without '@' keeps the passed type.
		setUsernameType(usernameType);
		setUsername(username);
		setPassword(password);

		setSocketType(socketType);
		setPort(port);

		setProtocol(protocol);
	}
	
	public MailServerConfigView(int id, String mailAddress, MailServerDirection inbound, String hostName, int port,
			MailServerSocketType socketType, MailServerAuthType authentication, MailServerUserNameType usernameType,
			String username, String password, MailServerProtocol protocol, String zimbraDatasourceId, String zimbraFolderId) {
		this(id, mailAddress, inbound, hostName, port, socketType, authentication, usernameType, username, password, 
				protocol);
		setZimbraDataSourceId(zimbraDatasourceId);
		setZimbraFolderId(zimbraFolderId);
	}

	/**
	 * Builds an entry without address or credentials, so mailAddress, username and password stay
	 * null and the passed user name type is kept.
	 */
	public MailServerConfigView(int id, MailServerDirection inbound, String hostName, int port,
			MailServerSocketType socketType, MailServerAuthType authentication, MailServerUserNameType usernameType,
			MailServerProtocol protocol) {
		super();
		setId(id);
		setDirection(inbound);
		setHostName(hostName);
		setAuthType(authentication);
		setUsernameType(usernameType);
		setSocketType(socketType);
		setPort(port);
		setProtocol(protocol);
	}

	/**
	 * Copies every other field through the thirteen-argument constructor, so the copy passes the
	 * same setter rules as a new instance.
	 */
	public MailServerConfigView Clone() {
		return new MailServerConfigView(id, mailAddress, direction, hostName, port, socketType, authentication,
				usernameType, username, password, protocol, zimbraDatasourceId, zimbraFolderId);
	}
	
	@Override
	public String toString() {
		return "'" + getMailAddress() + "' d=" + getDirection() + " " + getUsername() + "@" + getSocketType() + "+"
				+ getProtocol() + "://" + getHostName() + ":" + getPort() + " auth=" 
				+ getAuthType() + ", userNameType=" + getUsernameType();
	}
}
