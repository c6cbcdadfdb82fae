/*
 * Maps one mail server connection record (direction, host, port, socket and auth types,
 * credentials, protocol, Zimbra ids, priority, owning user account) onto JDO persistence through
 * DataNucleus. Each property has a public getter and setter that route reads and writes through
 * the attached state manager when one is present. When there is none, they use the m_ backing
 * field directly, marking detached-state bitsets as needed. Each dnGet/dnSet pair touches only the
 * raw field and is what the state-manager callbacks (dnReplaceField, dnProvideField, dnCopyField)
 * use. Conversion to and from MailServerConfigView encrypts the password on the way in and
 * decrypts it on the way out.
 */
package biz.evvimex.middleware.core.model;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.common.ProvisioningSecurity;
import biz.evvimex.middleware.model.MailServerAuthType;
import biz.evvimex.middleware.model.MailServerConfigView;
import biz.evvimex.middleware.model.MailServerDirection;
import biz.evvimex.middleware.model.MailServerProtocol;
import biz.evvimex.middleware.model.MailServerSocketType;
import biz.evvimex.middleware.model.MailServerUserNameType;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;

import javax.jdo.JDODetachedFieldAccessException;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.ForeignKey;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

import org.apache.commons.lang3.StringUtils;
import org.datanucleus.enhancement.Detachable;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;

@PersistenceCapable(detachable = "true")
/**
 * Mail server configuration (incoming and outgoing). Saves information needed to connect to a mail server
 * (ip, port, connection type, and so on).
 */
public class MailServerConfig extends AutoIntIdObject implements Detachable, Persistable
{
	@NotPersistent
	private UserAccount UserAccount;

	/**
	 * Mapped as a foreign key to the USERACCOUNT table's ID column; unlike the other getters this
	 * one does not test dnFlags before consulting the state manager.
	 */
	@Persistent
	@ForeignKey(name = "USERACCOUNT_F", table = "USERACCOUNT", columns = { @Column(name = "ID") }, deferred = "false", unique = "false", members = { "userAccount" })
	public UserAccount getUserAccount()
	{
		// Relative field numbers follow the alphabetical order of dnFieldNames and are offset by
		// the superclass's managed-field count; with N inherited fields, userAccount is absolute
		// field N+9.
		if (dnStateManager != null && !dnStateManager.isLoaded(this, 9 + dnInheritedFieldCount))
		{
			// The state manager loads the value on demand; the current raw value is passed so it
			// can be returned unchanged when loading is not needed.
			return (UserAccount) dnStateManager.getObjectField(this, 9 + dnInheritedFieldCount,
			        dnGetuserAccount());
		}
		// dnDetachedState[2] holds the fields loaded at detach time and [3] those modified since.
		// Here either bit is enough, so a user account set on a detached copy can be read back
		// even if it was never loaded.
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(9 + dnInheritedFieldCount)
		        && !((BitSet) dnDetachedState[3]).get(9 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException(
			        "You have just attempted to access property \"userAccount\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		// Reached for transient instances, managed instances whose field is already loaded, and
		// detached instances whose field is loaded or was set.
		return dnGetuserAccount();
	}

	public UserAccount dnGetuserAccount()
	{
		return this.UserAccount;
	}

	/**
	 * While managed, the state manager receives both old and new values so it can record the
	 * change; with no state manager the field is written directly.
	 */
	public void setUserAccount(UserAccount val)
	{
		if (dnStateManager == null)
		{
			dnSetuserAccount(val);
		} else
		{
			dnStateManager.setObjectField(this, 9 + dnInheritedFieldCount, dnGetuserAccount(), val);
		}
		// Flags the field as modified in the detached state so the change is carried back on
		// reattach; dnIsDetached is false whenever a state manager is set, so this only fires on
		// the direct-write path.
		if (dnIsDetached())
		{
			((BitSet) dnDetachedState[3]).set(9 + dnInheritedFieldCount);
		}
	}

	public void dnSetuserAccount(UserAccount account)
	{
		this.UserAccount = account;
	}

	/**
	 * Backing field for relative field 1; constructors and updateFrom write it through
	 * setDirection.
	 */
	@NotPersistent
	private MailServerDirection m_direction; // incoming or outgoing

	@Persistent
	public MailServerDirection getDirection()
	{
		// dnFlags is 1 only for instances made by dnNewInstance, so a plain new MailServerConfig
		// never asks the state manager, even if one is later assigned.
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 1 + dnInheritedFieldCount))
		{
			return (MailServerDirection) dnStateManager.getObjectField(this, 1 + dnInheritedFieldCount,
			        dnGetdirection());
		}
		// A detached copy throws for a field that was not loaded when it was detached; unlike
		// getUserAccount, a value set after detaching does not satisfy this check.
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(1 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException(
			        "You have just attempted to access property \"direction\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetdirection();
	}

	public MailServerDirection dnGetdirection()
	{
		return m_direction;
	}

	public void setDirection(MailServerDirection val)
	{
		// Managed path: the state manager applies the change and keeps its dirty tracking. The
		// else branch is for transient or detached instances and marks the modified bit when
		// detached.
		if (dnFlags != 0 && dnStateManager != null)
		{
			dnStateManager.setObjectField(this, 1 + dnInheritedFieldCount, dnGetdirection(), val);
		} else
		{
			dnSetdirection(val);
			if (dnIsDetached())
			{
				((BitSet) dnDetachedState[3]).set(1 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSetdirection(MailServerDirection direction)
	{
		this.m_direction = direction;
	}

	/**
	 * Relative field 7; every write and every raw read passes the value through
	 * MailServerProtocol.upgrade.
	 */
	@NotPersistent
	private MailServerProtocol m_protocol; // the protocol that is used to connect to mail server

	@Persistent
	public MailServerProtocol getProtocol()
	{
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 7 + dnInheritedFieldCount))
		{
			return (MailServerProtocol) dnStateManager.getObjectField(this, 7 + dnInheritedFieldCount,
			        dnGetprotocol());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(7 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException(
			        "You have just attempted to access property \"protocol\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetprotocol();
	}

	/**
	 * Passing through upgrade here means dnProvideField and the state manager's old-value argument
	 * both see the upgraded protocol, not the raw stored one.
	 */
	public MailServerProtocol dnGetprotocol()
	{
		return MailServerProtocol.upgrade(m_protocol);
	}

	public void setProtocol(MailServerProtocol val)
	{
		if (dnFlags != 0 && dnStateManager != null)
		{
			dnStateManager.setObjectField(this, 7 + dnInheritedFieldCount, dnGetprotocol(), val);
		} else
		{
			dnSetprotocol(val);
			if (dnIsDetached())
			{
				((BitSet) dnDetachedState[3]).set(7 + dnInheritedFieldCount);
			}
		}
	}

	/**
	 * Applying upgrade on write also covers values pushed in by dnReplaceField during load and
	 * copies made by dnCopyField.
	 */
	public void dnSetprotocol(MailServerProtocol protocol)
	{
		this.m_protocol = MailServerProtocol.upgrade(protocol);
	}

	@SerializedName("mailaddress")
	@NotPersistent
	private String m_mailAddress;

	@Persistent
	public String getMailAddress()
	{
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 3 + dnInheritedFieldCount))
		{
			return dnStateManager.getStringField(this, 3 + dnInheritedFieldCount, dnGetmailAddress());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(3 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException(
			        "You have just attempted to access property \"mailAddress\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetmailAddress();
	}

	public String dnGetmailAddress()
	{
		return m_mailAddress;
	}

	public void setMailAddress(String val)
	{
		if (dnFlags != 0 && dnStateManager != null)
		{
			dnStateManager.setStringField(this, 3 + dnInheritedFieldCount, dnGetmailAddress(), val);
		} else
		{
			dnSetmailAddress(val);
			if (dnIsDetached())
			{
				((BitSet) dnDetachedState[3]).set(3 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSetmailAddress(String mailAddress)
	{
		this.m_mailAddress = mailAddress;
	}

	@SerializedName("hostName")
	@NotPersistent
	private String m_hostName;

	@Persistent
	public String getHostName()
	{
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 2 + dnInheritedFieldCount))
		{
			return dnStateManager.getStringField(this, 2 + dnInheritedFieldCount, dnGethostName());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(2 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException(
			        "You have just attempted to access property \"hostName\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGethostName();
	}

	public String dnGethostName()
	{
		return m_hostName;
	}

	public void setHostName(String val)
	{
		if (dnFlags != 0 && dnStateManager != null)
		{
			dnStateManager.setStringField(this, 2 + dnInheritedFieldCount, dnGethostName(), val);
		} else
		{
			dnSethostName(val);
			if (dnIsDetached())
			{
				((BitSet) dnDetachedState[3]).set(2 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSethostName(String hostName)
	{
		this.m_hostName = hostName;
	}

	/**
	 * Relative field 5; a primitive int, so an instance that was never assigned reports port 0.
	 */
	@SerializedName("port")
	@NotPersistent
	private int m_port;

	@Persistent
	public int getPort()
	{
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 5 + dnInheritedFieldCount))
		{
			return dnStateManager.getIntField(this, 5 + dnInheritedFieldCount, dnGetport());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(5 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException(
			        "You have just attempted to access property \"port\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetport();
	}

	public int dnGetport()
	{
		return m_port;
	}

	public void setPort(int val)
	{
		if (dnFlags != 0 && dnStateManager != null)
		{
			dnStateManager.setIntField(this, 5 + dnInheritedFieldCount, dnGetport(), val);
		} else
		{
			dnSetport(val);
			if (dnIsDetached())
			{
				((BitSet) dnDetachedState[3]).set(5 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSetport(int port)
	{
		this.m_port = port;
	}

	// stored encrypted (ProvisioningSecurity; one stored before in plain text is read as such); the view model carries it in plain text
	@SerializedName("password")
	@NotPersistent
	private String m_password;

	/**
	 * Returns the stored form, which updateFrom fills with ProvisioningSecurity.encrypt output;
	 * only toViewModel decrypts it.
	 */
	@Persistent
	public String getPassword()
	{
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 4 + dnInheritedFieldCount))
		{
			return dnStateManager.getStringField(this, 4 + dnInheritedFieldCount, dnGetpassword());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(4 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException(
			        "You have just attempted to access property \"password\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetpassword();
	}

	public String dnGetpassword()
	{
		return m_password;
	}

	public void setPassword(String val)
	{
		if (dnFlags != 0 && dnStateManager != null)
		{
			dnStateManager.setStringField(this, 4 + dnInheritedFieldCount, dnGetpassword(), val);
		} else
		{
			dnSetpassword(val);
			if (dnIsDetached())
			{
				((BitSet) dnDetachedState[3]).set(4 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSetpassword(String password)
	{
		this.m_password = password;
	}

	@SerializedName("username")
	@NotPersistent
	private String m_username;

	@Persistent
	public String getUsername()
	{
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 10 + dnInheritedFieldCount))
		{
			return dnStateManager.getStringField(this, 10 + dnInheritedFieldCount, dnGetusername());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(10 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException(
			        "You have just attempted to access property \"username\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetusername();
	}

	public String dnGetusername()
	{
		return m_username;
	}

	public void setUsername(String val)
	{
		if (dnFlags != 0 && dnStateManager != null)
		{
			dnStateManager.setStringField(this, 10 + dnInheritedFieldCount, dnGetusername(), val);
		} else
		{
			dnSetusername(val);
			if (dnIsDetached())
			{
				((BitSet) dnDetachedState[3]).set(10 + dnInheritedFieldCount);
			}
		}
	}

	/**
	 * Besides storing the name, it forces usernameType to FULL_ADDRESS whenever the name contains
	 * "@"; a name without "@" leaves the current type as it is.
	 */
	public void dnSetusername(String username)
	{
		this.m_username = username;
		// This also runs when dnReplaceField loads field 10, so on a managed instance a stored
		// name with "@" sends a usernameType change through the state manager during load.
		if (username != null && username.contains("@"))
		{
			this.setUsernameType(MailServerUserNameType.FULL_ADDRESS);
		}
	}

	@SerializedName("socketType")
	@NotPersistent
	private MailServerSocketType m_socketType;

	@Persistent
	public MailServerSocketType getSocketType()
	{
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 8 + dnInheritedFieldCount))
		{
			return (MailServerSocketType) dnStateManager.getObjectField(this, 8 + dnInheritedFieldCount,
			        dnGetsocketType());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(8 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException(
			        "You have just attempted to access property \"socketType\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetsocketType();
	}

	public MailServerSocketType dnGetsocketType()
	{
		return m_socketType;
	}

	public void setSocketType(MailServerSocketType val)
	{
		if (dnFlags != 0 && dnStateManager != null)
		{
			dnStateManager.setObjectField(this, 8 + dnInheritedFieldCount, dnGetsocketType(), val);
		} else
		{
			dnSetsocketType(val);
			if (dnIsDetached())
			{
				((BitSet) dnDetachedState[3]).set(8 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSetsocketType(MailServerSocketType socketType)
	{
		this.m_socketType = socketType;
	}

	@SerializedName("authentication")
	@NotPersistent
	private MailServerAuthType m_authType;

	@Persistent
	public MailServerAuthType getAuthType()
	{
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 0 + dnInheritedFieldCount))
		{
			return (MailServerAuthType) dnStateManager.getObjectField(this, 0 + dnInheritedFieldCount,
			        dnGetauthType());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(0 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException(
			        "You have just attempted to access property \"authType\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetauthType();
	}

	public MailServerAuthType dnGetauthType()
	{
		return m_authType;
	}

	public void setAuthType(MailServerAuthType val)
	{
		if (dnFlags != 0 && dnStateManager != null)
		{
			dnStateManager.setObjectField(this, 0 + dnInheritedFieldCount, dnGetauthType(), val);
		} else
		{
			dnSetauthType(val);
			if (dnIsDetached())
			{
				((BitSet) dnDetachedState[3]).set(0 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSetauthType(MailServerAuthType authentication)
	{
		this.m_authType = authentication;
	}

	@SerializedName("usernameType")
	@NotPersistent
	private MailServerUserNameType m_usernameType;

	@Persistent
	public MailServerUserNameType getUsernameType()
	{
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 11 + dnInheritedFieldCount))
		{
			return (MailServerUserNameType) dnStateManager.getObjectField(this, 11 + dnInheritedFieldCount,
			        dnGetusernameType());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(11 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException(
			        "You have just attempted to access property \"usernameType\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetusernameType();
	}

	public MailServerUserNameType dnGetusernameType()
	{
		return m_usernameType;
	}

	public void setUsernameType(MailServerUserNameType val)
	{
		if (dnFlags != 0 && dnStateManager != null)
		{
			dnStateManager.setObjectField(this, 11 + dnInheritedFieldCount, dnGetusernameType(), val);
		} else
		{
			dnSetusernameType(val);
			if (dnIsDetached())
			{
				((BitSet) dnDetachedState[3]).set(11 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSetusernameType(MailServerUserNameType usernameType)
	{
		this.m_usernameType = usernameType;
	}

	/**
	 * Relative field 6, defaulting to 0; neither constructor, updateFrom nor toViewModel sets or
	 * carries it.
	 */
	@NotPersistent
	private int m_priority = 0;

	@Persistent
	public int getPriority()
	{
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 6 + dnInheritedFieldCount))
		{
			return dnStateManager.getIntField(this, 6 + dnInheritedFieldCount, dnGetpriority());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(6 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException(
			        "You have just attempted to access property \"priority\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetpriority();
	}

	public int dnGetpriority()
	{
		return m_priority;
	}

	public void setPriority(int val)
	{
		if (dnFlags != 0 && dnStateManager != null)
		{
			dnStateManager.setIntField(this, 6 + dnInheritedFieldCount, dnGetpriority(), val);
		} else
		{
			dnSetpriority(val);
			if (dnIsDetached())
			{
				((BitSet) dnDetachedState[3]).set(6 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSetpriority(int priority)
	{
		this.m_priority = priority;
	}

	@NotPersistent
	private String m_zimbraDataSourceId; // zimbra data source id

	@Persistent
	public String getZimbraDataSourceId()
	{
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 12 + dnInheritedFieldCount))
		{
			return dnStateManager.getStringField(this, 12 + dnInheritedFieldCount, dnGetzimbraDataSourceId());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(12 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException(
			        "You have just attempted to access property \"zimbraDataSourceId\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetzimbraDataSourceId();
	}

	public String dnGetzimbraDataSourceId()
	{
		return m_zimbraDataSourceId;
	}

	public void setZimbraDataSourceId(String val)
	{
		if (dnFlags != 0 && dnStateManager != null)
		{
			dnStateManager.setStringField(this, 12 + dnInheritedFieldCount, dnGetzimbraDataSourceId(), val);
		} else
		{
			dnSetzimbraDataSourceId(val);
			if (dnIsDetached())
			{
				((BitSet) dnDetachedState[3]).set(12 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSetzimbraDataSourceId(String datasourceID)
	{
		this.m_zimbraDataSourceId = datasourceID;
	}

	/**
	 * Goes through the getter, so it may load the field or throw on a detached copy; both null and
	 * "" give false.
	 */
	public boolean hasZimbraDataSourceId()
	{
		return StringUtils.isNotEmpty(getZimbraDataSourceId());
	}

	@NotPersistent
	private String m_zimbraFolderId; // zimbra folder id

	@Persistent
	public String getZimbraFolderId()
	{
		if (dnFlags > 0 && dnStateManager != null && !dnStateManager.isLoaded(this, 13 + dnInheritedFieldCount))
		{
			return dnStateManager.getStringField(this, 13 + dnInheritedFieldCount, dnGetzimbraFolderId());
		}
		if (dnIsDetached() && !((BitSet) dnDetachedState[2]).get(13 + dnInheritedFieldCount))
		{
			throw new JDODetachedFieldAccessException(
			        "You have just attempted to access property \"zimbraFolderId\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		return dnGetzimbraFolderId();
	}

	public String dnGetzimbraFolderId()
	{
		return m_zimbraFolderId;
	}

	public void setZimbraFolderId(String val)
	{
		if (dnFlags != 0 && dnStateManager != null)
		{
			dnStateManager.setStringField(this, 13 + dnInheritedFieldCount, dnGetzimbraFolderId(), val);
		} else
		{
			dnSetzimbraFolderId(val);
			if (dnIsDetached())
			{
				((BitSet) dnDetachedState[3]).set(13 + dnInheritedFieldCount);
			}
		}
	}

	public void dnSetzimbraFolderId(String folderid)
	{
		this.m_zimbraFolderId = folderid;
	}

	/**
	 * Public no-argument constructor, which DataNucleus uses in dnNewInstance and when registering
	 * the class.
	 */
	public MailServerConfig()
	{
	}

	/**
	 * Constructor with all parameters.
	 */
	public MailServerConfig(MailServerDirection strType, String strHost, int port, String mailAddress,
			MailServerSocketType socketType, MailServerAuthType authType, MailServerUserNameType uNameType,
			String strUName, String strPassword, MailServerProtocol protocol, String dataSourceID,
			String folderID)
	{
		// On a new object no state manager exists yet, so these setters write the fields directly
		// and the password is stored exactly as passed, without encryption.
		this.setDirection(strType);
		this.setHostName(strHost);
		this.setAuthType(authType);
		// Username type is set before the username, so a name containing "@" then overrides it.
		// For example, passing a non-full-address type with "user@host" ends up as FULL_ADDRESS.
		this.setUsernameType(uNameType);
		this.setUsername(strUName);
		this.setPassword(strPassword);
		this.setSocketType(socketType);
		this.setPort(port);
		this.setMailAddress(mailAddress);
		this.setProtocol(protocol);
		this.setZimbraDataSourceId(dataSourceID);
		this.setZimbraFolderId(folderID);
	}

	/**
	 * Every value comes through a getter, so the text may trigger lazy loading or throw
	 * JDODetachedFieldAccessException on a partially detached copy; the password is never
	 * included.
	 */
	@Override
	/**
	 *
	 * @return String representation of this object
	 */
	public String toString()
	{
		return new StringBuilder().append("Server Type : ").append(this.getDirection())
		        .append("\t Host Name : ").append(this.getHostName()).append("\t Port : ").append(this.getPort())
		        .append("\t Socket Type : ").append(this.getSocketType()).append("\t Authentication : ")
		        .append(this.getAuthType()).append("\t Username : ").append(this.getUsername())
		        .append("\t Direction : ").append(this.getDirection()).append("\t Protocol : ")
		        .append(this.getProtocol()).append("\t dataSourceId: ").append(this.getZimbraDataSourceId())
		        .append("\t folderId: ").append(this.getZimbraFolderId()).toString();
	}

	/**
	 * Builds a new transient instance from the raw backing fields, bypassing lazy loading and
	 * detached checks. The password is passed in its stored (encrypted) form and kept as is;
	 * priority, user account and id are left at their defaults in the copy.
	 */
	public MailServerConfig Clone()
	{
		return new MailServerConfig(m_direction, m_hostName, m_port, m_mailAddress, m_socketType, m_authType,
		        m_usernameType, m_username, m_password, m_protocol, m_zimbraDataSourceId, m_zimbraFolderId);
	}

	/**
	 * Delegates to updateFrom after VNC.AssertNotNull is applied to viewModel, so the password is
	 * encrypted exactly as in an update.
	 */
	public MailServerConfig(MailServerConfigView viewModel, boolean includeId)
	{
		VNC.AssertNotNull(viewModel, "viewModel");

		this.updateFrom(viewModel, includeId);
	}

	/**
	 * Reads backing fields directly rather than through getters, so the result holds whatever the
	 * fields contain at that moment, with no load or detached check.
	 */
	public MailServerConfigView toViewModel()
	{
		// The stored password is decrypted for the view. If decrypt yields null or "",
		// defaultIfEmpty falls back to the stored value itself.
		MailServerConfigView viewModel = new MailServerConfigView(AutoIntIdObject.dnGetId(this), this.m_mailAddress,
		        this.m_direction, this.m_hostName, this.m_port, this.m_socketType, this.m_authType,
		        this.m_usernameType, this.m_username, StringUtils.defaultIfEmpty(ProvisioningSecurity.decrypt(this.m_password), this.m_password), this.m_protocol,
		        this.m_zimbraDataSourceId, this.m_zimbraFolderId);
		return viewModel;
	}

	/**
	 * Copies every view property except priority and user account onto this object via the public
	 * setters, so a managed instance records each change with its state manager.
	 */
	public void updateFrom(MailServerConfigView config, boolean includeId)
	{
		// With includeId false the current id is kept, for example when a view's values are
		// applied to a new or existing record without taking its id.
		if (includeId)
		{
			AutoIntIdObject.dnSetId(this, config.getId());
		}
		this.setDirection(config.getDirection());
		this.setHostName(config.getHostName());
		this.setPort(config.getPort());
		this.setMailAddress(config.getMailAddress());
		this.setSocketType(config.getSocketType());
		this.setAuthType(config.getAuthType());
		// Same order as the full constructor: type first, then username, so a name containing "@"
		// still forces FULL_ADDRESS.
		this.setUsernameType(config.getUsernameType());
		this.setUsername(config.getUsername());
		// The view carries plain text; it is encrypted here before storage, which is why
		// toViewModel must decrypt.
		this.setPassword(ProvisioningSecurity.encrypt(config.getPassword()));
		this.setProtocol(config.getProtocol());
		this.setZimbraDataSourceId(config.getZimbraDataSourceId());
		this.setZimbraFolderId(config.getZimbraFolderId());
	}

	/**
	 * Converts in the collection's iteration order. A null collection fails at configs.size() with
	 * NullPointerException; an empty one gives an empty list.
	 */
	public static List<MailServerConfigView> toViewModels(Collection<MailServerConfig> configs)
	{
		// Pre-sized to the input count, since exactly one view is added per config.
		List<MailServerConfigView> result = new ArrayList<>(configs.size());
		for (MailServerConfig c : configs)
		{
			result.add(c.toViewModel());
		}

		return result;
	}

	/**
	 * Each view becomes a new transient instance through the view-model constructor, encrypting
	 * its password; includeId decides whether ids are carried over.
	 */
	public static List<MailServerConfig> fromViewModels(Collection<MailServerConfigView> configs,
	        boolean includeId)
	{
		List<MailServerConfig> result = new ArrayList<>(configs.size());
		for (MailServerConfigView c : configs)
		{
			result.add(new MailServerConfig(c, includeId));
		}

		return result;
	}

	// DataNucleus code for class attributes and persistence.
	// Do not delete the code below!
	private static final byte[] dnFieldFlags;
	private static final Class dnPersistableSuperclass;
	private static final Class[] dnFieldTypes;
	/**
	 * Initialised at its declaration, which precedes the static block, so the names are ready when
	 * the block registers the class.
	 */
	private static final String[] dnFieldNames = __dnFieldNamesInit();
	/**
	 * Offset added to every relative field number: the superclass's managed-field count, so this
	 * class's fields follow the inherited ones.
	 */
	private static final int dnInheritedFieldCount;

	/**
	 * The position of each name is the relative field number used by every getter, setter and
	 * switch in this class; reordering it would misroute all of them.
	 */
	private static final String[] __dnFieldNamesInit()
	{
		return new String[] { "authType", "direction", "hostName", "mailAddress", "password", "port",
		        "priority", "protocol", "socketType", "userAccount", "username", "usernameType",
		        "zimbraDataSourceId", "zimbraFolderId" };

	}

	/**
	 * Types match dnFieldNames by position; port and priority use Integer.TYPE because they are
	 * primitive ints.
	 */
	private static final Class[] __dnFieldTypesInit()
	{
		return new Class[] {
		        ___dn$loadClass("biz.evvimex.middleware.model.MailServerAuthType"),
		        ___dn$loadClass("biz.evvimex.middleware.model.MailServerDirection"),
		        ___dn$loadClass("java.lang.String"), ___dn$loadClass("java.lang.String"),
		        ___dn$loadClass("java.lang.String"), Integer.TYPE, Integer.TYPE,
		        ___dn$loadClass("biz.evvimex.middleware.model.MailServerProtocol"),
		        ___dn$loadClass("biz.evvimex.middleware.model.MailServerSocketType"),
		        ___dn$loadClass("biz.evvimex.middleware.core.model.UserAccount"),
		        ___dn$loadClass("java.lang.String"),
		        ___dn$loadClass("biz.evvimex.middleware.model.MailServerUserNameType"),
		        ___dn$loadClass("java.lang.String"), ___dn$loadClass("java.lang.String") };
	}

	/**
	 * One flag byte per field, aligned by position with dnFieldNames.
	 */
	private static final byte[] __dnFieldFlagsInit()
	{
		return new byte[] { (byte) 21, (byte) 21, (byte) 21, (byte) 21, (byte) 21, (byte) 21, (byte) 21,
		        (byte) 21, (byte) 21, (byte) 10, (byte) 21, (byte) 21, (byte) 21, (byte) 21 };
	}

	/**
	 * Total managed fields: this class's 14 plus all those managed by AutoIntIdObject.
	 */
	protected static int dnGetManagedFieldCount()
	{
		return 14 + AutoIntIdObject.dnGetManagedFieldCount();
	}

	/**
	 * Used once, in the static block, to fix dnInheritedFieldCount.
	 */
	protected static int __dnGetInheritedFieldCount()
	{
		return AutoIntIdObject.dnGetManagedFieldCount();
	}

	private static Class __dnPersistableSuperclassInit()
	{
		return ___dn$loadClass("biz.evvimex.middleware.core.model.AutoIntIdObject");
	}

	/**
	 * Runs in textual order: types, flags, offset and superclass must all be set before
	 * registerClass reads them.
	 */
	static
	{
		dnFieldTypes = __dnFieldTypesInit();
		dnFieldFlags = __dnFieldFlagsInit();
		dnInheritedFieldCount = __dnGetInheritedFieldCount();
		dnPersistableSuperclass = __dnPersistableSuperclassInit();
		// Registers the metadata arrays with DataNucleus together with a fresh instance, which is
		// why the no-argument constructor must stay public and side-effect free.
		EnhancementHelper.registerClass(
		        ___dn$loadClass("biz.evvimex.middleware.core.model.MailServerConfig"), dnFieldNames,
		        dnFieldTypes, dnFieldFlags, dnPersistableSuperclass, new MailServerConfig());
	}

	/**
	 * Marks a field dirty by name: through the state manager when attached. On a detached copy it
	 * sets the modified bit, and only for names declared in this class.
	 */
	public void dnMakeDirty(String fieldName)
	{
		if (dnStateManager != null)
			dnStateManager.makeDirty(this, fieldName);
		if (dnIsDetached() && fieldName != null)
		{
			String fldName = null;
			// indexOf(46) searches for the character with code 46, '.', so a qualified name like
			// "MailServerConfig.port" is cut to "port" before matching.
			if (fieldName.indexOf(46) >= 0)
			{
				fldName = fieldName.substring(fieldName.lastIndexOf(46) + 1);
			} else
			{
				fldName = fieldName;
			}
			// Linear match against this class's names; a name not found here falls through to
			// super.dnMakeDirty for inherited fields.
			for (int i = 0; i < dnFieldNames.length; i++)
			{
				if (!(dnFieldNames[i].equals(fldName)))
					continue;
				// A loaded detached field gets its modified bit and the method returns without
				// calling the superclass.
				if (((BitSet) dnDetachedState[2]).get(i + dnInheritedFieldCount))
				{
					((BitSet) dnDetachedState[3]).set(i + dnInheritedFieldCount);
					return;
				}
				// Matching a field that was not loaded at detach time is an error, the same rule
				// the getters enforce.
				throw new JDODetachedFieldAccessException(
				        "You have just attempted to access a field/property that hasn't been detached. Please detach it first before performing this operation");
			}
		}

		// Also reached on the attached path, after the state manager has been told, so the
		// superclass handles the name as well.
		super.dnMakeDirty(fieldName);
	}

	/**
	 * Detached means holding detached state with no state manager; a freshly constructed object
	 * has neither and counts as transient.
	 */
	public boolean dnIsDetached()
	{
		if (dnStateManager == null && dnDetachedState != null)
			return true;
		return false;
	}

	/**
	 * Factory the state manager uses to create managed instances of this class.
	 */
	public Persistable dnNewInstance(StateManager sm)
	{
		MailServerConfig result = new MailServerConfig();
		// dnFlags = 1 makes the getters consult the state manager for fields not yet loaded.
		result.dnFlags = 1;
		result.dnStateManager = sm;
		return result;
	}

	/**
	 * Same as above, then fills the key fields from the supplied object id.
	 */
	public Persistable dnNewInstance(StateManager sm, Object obj)
	{
		MailServerConfig result = new MailServerConfig();
		result.dnFlags = 1;
		result.dnStateManager = sm;
		result.dnCopyKeyFieldsFromObjectId(obj);
		return result;
	}

	/**
	 * Load path: the state manager pushes a value for one absolute field number, which is reduced
	 * to a relative index to select the dnSet method.
	 */
	public void dnReplaceField(int index)
	{
		if (dnStateManager == null)
			throw new IllegalStateException("state manager is null");
		// Example: with N inherited fields, index N+4 maps to case 4 and sets the password; an
		// index below N maps to a negative case and goes to the superclass.
		switch (index - dnInheritedFieldCount)
		{
		case 0:
			dnSetauthType((MailServerAuthType) dnStateManager.replacingObjectField(this, index));
			break;
		case 1:
			dnSetdirection((MailServerDirection) dnStateManager.replacingObjectField(this, index));
			break;
		case 2:
			dnSethostName(dnStateManager.replacingStringField(this, index));
			break;
		case 3:
			dnSetmailAddress(dnStateManager.replacingStringField(this, index));
			break;
		case 4:
			dnSetpassword(dnStateManager.replacingStringField(this, index));
			break;
		case 5:
			dnSetport(dnStateManager.replacingIntField(this, index));
			break;
		case 6:
			dnSetpriority(dnStateManager.replacingIntField(this, index));
			break;
		case 7:
			dnSetprotocol((MailServerProtocol) dnStateManager.replacingObjectField(this, index));
			break;
		case 8:
			dnSetsocketType(
			        (MailServerSocketType) dnStateManager.replacingObjectField(this, index));
			break;
		case 9:
			dnSetuserAccount((UserAccount) dnStateManager.replacingObjectField(this, index));
			break;
		case 10:
			dnSetusername(dnStateManager.replacingStringField(this, index));
			break;
		case 11:
			dnSetusernameType(
			        (MailServerUserNameType) dnStateManager.replacingObjectField(this, index));
			break;
		case 12:
			dnSetzimbraDataSourceId(dnStateManager.replacingStringField(this, index));
			break;
		case 13:
			dnSetzimbraFolderId(dnStateManager.replacingStringField(this, index));
			break;
		// Any index outside 0..13 belongs to an inherited field and is handled by AutoIntIdObject.
		default:
			super.dnReplaceField(index);
		}
	}

	/**
	 * Store path, the reverse of dnReplaceField: hands the current raw value of one field to the
	 * state manager, using the same index mapping.
	 */
	public void dnProvideField(int index)
	{
		if (dnStateManager == null)
			throw new IllegalStateException("state manager is null");
		switch (index - dnInheritedFieldCount)
		{
		case 0:
			dnStateManager.providedObjectField(this, index, dnGetauthType());
			break;
		case 1:
			dnStateManager.providedObjectField(this, index, dnGetdirection());
			break;
		case 2:
			dnStateManager.providedStringField(this, index, dnGethostName());
			break;
		case 3:
			dnStateManager.providedStringField(this, index, dnGetmailAddress());
			break;
		case 4:
			dnStateManager.providedStringField(this, index, dnGetpassword());
			break;
		case 5:
			dnStateManager.providedIntField(this, index, dnGetport());
			break;
		case 6:
			dnStateManager.providedIntField(this, index, dnGetpriority());
			break;
		case 7:
			// Uses dnGetprotocol, so the state manager receives the upgraded protocol value.
			dnStateManager.providedObjectField(this, index, dnGetprotocol());
			break;
		case 8:
			dnStateManager.providedObjectField(this, index, dnGetsocketType());
			break;
		case 9:
			dnStateManager.providedObjectField(this, index, dnGetuserAccount());
			break;
		case 10:
			dnStateManager.providedStringField(this, index, dnGetusername());
			break;
		case 11:
			dnStateManager.providedObjectField(this, index, dnGetusernameType());
			break;
		case 12:
			dnStateManager.providedStringField(this, index, dnGetzimbraDataSourceId());
			break;
		case 13:
			dnStateManager.providedStringField(this, index, dnGetzimbraFolderId());
			break;
		default:
			super.dnProvideField(index);
		}
	}

	/**
	 * Copies one field's raw value from another instance of this class, using the same
	 * relative-index mapping and dnSet methods, so protocol upgrade and the "@" username rule
	 * apply.
	 */
	protected final void dnCopyField(MailServerConfig obj, int index)
	{
		switch (index - dnInheritedFieldCount)
		{
		case 0:
			dnSetauthType(obj.dnGetauthType());
			break;
		case 1:
			dnSetdirection(obj.dnGetdirection());
			break;
		case 2:
			dnSethostName(obj.dnGethostName());
			break;
		case 3:
			dnSetmailAddress(obj.dnGetmailAddress());
			break;
		case 4:
			dnSetpassword(obj.dnGetpassword());
			break;
		case 5:
			dnSetport(obj.dnGetport());
			break;
		case 6:
			dnSetpriority(obj.dnGetpriority());
			break;
		case 7:
			dnSetprotocol(obj.dnGetprotocol());
			break;
		case 8:
			dnSetsocketType(obj.dnGetsocketType());
			break;
		case 9:
			dnSetuserAccount(obj.dnGetuserAccount());
			break;
		case 10:
			dnSetusername(obj.dnGetusername());
			break;
		case 11:
			dnSetusernameType(obj.dnGetusernameType());
			break;
		case 12:
			dnSetzimbraDataSourceId(obj.dnGetzimbraDataSourceId());
			break;
		case 13:
			dnSetzimbraFolderId(obj.dnGetzimbraFolderId());
			break;
		default:
			super.dnCopyField(obj, index);
		}
	}

	/**
	 * Bulk copy for the state manager; both objects must be of this class and share the same state
	 * manager, otherwise it throws before copying anything.
	 */
	public void dnCopyFields(Object obj, int[] indices)
	{
		if (dnStateManager == null)
			throw new IllegalStateException("state manager is null");
		if (indices == null)
			throw new IllegalStateException("fieldNumbers is null");
		if (!(obj instanceof MailServerConfig))
			throw new IllegalArgumentException(
			        "object is not an object of type biz.evvimex.middleware.core.model.MailServerConfig");
		MailServerConfig other = (MailServerConfig) obj;
		if (dnStateManager != other.dnStateManager)
			throw new IllegalArgumentException("state managers do not match");
		// Walks the index array from last to first; each index is copied independently through
		// dnCopyField.
		for (int i = indices.length - 1; i >= 0; --i)
			dnCopyField(other, indices[i]);
	}

	/**
	 * Object.clone copy detached from persistence: resetting dnFlags and the state manager makes
	 * the clone behave as a plain transient object.
	 */
	private Object dnSuperClone() throws CloneNotSupportedException
	{
		MailServerConfig o = (MailServerConfig) super.clone();
		o.dnFlags = 0;
		o.dnStateManager = null;
		return o;
	}

	/**
	 * Loads a class by name during static initialisation.
	 */
	public static Class ___dn$loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		} catch (ClassNotFoundException e)
		{
			// A missing class becomes NoClassDefFoundError, so failure surfaces as an Error during
			// class initialisation rather than as a checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
