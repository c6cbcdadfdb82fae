/*
 * Mutable settings for one mail server account: address, host, port, credentials, direction,
 * protocol, socket, authentication and username style, plus priority and optional Zimbra
 * datasource and folder ids. The setters carry the rules: port must lie in 0 to 65535, protocol
 * passes through MailServerProtocol.upgrade on set and get, and a username containing @ switches
 * the username type to full address. Constructors and Clone route through these setters, so the
 * same rules apply to every instance built.
 */
package biz.evvimex.middleware.model;

public class MailServerConfigView
{
	private int id;
	private String mailAddress;
	private String hostName;
	private  int port;
	private String password;
	private String username;
	private MailServerDirection direction;
	private MailServerProtocol protocol;
	private MailServerSocketType socketType;
	private MailServerAuthType authentication;
	private MailServerUserNameType usernameType;
	/**
	 * No constructor takes it; only setPriority, including the call in Clone, changes it from 0.
	 */
	private int priority = 0;
	private String zimbraDatasourceId;
	private String zimbraFolderId;
	public int getId() 
	{
		return id;
	}
	public void setId(int id) 
	{
		this.id = id;
	}
	public MailServerDirection getDirection() {
		return direction;
	}
	public void setDirection(MailServerDirection direction) {
		this.direction = direction;
	}
	/**
	 * Upgrades on read as well as on write; ISPDBConfig compares protocols through this getter.
	 */
	public MailServerProtocol getProtocol() {
		return MailServerProtocol.upgrade(this.protocol);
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
	/**
	 * Accepts 0 through 65535 inclusive; e.g. 993 is stored, while 70000 or -1 throws and leaves
	 * the old port in place.
	 */
	public void setPort(int port) {
		if(port>=0 && port<=65535)
			this.port = port;
		else
			throw new IllegalArgumentException("Mail server port is out of range.");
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
	/**
	 * Only ever moves the type to full address: "jo@host" sets FULL_ADDRESS, while "jo" or null
	 * leaves the existing type unchanged.
	 */
	public void setUsername(String username) {
		this.username = username;

		if(username!=null && username.contains("@"))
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
	
	public void setZimbraDataSourceId(String datasourceid) {
		this.zimbraDatasourceId = datasourceid;
	}
	public String getZimbraFolderId() {
		return zimbraFolderId;
	}
	
	public void setZimbraFolderId(String folderid) {
		this.zimbraFolderId = folderid;
	}
	public MailServerConfigView()
	{}
	public MailServerConfigView(
			int id,String emailAddress, MailServerDirection direction, String hostName, int port, 
			MailServerSocketType socketType, MailServerAuthType authType, MailServerUserNameType uNameType, 
			String userName, String password, MailServerProtocol protocol) 
	{

		this.setId(id);
		this.setMailAddress(emailAddress);
		this.setDirection(direction);
		this.setHostName(hostName);
		this.setAuthType(authType);
		// Runs before setUsername so that an @ in userName overrides uNameType; swapping the two
		// would let the argument win.
		this.setUsernameType(uNameType);
		this.setUsername(userName);
		this.setPassword(password);
		this.setSocketType(socketType);
		this.setPort(port);
		this.setProtocol(protocol);
	}
	
	public MailServerConfigView(
			int id,String emailAddress, MailServerDirection direction, String hostName, int port, 
			MailServerSocketType socketType, MailServerAuthType authType, MailServerUserNameType uNameType, 
			String userName, String password, MailServerProtocol protocol, String zimbraDataSourceID, String zimbraFolderId) 
	{

		this(id,emailAddress,direction,hostName,port,socketType,authType,uNameType,userName,password,protocol);
		this.setZimbraDataSourceId(zimbraDataSourceID);
		this.setZimbraFolderId(zimbraFolderId);
	}
	
	/**
	 * Builds an entry with no address or credentials; with no username set, the given username
	 * type stays as passed.
	 */
	public MailServerConfigView(int id, MailServerDirection direction, String hostName, int port, 
			MailServerSocketType socketType, MailServerAuthType authType, MailServerUserNameType uNameType, 
			MailServerProtocol protocol) 
	{

		this.setId(id);
		this.setDirection(direction);
		this.setHostName(hostName);
		this.setAuthType(authType);
		this.setUsernameType(uNameType);
		this.setSocketType(socketType);
		this.setPort(port);
		this.setProtocol(protocol);
	}
	
	/**
	 * Copies through the thirteen-argument constructor, so the setters re-run: the protocol is
	 * upgraded again and a username with @ forces FULL_ADDRESS on the copy. Priority is set
	 * afterwards because no constructor takes it.
	 */
	public MailServerConfigView Clone()
	{
		MailServerConfigView copy = new MailServerConfigView(this.id,this.mailAddress,this.direction,this.hostName,this.port,this.socketType, this.authentication,this.usernameType,this.username,this.password,this.protocol,this.zimbraDatasourceId,this.zimbraFolderId);
		copy.setPriority(this.priority);
		return copy;
	}
	
	@Override
	public String toString() 
	{
		// Shaped like '<address>' d=<direction> <username>@<socket>+<protocol>://<host>:<port>
		// auth=<auth>, userNameType=<type>; password, id, priority and Zimbra ids are left out.
		return new StringBuilder("'").append(this.getMailAddress()).append("' d=").append(this.getDirection()).append(" ").append(this.getUsername()).append("@").append(this.getSocketType()).append("+").append(this.getProtocol()).append("://").append(this.getHostName()).append(":").append(this.getPort()).append(" auth=").append(this.getAuthType()).append(", userNameType=").append(this.getUsernameType()).toString();
	}
}
