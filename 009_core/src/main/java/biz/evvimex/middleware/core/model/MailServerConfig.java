/*
 * Holds one mail server's connection settings (direction, host, port, socket and authentication
 * type, user name and password, protocol, priority and two data-source/folder identifiers) and
 * lets JDO/DataNucleus store them as properties, since every field is marked not persistent and
 * every property getter persistent. Each public getter and setter routes through a StateManager
 * when the instance is managed and checks the detached-state bitsets when it is detached.
 * Otherwise it touches the field through a dn-prefixed raw accessor. Fields are addressed by
 * index, the position in dnFieldNames plus dnInheritedFieldCount, and the accessors,
 * dnReplaceField, dnProvideField and dnCopyField must all agree on that numbering. Conversion to
 * and from MailServerConfigView goes through the view constructor, updateFrom and toViewModel.
 */
package biz.evvimex.middleware.core.model;

import biz.evvimex.common.VNC;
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

/**
 * detachable = "true" gives detached instances a dnDetachedState, which the accessors read. The
 * class extends AutoIntIdObject, whose managed fields take the absolute indices below
 * dnInheritedFieldCount.
 */
@PersistenceCapable(detachable = "true")
public class MailServerConfig extends AutoIntIdObject implements Detachable, Persistable
{

    /**
     * Stored through the getUserAccount property with a foreign key to USERACCOUNT.ID. It is left
     * out of the view model, Clone and toString.
     */
    @NotPersistent
    private UserAccount userAccount;

    /**
     * Not persisted as a field. Persistence reads and writes it through getDirection and
     * setDirection as relative index 1.
     */
    @NotPersistent
    private MailServerDirection m_direction;

    /**
     * Both raw accessors pass this value through MailServerProtocol.upgrade, so it holds upgrade's
     * result rather than exactly what a caller passed in.
     */
    @NotPersistent
    private MailServerProtocol m_protocol;

    @SerializedName("mailaddress")
    @NotPersistent
    private String m_mailAddress;

    @SerializedName("hostName")
    @NotPersistent
    private String m_hostName;

    /**
     * Plain int that stays 0 until set. No range check is made anywhere in this class, so any int
     * from a caller or a view is stored as is.
     */
    @SerializedName("port")
    @NotPersistent
    private int m_port;

    /**
     * Carried by toViewModel and Clone, but toString leaves it out.
     */
    @SerializedName("password")
    @NotPersistent
    private String m_password;

    /**
     * Coupled to m_usernameType: writing a value containing '@' through dnSetusername also sets
     * the type to FULL_ADDRESS.
     */
    @SerializedName("username")
    @NotPersistent
    private String m_username;

    @SerializedName("socketType")
    @NotPersistent
    private MailServerSocketType m_socketType;

    @SerializedName("authentication")
    @NotPersistent
    private MailServerAuthType m_authType;

    @SerializedName("usernameType")
    @NotPersistent
    private MailServerUserNameType m_usernameType;

    // Property accessors go through the state manager when the object is managed,
    // and reject access to properties that were not detached.
    @Persistent
    @ForeignKey(name = "USERACCOUNT_F", table = "USERACCOUNT", columns = @Column(name = "ID"), deferred = "false", unique = "false", members = "userAccount")
    public UserAccount getUserAccount()
    {
      // Unlike the other getters, this one asks the state manager whenever one is attached and the
      // field is not loaded, without testing dnFlags. Relative index 9 is userAccount's slot in
      // dnFieldNames.
      if (this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 9 + dnInheritedFieldCount)) {
        return (UserAccount) this.dnStateManager.getObjectField(this, 9 + dnInheritedFieldCount, dnGetuserAccount());
      }
      // A detached copy may read the value if it was loaded at detach time (bitset 2) or assigned
      // since (bitset 3). Only when neither bit is set does the access throw.
      if (dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(9 + dnInheritedFieldCount)
          && !((BitSet) this.dnDetachedState[3]).get(9 + dnInheritedFieldCount)) {
        throw new JDODetachedFieldAccessException("You have just attempted to access property \"userAccount\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
      }
      // Reached when there is no manager and no detached state, when the field is already loaded,
      // or when a detached copy holds the value.
      return dnGetuserAccount();
    }

    /**
     * dnProvideField and dnCopyField use this kind of raw accessor, so they read the field as it
     * stands, with no loading and no detached check.
     */
    public UserAccount dnGetuserAccount() {
      return this.userAccount;
    }

    public void setUserAccount(UserAccount val) {
      // Without a state manager the field is written directly. With one, the old and new values go
      // to setObjectField and the field is not touched here.
      if (this.dnStateManager == null) {
        dnSetuserAccount(val);
      } else {
        this.dnStateManager.setObjectField(this, 9 + dnInheritedFieldCount, dnGetuserAccount(), val);
      }
      // This check sits outside the if/else, unlike the other setters. A managed instance is never
      // detached (see dnIsDetached), so in effect only the direct-write path raises the modified
      // bit.
      if (dnIsDetached()) {
        ((BitSet) this.dnDetachedState[3]).set(9 + dnInheritedFieldCount);
      }
    }

    public void dnSetuserAccount(UserAccount val) {
      this.userAccount = val;
    }

    @Persistent
    public MailServerDirection getDirection()
    {
      // Goes to the state manager only if dnFlags is positive, a manager is attached and index 1
      // is not loaded. dnNewInstance sets dnFlags to 1, so instances built by the persistence
      // layer take this path until the field is loaded.
      if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 1 + dnInheritedFieldCount)) {
        return (MailServerDirection) this.dnStateManager.getObjectField(this, 1 + dnInheritedFieldCount, dnGetdirection());
      }
      // Only the loaded-at-detach bit unlocks the read. Example: detach without direction, call
      // setDirection, then getDirection still throws, because the setter raised bit 3, not bit 2.
      if (dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(1 + dnInheritedFieldCount)) {
        throw new JDODetachedFieldAccessException("You have just attempted to access property \"direction\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
      }
      return dnGetdirection();
    }

    public MailServerDirection dnGetdirection() {
      return this.m_direction;
    }

    public void setDirection(MailServerDirection val) {
      // With a manager and nonzero dnFlags the change is handed to setObjectField. Otherwise the
      // field is written directly, and on a detached copy bit 3 of dnDetachedState records the
      // change.
      if (this.dnFlags != 0 && this.dnStateManager != null) {
        this.dnStateManager.setObjectField(this, 1 + dnInheritedFieldCount, dnGetdirection(), val);
      } else {
        dnSetdirection(val);
        if (dnIsDetached()) {
          ((BitSet) this.dnDetachedState[3]).set(1 + dnInheritedFieldCount);
        }
      }
    }

    public void dnSetdirection(MailServerDirection val) {
      this.m_direction = val;
    }

    @Persistent
    public MailServerProtocol getProtocol()
    {
      // Relative index 7. The direct path returns dnGetprotocol, which applies upgrade once more.
      if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 7 + dnInheritedFieldCount)) {
        return (MailServerProtocol) this.dnStateManager.getObjectField(this, 7 + dnInheritedFieldCount, dnGetprotocol());
      }
      if (dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(7 + dnInheritedFieldCount)) {
        throw new JDODetachedFieldAccessException("You have just attempted to access property \"protocol\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
      }
      return dnGetprotocol();
    }

    public MailServerProtocol dnGetprotocol() {
      // Because upgrade is applied on read as well as on write, the getter, dnProvideField and
      // dnCopyField all hand out upgrade's result.
      return MailServerProtocol.upgrade(this.m_protocol);
    }

    public void setProtocol(MailServerProtocol val) {
      if (this.dnFlags != 0 && this.dnStateManager != null) {
        // The old value passed to the manager is dnGetprotocol's upgraded value, not the raw
        // field.
        this.dnStateManager.setObjectField(this, 7 + dnInheritedFieldCount, dnGetprotocol(), val);
      } else {
        dnSetprotocol(val);
        if (dnIsDetached()) {
          ((BitSet) this.dnDetachedState[3]).set(7 + dnInheritedFieldCount);
        }
      }
    }

    public void dnSetprotocol(MailServerProtocol val) {
      // Every path that stores a protocol ends here: the setter, the constructors, dnReplaceField
      // and dnCopyField.
      this.m_protocol = MailServerProtocol.upgrade(val);
    }

    @Persistent
    public String getMailAddress()
    {
      // Same three-way choice as getDirection, for relative index 3, using the string-field calls.
      if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 3 + dnInheritedFieldCount)) {
        return this.dnStateManager.getStringField(this, 3 + dnInheritedFieldCount, dnGetmailAddress());
      }
      if (dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(3 + dnInheritedFieldCount)) {
        throw new JDODetachedFieldAccessException("You have just attempted to access property \"mailAddress\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
      }
      return dnGetmailAddress();
    }

    public String dnGetmailAddress() {
      return this.m_mailAddress;
    }

    public void setMailAddress(String val) {
      if (this.dnFlags != 0 && this.dnStateManager != null) {
        this.dnStateManager.setStringField(this, 3 + dnInheritedFieldCount, dnGetmailAddress(), val);
      } else {
        dnSetmailAddress(val);
        if (dnIsDetached()) {
          ((BitSet) this.dnDetachedState[3]).set(3 + dnInheritedFieldCount);
        }
      }
    }

    public void dnSetmailAddress(String val) {
      this.m_mailAddress = val;
    }

    @Persistent
    public String getHostName()
    {
      // Relative index 2. On a detached copy the read fails unless hostName was loaded when
      // detaching.
      if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 2 + dnInheritedFieldCount)) {
        return this.dnStateManager.getStringField(this, 2 + dnInheritedFieldCount, dnGethostName());
      }
      if (dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(2 + dnInheritedFieldCount)) {
        throw new JDODetachedFieldAccessException("You have just attempted to access property \"hostName\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
      }
      return dnGethostName();
    }

    public String dnGethostName() {
      return this.m_hostName;
    }

    public void setHostName(String val) {
      if (this.dnFlags != 0 && this.dnStateManager != null) {
        this.dnStateManager.setStringField(this, 2 + dnInheritedFieldCount, dnGethostName(), val);
      } else {
        dnSethostName(val);
        if (dnIsDetached()) {
          ((BitSet) this.dnDetachedState[3]).set(2 + dnInheritedFieldCount);
        }
      }
    }

    public void dnSethostName(String val) {
      this.m_hostName = val;
    }

    @Persistent
    public int getPort()
    {
      // int property, so the manager is asked through getIntField. Relative index 5.
      if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 5 + dnInheritedFieldCount)) {
        return this.dnStateManager.getIntField(this, 5 + dnInheritedFieldCount, dnGetport());
      }
      if (dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(5 + dnInheritedFieldCount)) {
        throw new JDODetachedFieldAccessException("You have just attempted to access property \"port\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
      }
      return dnGetport();
    }

    public int dnGetport() {
      return this.m_port;
    }

    public void setPort(int val) {
      if (this.dnFlags != 0 && this.dnStateManager != null) {
        this.dnStateManager.setIntField(this, 5 + dnInheritedFieldCount, dnGetport(), val);
      } else {
        dnSetport(val);
        if (dnIsDetached()) {
          ((BitSet) this.dnDetachedState[3]).set(5 + dnInheritedFieldCount);
        }
      }
    }

    public void dnSetport(int val) {
      this.m_port = val;
    }

    @Persistent
    public String getPassword()
    {
      // Relative index 4, using the same load and detached rules as the other string properties.
      if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 4 + dnInheritedFieldCount)) {
        return this.dnStateManager.getStringField(this, 4 + dnInheritedFieldCount, dnGetpassword());
      }
      if (dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(4 + dnInheritedFieldCount)) {
        throw new JDODetachedFieldAccessException("You have just attempted to access property \"password\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
      }
      return dnGetpassword();
    }

    public String dnGetpassword() {
      return this.m_password;
    }

    public void setPassword(String val) {
      if (this.dnFlags != 0 && this.dnStateManager != null) {
        this.dnStateManager.setStringField(this, 4 + dnInheritedFieldCount, dnGetpassword(), val);
      } else {
        dnSetpassword(val);
        if (dnIsDetached()) {
          ((BitSet) this.dnDetachedState[3]).set(4 + dnInheritedFieldCount);
        }
      }
    }

    public void dnSetpassword(String val) {
      this.m_password = val;
    }

    @Persistent
    public String getUsername()
    {
      // Relative index 10. Reading is not affected by the '@' rule, which applies only on writes.
      if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 10 + dnInheritedFieldCount)) {
        return this.dnStateManager.getStringField(this, 10 + dnInheritedFieldCount, dnGetusername());
      }
      if (dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(10 + dnInheritedFieldCount)) {
        throw new JDODetachedFieldAccessException("You have just attempted to access property \"username\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
      }
      return dnGetusername();
    }

    public String dnGetusername() {
      return this.m_username;
    }

    public void setUsername(String val) {
      if (this.dnFlags != 0 && this.dnStateManager != null) {
        this.dnStateManager.setStringField(this, 10 + dnInheritedFieldCount, dnGetusername(), val);
      } else {
        dnSetusername(val);
        if (dnIsDetached()) {
          ((BitSet) this.dnDetachedState[3]).set(10 + dnInheritedFieldCount);
        }
      }
    }

    /**
     * The setter, dnReplaceField and dnCopyField all write through this method, so the '@' rule
     * applies to loads from the store and to copies, not only to caller input.
     */
    public void dnSetusername(String val) {
      this.m_username = val;
      // a user name containing '@' is taken to be a full mail address
      if ((this.m_username != null) && (this.m_username.contains("@")))
      {
        // This call goes through setUsernameType, not dnSetusernameType, so a managed instance
        // with nonzero dnFlags reports the change to its manager as field 11. Example: "a@b" sets
        // FULL_ADDRESS. A name without '@' leaves the type unchanged, and null is skipped by the
        // test.
        setUsernameType(MailServerUserNameType.FULL_ADDRESS);
      }
    }

    @Persistent
    public MailServerSocketType getSocketType()
    {
      // Relative index 8, read through getObjectField and cast back to MailServerSocketType.
      if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 8 + dnInheritedFieldCount)) {
        return (MailServerSocketType) this.dnStateManager.getObjectField(this, 8 + dnInheritedFieldCount, dnGetsocketType());
      }
      if (dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(8 + dnInheritedFieldCount)) {
        throw new JDODetachedFieldAccessException("You have just attempted to access property \"socketType\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
      }
      return dnGetsocketType();
    }

    public MailServerSocketType dnGetsocketType() {
      return this.m_socketType;
    }

    public void setSocketType(MailServerSocketType val) {
      if (this.dnFlags != 0 && this.dnStateManager != null) {
        this.dnStateManager.setObjectField(this, 8 + dnInheritedFieldCount, dnGetsocketType(), val);
      } else {
        dnSetsocketType(val);
        if (dnIsDetached()) {
          ((BitSet) this.dnDetachedState[3]).set(8 + dnInheritedFieldCount);
        }
      }
    }

    public void dnSetsocketType(MailServerSocketType val) {
      this.m_socketType = val;
    }

    @Persistent
    public MailServerAuthType getAuthType()
    {
      // Relative index 0, the first slot after the superclass's managed fields.
      if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 0 + dnInheritedFieldCount)) {
        return (MailServerAuthType) this.dnStateManager.getObjectField(this, 0 + dnInheritedFieldCount, dnGetauthType());
      }
      if (dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(0 + dnInheritedFieldCount)) {
        throw new JDODetachedFieldAccessException("You have just attempted to access property \"authType\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
      }
      return dnGetauthType();
    }

    public MailServerAuthType dnGetauthType() {
      return this.m_authType;
    }

    public void setAuthType(MailServerAuthType val) {
      if (this.dnFlags != 0 && this.dnStateManager != null) {
        this.dnStateManager.setObjectField(this, 0 + dnInheritedFieldCount, dnGetauthType(), val);
      } else {
        dnSetauthType(val);
        if (dnIsDetached()) {
          ((BitSet) this.dnDetachedState[3]).set(0 + dnInheritedFieldCount);
        }
      }
    }

    public void dnSetauthType(MailServerAuthType val) {
      this.m_authType = val;
    }

    @Persistent
    public MailServerUserNameType getUsernameType()
    {
      // Relative index 11. The value may have been set indirectly by dnSetusername rather than by
      // setUsernameType's own caller.
      if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 11 + dnInheritedFieldCount)) {
        return (MailServerUserNameType) this.dnStateManager.getObjectField(this, 11 + dnInheritedFieldCount, dnGetusernameType());
      }
      if (dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(11 + dnInheritedFieldCount)) {
        throw new JDODetachedFieldAccessException("You have just attempted to access property \"usernameType\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
      }
      return dnGetusernameType();
    }

    public MailServerUserNameType dnGetusernameType() {
      return this.m_usernameType;
    }

    public void setUsernameType(MailServerUserNameType val) {
      if (this.dnFlags != 0 && this.dnStateManager != null) {
        this.dnStateManager.setObjectField(this, 11 + dnInheritedFieldCount, dnGetusernameType(), val);
      } else {
        dnSetusernameType(val);
        if (dnIsDetached()) {
          ((BitSet) this.dnDetachedState[3]).set(11 + dnInheritedFieldCount);
        }
      }
    }

    public void dnSetusernameType(MailServerUserNameType val) {
      this.m_usernameType = val;
    }

    @Persistent
    public int getPriority()
    {
      // Relative index 6. Neither constructor nor the view sets priority, so it changes only
      // through setPriority or a load from the store.
      if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 6 + dnInheritedFieldCount)) {
        return this.dnStateManager.getIntField(this, 6 + dnInheritedFieldCount, dnGetpriority());
      }
      if (dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(6 + dnInheritedFieldCount)) {
        throw new JDODetachedFieldAccessException("You have just attempted to access property \"priority\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
      }
      return dnGetpriority();
    }

    public int dnGetpriority() {
      return this.m_priority;
    }

    public void setPriority(int val) {
      if (this.dnFlags != 0 && this.dnStateManager != null) {
        this.dnStateManager.setIntField(this, 6 + dnInheritedFieldCount, dnGetpriority(), val);
      } else {
        dnSetpriority(val);
        if (dnIsDetached()) {
          ((BitSet) this.dnDetachedState[3]).set(6 + dnInheritedFieldCount);
        }
      }
    }

    public void dnSetpriority(int val) {
      this.m_priority = val;
    }

    @Persistent
    public String getZimbraDataSourceId()
    {
      // Relative index 12, with the same load and detached rules as the other string properties.
      if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 12 + dnInheritedFieldCount)) {
        return this.dnStateManager.getStringField(this, 12 + dnInheritedFieldCount, dnGetzimbraDataSourceId());
      }
      if (dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(12 + dnInheritedFieldCount)) {
        throw new JDODetachedFieldAccessException("You have just attempted to access property \"zimbraDataSourceId\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
      }
      return dnGetzimbraDataSourceId();
    }

    public String dnGetzimbraDataSourceId() {
      return this.m_zimbraDataSourceId;
    }

    public void setZimbraDataSourceId(String val) {
      if (this.dnFlags != 0 && this.dnStateManager != null) {
        this.dnStateManager.setStringField(this, 12 + dnInheritedFieldCount, dnGetzimbraDataSourceId(), val);
      } else {
        dnSetzimbraDataSourceId(val);
        if (dnIsDetached()) {
          ((BitSet) this.dnDetachedState[3]).set(12 + dnInheritedFieldCount);
        }
      }
    }

    public void dnSetzimbraDataSourceId(String val) {
      this.m_zimbraDataSourceId = val;
    }

    public boolean hasZimbraDataSourceId()
    {
      // isNotEmpty counts both null and "" as absent, so a nonempty blank such as " " still counts
      // as present. The read goes through the getter, so it may load the field or throw on a
      // detached copy lacking it.
      return StringUtils.isNotEmpty(getZimbraDataSourceId());
    }

    @Persistent
    public String getZimbraFolderId()
    {
      // Relative index 13, the last of this class's slots.
      if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 13 + dnInheritedFieldCount)) {
        return this.dnStateManager.getStringField(this, 13 + dnInheritedFieldCount, dnGetzimbraFolderId());
      }
      if (dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(13 + dnInheritedFieldCount)) {
        throw new JDODetachedFieldAccessException("You have just attempted to access property \"zimbraFolderId\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
      }
      return dnGetzimbraFolderId();
    }

    public String dnGetzimbraFolderId() {
      return this.m_zimbraFolderId;
    }

    public void setZimbraFolderId(String val) {
      if (this.dnFlags != 0 && this.dnStateManager != null) {
        this.dnStateManager.setStringField(this, 13 + dnInheritedFieldCount, dnGetzimbraFolderId(), val);
      } else {
        dnSetzimbraFolderId(val);
        if (dnIsDetached()) {
          ((BitSet) this.dnDetachedState[3]).set(13 + dnInheritedFieldCount);
        }
      }
    }

    public void dnSetzimbraFolderId(String val) {
      this.m_zimbraFolderId = val;
    }

    /**
     * Declared after the accessors. Indices come from dnFieldNames, not declaration order. The
     * field starts at 0.
     */
    @NotPersistent
    private int m_priority = 0;

    @NotPersistent
    private String m_zimbraDataSourceId;

    @NotPersistent
    private String m_zimbraFolderId;

    /**
     * Used by dnNewInstance and the static registration block. Every field keeps its Java default.
     */
    public MailServerConfig()
    {
    }

    /**
     * Sets every property except priority and userAccount through the public setters. On a new
     * object (no manager, no detached state) these write the fields directly.
     */
    public MailServerConfig(MailServerDirection direction, String serverName, int port, String mailaddress, MailServerSocketType securityType, MailServerAuthType authType, MailServerUserNameType usernameType, String username, String password, MailServerProtocol connectionType, String zimbraDataSourceId, String zimbraFolderId)
    {
      setDirection(direction);
      setHostName(serverName);
      setAuthType(authType);
      // The order matters: usernameType is set before username, so a username containing '@' makes
      // dnSetusername override it with FULL_ADDRESS. Swapping these two lines would let the
      // explicit usernameType win instead.
      setUsernameType(usernameType);
      setUsername(username);
      setPassword(password);
      setSocketType(securityType);
      setPort(port);
      setMailAddress(mailaddress);
      setProtocol(connectionType);
      setZimbraDataSourceId(zimbraDataSourceId);
      setZimbraFolderId(zimbraFolderId);
    }

    public MailServerConfig(MailServerConfigView view, boolean setId)
    {
      // VNC.AssertNotNull receives the view and the label "viewModel" before any value is read
      // from the view.
      VNC.AssertNotNull(view, "viewModel");

      // All copying, including the optional id, is shared with updateFrom, so both paths apply the
      // same setter order.
      updateFrom(view, setId);
    }

    /**
     * Builds a new unmanaged instance from the raw fields, without the managed or detached checks.
     * No id, priority or user account is copied, so the copy's priority is 0. The '@' rule runs
     * again through the constructor.
     */
    public MailServerConfig Clone() {
      return new MailServerConfig(this.m_direction, this.m_hostName, this.m_port, this.m_mailAddress, this.m_socketType, this.m_authType, this.m_usernameType, this.m_username, this.m_password, this.m_protocol, this.m_zimbraDataSourceId, this.m_zimbraFolderId);
    }

    /**
     * Values come through the public getters. On a detached copy missing any of these fields
     * toString throws JDODetachedFieldAccessException, and on a managed instance it may load
     * fields. Password, mail address and priority are not printed.
     */
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("Server Type : ");
      sb.append(getDirection());
      sb.append("\t Host Name : ");
      sb.append(getHostName());
      sb.append("\t Port : ");
      sb.append(getPort());
      sb.append("\t Socket Type : ");
      sb.append(getSocketType());
      sb.append("\t Authentication : ");
      sb.append(getAuthType());
      sb.append("\t Username : ");
      sb.append(getUsername());
      sb.append("\t Direction : ");
      sb.append(getDirection());
      sb.append("\t Protocol : ");
      sb.append(getProtocol());
      sb.append("\t dataSourceId: ");
      sb.append(getZimbraDataSourceId());
      sb.append("\t folderId: ");
      sb.append(getZimbraFolderId());
      return sb.toString();
    }

    /**
     * Returns a view of the mailServerConfig object.
     * 
     * @return mailServerConfigView
     */
    public MailServerConfigView toViewModel()
    {
      // Reads the fields and the id (via AutoIntIdObject.dnGetId) directly, bypassing the getters,
      // so no loading or detached check happens. The view gets whatever the fields currently hold.
      // Priority and userAccount are not part of it.
      return new MailServerConfigView(AutoIntIdObject.dnGetId(this), this.m_mailAddress, this.m_direction, this.m_hostName, this.m_port, this.m_socketType, this.m_authType, this.m_usernameType, this.m_username, this.m_password, this.m_protocol, this.m_zimbraDataSourceId, this.m_zimbraFolderId);
    }

    public void updateFrom(MailServerConfigView view, boolean setId)
    {
        // With setId false the id already on this object is left alone, so updating a stored
        // entity from a view keeps its own id.
        if(setId) {
          AutoIntIdObject.dnSetId(this, view.getId());
        }

        // Each setter reports to the state manager when this instance is managed, so an update of
        // a persistent object is tracked field by field.
        setDirection(view.getDirection());
        setHostName(view.getHostName());
        setPort(view.getPort());
        setMailAddress(view.getMailAddress());
        setSocketType(view.getSocketType());
        setAuthType(view.getAuthType());
        // As in the constructor, usernameType comes before username, so a username with '@' ends
        // as FULL_ADDRESS whatever type the view carried.
        setUsernameType(view.getUsernameType());
        setUsername(view.getUsername());
        setPassword(view.getPassword());
        setProtocol(view.getProtocol());
        setZimbraDataSourceId(view.getZimbraDataSourceId());
        setZimbraFolderId(view.getZimbraFolderId());
    }

    public static List<MailServerConfigView> toViewModels(Collection<MailServerConfig> sources)
    {
      // sources must not be null. There is one view per element, in the collection's iteration
      // order. An empty collection gives an empty list.
      List viewModels = new ArrayList(sources.size());

      for (MailServerConfig model : sources) {
        viewModels.add(model.toViewModel());
      }

      return viewModels;
    }

    public static List<MailServerConfig> fromViewModels(Collection<MailServerConfigView> views, boolean setId)
    {
      List mailServerConfigs = new ArrayList(views.size());

      for (MailServerConfigView view : views) {
        // Each element goes through the view constructor, so each is passed to VNC.AssertNotNull,
        // and setId applies to all elements alike.
        mailServerConfigs.add(new MailServerConfig(view, setId));
      }

      return mailServerConfigs;
    }
    
    @Override
    public void dnMakeDirty(String fieldName)
    {
        // A managed instance reports the change here. It is never detached, so it then falls
        // through to the superclass call at the end.
        if (this.dnStateManager != null)
        {
            this.dnStateManager.makeDirty(this, fieldName);
        }

        if (dnIsDetached() && (fieldName != null))
        {
            String fldName = null;
            // A qualified name is cut after its last '.', so "x.MailServerConfig.port" becomes
            // "port" before matching.
            if (fieldName.indexOf('.') >= 0)
            {
                fldName = fieldName.substring(fieldName.lastIndexOf('.')+1);
            }
            else
            {
                fldName = fieldName;
            }
            // Linear search over the 14 names. i is a relative index, so the inherited count is
            // added before the bitsets are touched.
            for (int i=0;i<MailServerConfig.dnFieldNames.length;i++)
            {
                if (MailServerConfig.dnFieldNames[i].equals(fldName))
                {
                    // Only a field loaded at detach time may be marked modified. Marking an
                    // unloaded one throws.
                    if (((BitSet) this.dnDetachedState[2]).get(i + MailServerConfig.dnInheritedFieldCount))
                    {
                        ((BitSet) this.dnDetachedState[3]).set(i + MailServerConfig.dnInheritedFieldCount);
                    }
                    else
                    {
                        throw new javax.jdo.JDODetachedFieldAccessException("You have just attempted to access a field/property that hasn't been detached. Please detach it first before performing this operation");
                    }
                    
                    // Returning here skips the superclass call. On a detached copy the superclass
                    // sees only names that match none of this class's fields.
                    return;
                }
            }
        }

        super.dnMakeDirty(fieldName);
    }

    @Override
    public boolean dnIsDetached() 
    {
        // Detached means no state manager but a detached state. A new object has neither, and a
        // managed one has a manager, so neither counts as detached.
        if (this.dnStateManager == null && this.dnDetachedState != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public Persistable dnNewInstance(StateManager sm) 
    {
        MailServerConfig result = new MailServerConfig();
        // dnFlags = 1 satisfies both the getters' dnFlags > 0 test and the setters' dnFlags != 0
        // test, so this instance reads and writes through sm.
        result.dnFlags = 1;
        result.dnStateManager = sm;
        return result;
    }

    @Override
    public Persistable dnNewInstance(StateManager sm, Object obj) 
    {
        MailServerConfig result = new MailServerConfig();
        result.dnFlags = 1;
        result.dnStateManager = sm;
        // Key fields are filled from the given object id before the instance is returned.
        result.dnCopyKeyFieldsFromObjectId(obj);
        return result;
    }

    @Override
    public void dnReplaceField(int index) 
    {
        // Replacement values come only from a manager, so calling without one fails at once.
        if (this.dnStateManager == null)
        {
            throw new IllegalStateException("state manager is null");
        }
        // Subtracting the inherited count turns the absolute index into this class's relative
        // slot. Anything below 0 or above 13 goes to the superclass. Example: with an inherited
        // count of 1, index 6 maps to case 5, port.
        switch (index-dnInheritedFieldCount)
        {
            case 0:
                this.dnSetauthType((MailServerAuthType) this.dnStateManager.replacingObjectField(this, index));
                break;
            case 1:
                this.dnSetdirection((biz.evvimex.middleware.model.MailServerDirection) this.dnStateManager.replacingObjectField(this, index));
                break;
            case 2:
                this.dnSethostName(this.dnStateManager.replacingStringField(this, index));
                break;
            case 3:
                this.dnSetmailAddress(this.dnStateManager.replacingStringField(this, index));
                break;
            case 4:
                this.dnSetpassword(this.dnStateManager.replacingStringField(this, index));
                break;
            case 5:
                this.dnSetport(this.dnStateManager.replacingIntField(this, index));
                break;
            case 6:
                this.dnSetpriority(this.dnStateManager.replacingIntField(this, index));
                break;
            case 7:
                // Loaded protocols pass through upgrade in dnSetprotocol, so the in-memory value
                // may differ from the stored one.
                this.dnSetprotocol((biz.evvimex.middleware.model.MailServerProtocol) this.dnStateManager.replacingObjectField(this, index));
                break;
            case 8:
                this.dnSetsocketType((MailServerSocketType) this.dnStateManager.replacingObjectField(this, index));
                break;
            case 9:
                this.dnSetuserAccount((UserAccount) this.dnStateManager.replacingObjectField(this, index));
                break;
            case 10:
                // Loading a username containing '@' also changes usernameType through
                // dnSetusername. That change may go back to the state manager as field 11 while
                // field 10 is being replaced.
                this.dnSetusername(this.dnStateManager.replacingStringField(this, index));
                break;
            case 11:
                this.dnSetusernameType((MailServerUserNameType) this.dnStateManager.replacingObjectField(this, index));
                break;
            case 12:
                this.dnSetzimbraDataSourceId(this.dnStateManager.replacingStringField(this, index));
                break;
			case 13:
				this.dnSetzimbraFolderId(this.dnStateManager.replacingStringField(this, index));
				break;
            default:
                super.dnReplaceField(index);
        }
    }

    @Override
    public void dnProvideField(int index) 
    {
        if (this.dnStateManager == null)
        {
            throw new IllegalStateException("state manager is null");
        }
        // Hands each field's raw value to the manager. The case numbers must stay in step with
        // dnReplaceField, dnCopyField and dnFieldNames.
        switch (index-dnInheritedFieldCount)
        {
            case 0:
                this.dnStateManager.providedObjectField(this, index, dnGetauthType());
                break;
            case 1:
                this.dnStateManager.providedObjectField(this, index, dnGetdirection());
                break;
            case 2:
                this.dnStateManager.providedStringField(this, index, dnGethostName());
                break;
            case 3:
                this.dnStateManager.providedStringField(this, index, dnGetmailAddress());
                break;
            case 4:
                this.dnStateManager.providedStringField(this, index, dnGetpassword());
                break;
            case 5:
                this.dnStateManager.providedIntField(this, index, dnGetport());
                break;
            case 6:
                this.dnStateManager.providedIntField(this, index, dnGetpriority());
                break;
            case 7:
                // Protocol is provided as dnGetprotocol returns it, that is after upgrade.
                this.dnStateManager.providedObjectField(this, index, dnGetprotocol());
                break;
            case 8:
                this.dnStateManager.providedObjectField(this, index, dnGetsocketType());
                break;
            case 9:
                this.dnStateManager.providedObjectField(this, index, dnGetuserAccount());
                break;
            case 10:
                this.dnStateManager.providedStringField(this, index, dnGetusername());
                break;
            case 11:
                this.dnStateManager.providedObjectField(this, index, dnGetusernameType());
                break;
            case 12:
                this.dnStateManager.providedStringField(this, index, dnGetzimbraDataSourceId());
                break;
			case 13:
				this.dnStateManager.providedStringField(this, index, dnGetzimbraFolderId());
				break;
            default:
                super.dnProvideField(index);
        }
    }

    protected final void dnCopyField(MailServerConfig obj, int index)
    {
        // Copies through raw accessors and checks nothing itself. dnCopyFields verifies the type
        // and the shared manager before calling it.
        switch (index-dnInheritedFieldCount)
        {
            case 0:
                this.dnSetauthType(obj.dnGetauthType());
                break;
            case 1:
                this.dnSetdirection(obj.dnGetdirection());
                break;
            case 2:
                this.dnSethostName(obj.dnGethostName());
                break;
            case 3:
                this.dnSetmailAddress(obj.dnGetmailAddress());
                break;
            case 4:
                this.dnSetpassword(obj.dnGetpassword());
                break;
            case 5:
                this.dnSetport(obj.dnGetport());
                break;
            case 6:
                this.dnSetpriority(obj.dnGetpriority());
                break;
            case 7:
                this.dnSetprotocol(obj.dnGetprotocol());
                break;
            case 8:
                this.dnSetsocketType(obj.dnGetsocketType());
                break;
            case 9:
                this.dnSetuserAccount(obj.dnGetuserAccount());
                break;
            case 10:
                // dnSetusername applies the '@' rule here too, so copying a username may also
                // change this object's usernameType.
                this.dnSetusername(obj.dnGetusername());
                break;
            case 11:
                this.dnSetusernameType(obj.dnGetusernameType());
                break;
            case 12:
                this.dnSetzimbraDataSourceId(obj.dnGetzimbraDataSourceId());
                break;
			case 13:
				this.dnSetzimbraFolderId(obj.dnGetzimbraFolderId());
				break;
            default:
                super.dnCopyField(obj, index);
        }
    }

    @Override
    public void dnCopyFields(Object obj, int[] indices) 
    {
        if (this.dnStateManager == null)
        {
            throw new IllegalStateException("state manager is null");
        }
        if (indices == null)
        {
            // A null index array is reported as IllegalStateException, not
            // IllegalArgumentException.
            throw new IllegalStateException("fieldNumbers is null");
        }
        if (!(obj instanceof MailServerConfig))
        {
            throw new IllegalArgumentException("object is not an object of type biz.evvimex.middleware.core.model.MailServerConfig");
        }
        MailServerConfig other = (MailServerConfig) obj;
        // Both instances must share one state manager, so a source managed elsewhere is rejected.
        if (this.dnStateManager != other.dnStateManager)
        {
            throw new IllegalArgumentException("state managers do not match");
        }
        // Copy each of the requested fields from the other instance
        for (int i=indices.length-1; i >= 0; i--)
        {
            // Indices are applied from last to first, which matters for username and usernameType.
            // With {10, 11}, the type is copied first and a username containing '@' then calls
            // setUsernameType(FULL_ADDRESS). With {11, 10}, the source's usernameType is copied
            // last and stays.
            dnCopyField(other, indices[i]);
        }
    }

    private static final String[] __dnFieldNamesInit()
    {
        // Each name's position is the field's relative index used in every switch and accessor.
        // The names are in code-point order, so inserting one would shift every later index.
        return new String[]{"authType","direction","hostName","mailAddress","password","port","priority","protocol","socketType","userAccount","username","usernameType","zimbraDataSourceId","zimbraFolderId"};
    }
    private final static String[] dnFieldNames = __dnFieldNamesInit();

    private static final Class[] __dnFieldTypesInit()
    {
        // Parallel to dnFieldNames: entry i is the type of field i, with int.class for port and
        // priority.
        return new Class[]{___dn$loadClass("biz.evvimex.middleware.model.MailServerAuthType"),___dn$loadClass("biz.evvimex.middleware.model.MailServerDirection"),___dn$loadClass("java.lang.String"),___dn$loadClass("java.lang.String"),___dn$loadClass("java.lang.String"),int.class,int.class,___dn$loadClass("biz.evvimex.middleware.model.MailServerProtocol"),___dn$loadClass("biz.evvimex.middleware.model.MailServerSocketType"),___dn$loadClass("biz.evvimex.middleware.core.model.UserAccount"),___dn$loadClass("java.lang.String"),___dn$loadClass("biz.evvimex.middleware.model.MailServerUserNameType"),___dn$loadClass("java.lang.String"),___dn$loadClass("java.lang.String")};
    }
    private final static Class[] dnFieldTypes = __dnFieldTypesInit();

    private static final byte[] __dnFieldFlagsInit()
    {
        // One byte per field, in dnFieldNames order, passed unchanged to registerClass.
        return new byte[]{21,21,21,21,21,21,21,21,21,10,21,21,21,21};
    }
    private final static byte[] dnFieldFlags = __dnFieldFlagsInit();

    protected static int dnGetManagedFieldCount()
    {
        // 14 is the length of dnFieldNames and must change with that array.
        return 14 + AutoIntIdObject.dnGetManagedFieldCount();
    }

    protected static int __dnGetInheritedFieldCount()
    {
        // This class's indices start right after the superclass's managed fields. If the
        // superclass manages one field, authType is absolute 1 and zimbraFolderId absolute 14.
        return AutoIntIdObject.dnGetManagedFieldCount();
    }
    private final static int dnInheritedFieldCount = __dnGetInheritedFieldCount();

    private static Class __dnPersistableSuperclassInit()
    {
        return ___dn$loadClass("biz.evvimex.middleware.core.model.AutoIntIdObject");
    }
    private final static Class dnPersistableSuperclass = __dnPersistableSuperclassInit();

    static
    {
        // Static initializers run in textual order, so the arrays and counts above are already set
        // when this block registers them with an instance from the no-argument constructor.
        org.datanucleus.enhancement.EnhancementHelper.registerClass(___dn$loadClass("biz.evvimex.middleware.core.model.MailServerConfig"), dnFieldNames, dnFieldTypes, dnFieldFlags, dnPersistableSuperclass, new MailServerConfig());
    }

    public static Class ___dn$loadClass(String className)
    {
        try
        {
            // A missing class becomes NoClassDefFoundError carrying the original message, raised
            // while the static fields above are initialized.
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private Object dnSuperClone() throws CloneNotSupportedException
    {
        // Clearing the flags and the manager keeps the clone from being tied to this instance's
        // state manager. Other fields, including dnDetachedState, stay as super.clone returns
        // them.
        MailServerConfig o = (MailServerConfig) super.clone();
        o.dnFlags = 0;
        o.dnStateManager = null;
        return o;
    }

}
