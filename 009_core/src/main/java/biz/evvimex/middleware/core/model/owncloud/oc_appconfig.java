/*
 * Maps one row of the oc_appconfig table, made of the strings appid, configkey and configvalue,
 * onto an object that DataNucleus JDO can manage. Each property has a fixed field number (0, 1 and
 * 2), which the getters, setters, dnReplaceField, dnProvideField and dnCopyField all share. While
 * a state manager is attached, reads of unloaded fields and all writes go through it. On a
 * detached copy, getters check a loaded BitSet and setters mark a dirty BitSet. The static block
 * registers the field names, types and flags when the class loads, so those arrays must stay in
 * field-number order.
 */
package biz.evvimex.middleware.core.model.owncloud;

import biz.evvimex.middleware.core.model.BaseObject;

import java.util.BitSet;

import javax.jdo.JDODetachedFieldAccessException;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

import org.datanucleus.enhancement.Detachable;
import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;

@PersistenceCapable(identityType = IdentityType.NONDURABLE, detachable = "true", table = "oc_appconfig")
public class oc_appconfig extends BaseObject implements Detachable, Persistable {
   @Override
   public String toString()
   {
      // Goes through the getter, so it may load the value via the state manager, and returns null
      // when configvalue is null. On a detached copy that lacks configvalue it throws
      // JDODetachedFieldAccessException.
      return this.getConfigvalue();
   }
   
   /**
    * The backing fields are not persistent themselves: the annotated getters below declare the
    * persistent properties, and the state manager reaches these fields only through the dnGet and
    * dnSet methods.
    */
   @NotPersistent
   private String m_appid;
   
   @NotPersistent
   private String m_configkey;
   
   @NotPersistent
   private String m_configvalue;
   
   protected transient StateManager dnStateManager;
   /**
    * Set to 1 when a state manager is installed, replaced by dnReplaceFlags, and cleared to 0 in
    * dnSuperClone. Getters defer to the manager only when this is positive, and setters do so when
    * it is nonzero.
    */
   protected transient byte        dnFlags;
   /**
    * Slot 0 holds the object id, slot 1 the version, slot 2 a BitSet of fields loaded at detach
    * time, and slot 3 a BitSet of fields changed since. A non-null array with no state manager is
    * what dnIsDetached treats as detached.
    */
   protected Object[]         dnDetachedState;

   private static final byte[]  dnFieldFlags;
   private static final Class   dnPersistableSuperclass;
   private static final Class[] dnFieldTypes;

   /**
    * Initialised inline above the static block, so Java's textual initialisation order has it
    * ready before registerClass reads it.
    */
   private static final String[] dnFieldNames   = __dnFieldNamesInit();
   private static final int      dnInheritedFieldCount;

   static
       {
           dnFieldTypes = __dnFieldTypesInit();
           dnFieldFlags = __dnFieldFlagsInit();
           dnInheritedFieldCount = __dnGetInheritedFieldCount();
           dnPersistableSuperclass = __dnPersistableSuperclassInit();
           // Hands the field metadata and a plain, unmanaged instance to the helper. A missing
           // class surfaces here as NoClassDefFoundError.
           EnhancementHelper.registerClass(___dn$loadClass("biz.evvimex.middleware.core.model.owncloud.oc_appconfig"),dnFieldNames, dnFieldTypes, dnFieldFlags,
           dnPersistableSuperclass,new oc_appconfig());
       }

   

   @Persistent
   @Column(name="appid")
    public String getAppid() {
        // Only a managed object whose field 0 is not yet loaded asks the state manager, passing
        // the current raw value. Otherwise the code falls through to the detached check or the
        // plain field.
        if ((dnFlags>0) && (dnStateManager != null) && !dnStateManager.isLoaded(this,0))
            return dnStateManager.getStringField(this,0,dnGetappid());

        // A detached copy may read appid only if bit 0 of the loaded BitSet was set at detach
        // time.
        if (dnIsDetached() && !((BitSet)dnDetachedState[2]).get(0))
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"appid\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");

        return dnGetappid();
    }

    public String dnGetappid() {
        return this.m_appid;
    }

    public void setAppid(String val) {
        // While managed, the state manager receives both the old and new value so it can record
        // the change. It also decides when the field is actually written.
        if ((dnFlags != 0) && (dnStateManager != null))
            dnStateManager.setStringField(this,0,this.dnGetappid(),val);
        else
        {
            dnSetappid(val);
            // With no manager, the value is written directly, and a detached copy sets bit 0 of
            // its dirty BitSet, which later makes dnIsDirty return true.
            if (dnIsDetached())
                ((BitSet)dnDetachedState[3]).set(0);
        }
    }

    public void dnSetappid(String val) {
        this.m_appid = val;
    }

    @Persistent
   @Column(name="configkey")
    public String getConfigkey() {
        // Same pattern as getAppid, using field number 1 and bit 1 of each BitSet.
        if ((dnFlags>0) && (dnStateManager != null) && !dnStateManager.isLoaded(this,1))
            return dnStateManager.getStringField(this,1,dnGetconfigkey());

        if (dnIsDetached() && !((BitSet)dnDetachedState[2]).get(1))
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"configkey\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");

        return dnGetconfigkey();
    }

    public String dnGetconfigkey() {
        return this.m_configkey;
    }

    public void setConfigkey(String val) {
        if ((dnFlags != 0) && (dnStateManager != null))
            dnStateManager.setStringField(this,1,this.dnGetconfigkey(),val);
        else
        {
            dnSetconfigkey(val);
            if (dnIsDetached())
                ((BitSet)dnDetachedState[3]).set(1);
        }
    }

    public void dnSetconfigkey(String val) {
        this.m_configkey = val;
    }     

    @Persistent
   @Column(name="configvalue", length=1073741824)
    public String getConfigvalue() {
        // Same pattern as getAppid, using field number 2.
        if ((dnFlags>0) && (dnStateManager != null) && !dnStateManager.isLoaded(this,2))
            return dnStateManager.getStringField(this,2,dnGetconfigvalue());

        if (dnIsDetached() && !((BitSet)dnDetachedState[2]).get(2))
            throw new JDODetachedFieldAccessException("You have just attempted to access property \"configvalue\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");

        return dnGetconfigvalue();
    }

    public String dnGetconfigvalue() {
        return this.m_configvalue;
    }

    public void setConfigvalue(String val) {
        if ((dnFlags != 0) && (dnStateManager != null))
            dnStateManager.setStringField(this,2,this.dnGetconfigvalue(),val);
        else
        {
            dnSetconfigvalue(val);
            if (dnIsDetached())
                ((BitSet)dnDetachedState[3]).set(2);
        }
    }

    public void dnSetconfigvalue(String val) {
        this.m_configvalue = val;
    }   

  /**
   * Identity is nondurable, so there are no key fields to move between this object and an object
   * id, and these methods do nothing.
   */
  public void dnCopyKeyFieldsFromObjectId(Persistable.ObjectIdFieldConsumer fc, Object oid) {}

  protected void dnCopyKeyFieldsFromObjectId(Object oid) {}

  public void dnCopyKeyFieldsToObjectId(Object oid) {}

  public void dnCopyKeyFieldsToObjectId(Persistable.ObjectIdFieldSupplier fs, Object oid) {}

  public final Object dnGetObjectId() {
      // The manager's answer wins. Without a manager, an attached-less, non-detached object has no
      // id and yields null, while a detached copy returns slot 0 of its saved state.
      return dnStateManager != null ? dnStateManager.getObjectId(this) : !dnIsDetached() ? null : dnDetachedState[0];
  }

  public final Object dnGetVersion() {
      return dnStateManager != null ? dnStateManager.getVersion(this) : !dnIsDetached() ? null : dnDetachedState[1];
  }

  protected final void dnPreSerialize() {
      if (dnStateManager != null)
          dnStateManager.preSerialize(this);
  }

  public final ExecutionContextReference dnGetExecutionContext() {
      return dnStateManager != null ? dnStateManager.getExecutionContext(this) : null;
  }

  public final Object dnGetTransactionalObjectId() {
      return dnStateManager != null ? dnStateManager.getTransactionalObjectId(this) : null;
  }

  public final boolean dnIsDeleted() {
      return dnStateManager != null ? dnStateManager.isDeleted(this) : false;
  }

  public final boolean dnIsDirty() {
      // On a detached copy, any set bit makes the BitSet length positive. For example, after
      // setConfigkey, bit 1 is set, the length is 2, and the result is true.
      return dnStateManager != null ? dnStateManager.isDirty(this) : !dnIsDetached() ? false : (((BitSet)dnDetachedState[3]).length() > 0);
  }

  public final boolean dnIsNew() {
      return dnStateManager != null ? dnStateManager.isNew(this) : false;
  }

  public final boolean dnIsPersistent() {
      return dnStateManager != null ? dnStateManager.isPersistent(this) : false;
  }

  public final boolean dnIsTransactional() {
      return dnStateManager != null ? dnStateManager.isTransactional(this) : false;
  }

  public void dnMakeDirty(String fieldName) {
      if (dnStateManager != null)
          dnStateManager.makeDirty(this,fieldName);

      if (dnIsDetached() && (fieldName != null))
      {
          String fldName = null;

          // A qualified name is cut after its last dot, so "x.oc_appconfig.configkey" becomes
          // "configkey", which matches index 1 and marks bit 1 (0 inherited fields).
          if (fieldName.indexOf('.') >= 0)
              fldName = fieldName.substring(fieldName.lastIndexOf('.') + 1);
          else
              fldName = fieldName;

          for (int i = 0; i < dnFieldNames.length; i++)
              if (dnFieldNames[i].equals(fldName))
              {
                  // Marking a field dirty on a detached copy requires that it was loaded at detach
                  // time. A name that matches no field leaves the loop without any effect.
                  if (((BitSet)dnDetachedState[2]).get(i + dnInheritedFieldCount))
                      ((BitSet)dnDetachedState[3]).set(i + dnInheritedFieldCount);
                  else
                      throw new JDODetachedFieldAccessException("You have just attempted to access a field/property that hasn't been detached. Please detach it first before performing this operation");
                  
                  break;
              }
      }
  }

  /**
   * Nondurable identity has no object-id class, so both overloads return null.
   */
  public Object dnNewObjectIdInstance() {return null;}

  public Object dnNewObjectIdInstance(Object obj) {return null;}

  public final void dnProvideFields(int[] fieldNumbers) {
      // A null array throws, an empty array does nothing, and the fields are provided from the
      // last listed to the first.
      if (fieldNumbers == null) {
          throw new IllegalArgumentException("argment is null");
      }
      for (int i = fieldNumbers.length - 1; i >= 0; i--) {
          dnProvideField(fieldNumbers[i]);
      }
  }

  public final void dnReplaceFields(int[] fieldNumbers) {
      if (fieldNumbers == null) {
          throw new IllegalArgumentException("argument is null");
      }
      // Unlike dnProvideFields, this walks the array from first to last. Each number must be 0 to
      // 2, or dnReplaceField throws.
      int count = fieldNumbers.length;
      if (count > 0) {
          int i = 0;
          do {
              dnReplaceField(fieldNumbers[i]);
          } while (++i < count);
      }
  }

  public final void dnReplaceFlags() {
      if (dnStateManager != null)
          dnFlags = dnStateManager.replacingFlags(this);
  }

  /**
   * Synchronized so two threads cannot swap the manager at once. An existing manager decides its
   * own replacement, while a first manager must pass the helper's authorization check and switches
   * the flags on.
   */
  public final synchronized void dnReplaceStateManager(StateManager replacing) {
      if (dnStateManager != null) {
          dnStateManager = dnStateManager.replacingStateManager(this, replacing);
      } else {
          EnhancementHelper.checkAuthorizedStateManager(replacing);
          dnStateManager = replacing;
          dnFlags = 1;
      }
  }

  /**
   * Only a state manager can supply the detached state, so calling this on an unmanaged object
   * throws.
   */
  public final synchronized void dnReplaceDetachedState() {
      if (dnStateManager != null)
          dnDetachedState = dnStateManager.replacingDetachedState(this, dnDetachedState);
      else
          throw new IllegalStateException("state manager is null");
  }

  public boolean dnIsDetached()
  {
      return (dnStateManager == null && dnDetachedState != null);
  }

  /**
   * Wires the new instance to the given manager directly, skipping the authorization check in
   * dnReplaceStateManager.
   */
  public Persistable dnNewInstance(StateManager sm) {
     oc_appconfig result = new oc_appconfig();
     result.dnFlags = 1;
     result.dnStateManager = sm;
     return result;
  }

  public Persistable dnNewInstance(StateManager sm, Object oid) {
     oc_appconfig result = new oc_appconfig();
     result.dnFlags = 1;
     result.dnStateManager = sm;
     // This is a no-op here, because the class has no key fields.
     result.dnCopyKeyFieldsFromObjectId(oid);
     return result;
  }

  /**
   * Writes the manager's values through the dnSet methods rather than the public setters, so
   * nothing is routed back to the manager or marked dirty. A number outside 0 to 2, such as 3,
   * throws IllegalArgumentException.
   */
  public void dnReplaceField(int fieldNumber) {
      if (dnStateManager == null)
          throw new IllegalStateException("state manager is null");
      switch (fieldNumber) {
          case 0:
              dnSetappid(dnStateManager.replacingStringField(this, fieldNumber));
              break;
          case 1:
              dnSetconfigkey(dnStateManager.replacingStringField(this, fieldNumber));
              break;
          case 2:
              dnSetconfigvalue(dnStateManager.replacingStringField(this, fieldNumber));
              break;
          default:
              throw new IllegalArgumentException(new StringBuffer("out of field index :").append(fieldNumber).toString());
      }
  }

  /**
   * Hands the manager the raw field value without the loaded or detached checks that the public
   * getters perform.
   */
  public void dnProvideField(int fieldNumber) {
      if (dnStateManager == null)
          throw new IllegalStateException("state manager is null");
      switch (fieldNumber) {
          case 0:
              dnStateManager.providedStringField(this, fieldNumber, dnGetappid());
              break;
          case 1:
              dnStateManager.providedStringField(this, fieldNumber, dnGetconfigkey());
              break;
          case 2:
              dnStateManager.providedStringField(this, fieldNumber, dnGetconfigvalue());
              break;
          default:
              throw new IllegalArgumentException(new StringBuffer("out of field index :").append(fieldNumber).toString());
      }
  }

  /**
   * Copies the raw value of one field from obj. This method itself does no manager or type checks;
   * dnCopyFields performs them first.
   */
  protected final void dnCopyField(oc_appconfig obj, int index) {
      switch (index) {
          case 0:
              dnSetappid(obj.dnGetappid());
              break;
          case 1:
              dnSetconfigkey(obj.dnGetconfigkey());
              break;
          case 2:
              dnSetconfigvalue(obj.dnGetconfigvalue());
              break;
          default:
              throw new IllegalArgumentException(new StringBuffer("out of field index :").append(index).toString());
      }
  }

  /**
   * Both objects must share the same state manager and be oc_appconfig instances. A null manager
   * or null array throws IllegalStateException, and the fields are copied from the last listed to
   * the first.
   */
  public void dnCopyFields(Object obj, int[] fieldNumbers) {
      if (dnStateManager == null)
          throw new IllegalStateException("state manager is null");
      if (fieldNumbers == null)
          throw new IllegalStateException("fieldNumbers is null");
      if (!(obj instanceof oc_appconfig))
          throw new IllegalArgumentException("object is not an object of type biz.evvimex.middleware.core.model.owncloud.oc_appconfig");
      oc_appconfig other = (oc_appconfig) obj;
      if (dnStateManager != other.dnStateManager)
          throw new IllegalArgumentException("state managers do not match");
      // field by field copy
      for (int i = fieldNumbers.length - 1; i >= 0; i--)
          dnCopyField(other, fieldNumbers[i]);
  }

   /**
    * Turns a checked ClassNotFoundException into NoClassDefFoundError, so the static initializers
    * can call it without a try block.
    */
   public static Class ___dn$loadClass(String className)
   {
       try {
         return Class.forName(className);
       } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
       }
   }

   /**
    * The position of each name here is its field number, matching the switch cases and the BitSet
    * bits.
    */
   private static final String[] __dnFieldNamesInit()
      {
         return new String[]{
               "appid",
               "configkey",
               "configvalue"
         };
      }

      private static final Class[] __dnFieldTypesInit()
      {
         return new Class[]{
               ___dn$loadClass( "java.lang.String"),
               ___dn$loadClass( "java.lang.String"),
               ___dn$loadClass( "java.lang.String")
         };
      }

      private static final byte[] __dnFieldFlagsInit()
      {
         return new byte[]{
               21,
               21,
               21
         };
      }

      /**
       * No persistable superclass fields come first (see __dnPersistableSuperclassInit), so field
       * numbers start at 0 and dnMakeDirty adds no offset.
       */
      protected static int __dnGetInheritedFieldCount() {
         return 0;
      }

      protected static int dnGetManagedFieldCount() {
         // This count must equal the length of the name, type and flag arrays.
         return 3;
      }
    private static Class __dnPersistableSuperclassInit()
    {
        return null;
    }

   private Object dnSuperClone()
          throws CloneNotSupportedException
    {
        // The copy keeps the field values but gets flags 0 and no state manager. Its getters and
        // setters therefore never reach the original's manager.
        oc_appconfig o = (oc_appconfig) super.clone();
        o.dnFlags = 0;
        o.dnStateManager = null;
        return o;
    }
}
