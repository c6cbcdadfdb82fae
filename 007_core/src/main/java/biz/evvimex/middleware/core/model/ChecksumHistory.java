/*
 * Persistent record pairing a user id with a checksum and a timestamp, stored in the
 * ChecksumHistory table under the int Id inherited from AutoIntIdObject. The three values live in
 * plain @NotPersistent fields, while persistence goes through the @Persistent getters. Each public
 * getter and setter routes through the inherited state manager when one is installed, and checks
 * or marks the detached-state BitSets when the object is detached. Otherwise it touches the field
 * directly. Its own fields are numbered after the single inherited field, in the order of
 * __dnFieldNamesInit: checksum 1, updateLinkChangeTime 2, userId 3.
 */
package biz.evvimex.middleware.core.model;

import java.util.BitSet;
import java.util.Date;

import javax.jdo.JDODetachedFieldAccessException;
import javax.jdo.annotations.Column;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

import org.apache.commons.lang3.StringUtils;
import org.datanucleus.enhancement.Detachable;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;

@PersistenceCapable(table = "ChecksumHistory", detachable = "true")
public class ChecksumHistory extends AutoIntIdObject implements Detachable, Persistable
{
   /**
    * Not mapped itself; the userId property exposed by the getter below is the persistent member.
    */
   @NotPersistent
   private String m_userId;

   @NotPersistent
   private String m_checksum;

   /**
    * Backing value for the timestamp column; it stays null unless set.
    */
   @NotPersistent
   private Date m_updateLinkChangeTime;
/* Persistable */private static final byte[] dnFieldFlags;
/* Persistable */private static final Class dnPersistableSuperclass;
/* Persistable */private static final Class[] dnFieldTypes;
/* Persistable */private static final String[] dnFieldNames = __dnFieldNamesInit();
/* Persistable */private static final int dnInheritedFieldCount;

   /*
    * Persistable
    */static
   {
      // dnFieldNames is filled by its initialiser before this block runs; unlike the abstract
      // base, this class registers a prototype built with the no-argument constructor.
      dnFieldTypes = __dnFieldTypesInit();
      dnFieldFlags = __dnFieldFlagsInit();
      // Evaluates to 1, the base class's managed count, so every field index in this class is
      // offset by one.
      dnInheritedFieldCount = __dnGetInheritedFieldCount();
      dnPersistableSuperclass = __dnPersistableSuperclassInit();
      EnhancementHelper.registerClass(___dn$loadClass("biz.evvimex.middleware.core.model.ChecksumHistory"), dnFieldNames, dnFieldTypes, dnFieldFlags, dnPersistableSuperclass, new ChecksumHistory());
   }

   public ChecksumHistory()
   {
      super();
   }

   /**
    * No state manager exists yet, so the setters assign the fields directly; updateLinkChangeTime
    * stays null.
    */
   public ChecksumHistory(String userId, String checksum)
   {
      super();

      setUserId(userId);
      setChecksum(checksum);
   }

   @Persistent
   public String getUserId()
   {
      // load lazily through the state manager if the field isn't loaded yet
      if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 2 + dnInheritedFieldCount))
      {
         // Field number 2+1=3; the manager receives the current value and returns the loaded one.
         return this.dnStateManager.getStringField(this, 2 + dnInheritedFieldCount, this.dnGetuserId());
      }
      // A detached copy may read userId only if bit 3 is set in slot 2 of the detached state.
      if (this.dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(2 + dnInheritedFieldCount))
      {
         throw new JDODetachedFieldAccessException("You have just attempted to access property \"userId\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
      }
      return this.dnGetuserId();
   }

   public String dnGetuserId()
   {
/* Persistable */return this.m_userId;
   }

   /**
    * A managed object hands the old and new value to the manager; otherwise the field is assigned
    * and, if the object is detached, bit 3 in slot 3 marks it dirty.
    */
   public void setUserId(String val)
   {
/* Persistable */if (this.dnFlags != 0 && this.dnStateManager != null)
      {
/* Persistable */this.dnStateManager.setStringField(this, 2 + dnInheritedFieldCount, this.dnGetuserId(), val);
      }
      else
      {
/* Persistable */this.dnSetuserId(val);
/* Persistable */if (this.dnIsDetached())
         {
/* Persistable */BitSet detachedDirtyFields = (BitSet) this.dnDetachedState[3];
/* Persistable */detachedDirtyFields.set(2 + dnInheritedFieldCount);
         }
      }
   }

   public void dnSetuserId(String userId)
   {
      this.m_userId = userId;
   }

   @Persistent
   public String getChecksum()
   {
      // Checksum is field number 0+1=1 after the offset.
      if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 0 + dnInheritedFieldCount))
      {
         return this.dnStateManager.getStringField(this, 0 + dnInheritedFieldCount, this.dnGetchecksum());
      }
      if (this.dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(0 + dnInheritedFieldCount))
      {
         throw new JDODetachedFieldAccessException("You have just attempted to access property \"checksum\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
      }
      return this.dnGetchecksum();
   }

   /**
    * StringUtils.defaultString turns null into "", so the direct path of getChecksum,
    * dnProvideField and dnCopyField all see an empty string when no checksum was set.
    */
   public String dnGetchecksum()
   {
      /* Persistable */return StringUtils.defaultString(this.m_checksum);
   }

   /**
    * The old value given to the manager comes from dnGetchecksum, so an unset checksum is reported
    * as "" rather than null.
    */
   public void setChecksum(String val)
   {
      /* Persistable */if (this.dnFlags != 0 && this.dnStateManager != null)
      {
         /* Persistable */this.dnStateManager.setStringField(this, 0 + dnInheritedFieldCount, this.dnGetchecksum(), val);
      }
      else
      {
         /* Persistable */this.dnSetchecksum(val);
         /* Persistable */if (this.dnIsDetached())
         {
            /* Persistable */BitSet detachedDirtyFields = (BitSet) this.dnDetachedState[3];
            /* Persistable */detachedDirtyFields.set(0 + dnInheritedFieldCount);
         }
      }
   }

   public void dnSetchecksum(String checksum)
   {
      this.m_checksum = checksum;
   }

   @Persistent
   @Column(sqlType = "timestamp")
   public Date getUpdateLinkChangeTime()
   {
      // Field number 2; the manager returns an Object, which is cast back to Date.
      if (this.dnFlags > 0 && this.dnStateManager != null && !this.dnStateManager.isLoaded(this, 1 + dnInheritedFieldCount))
      {
         return (Date) this.dnStateManager.getObjectField(this, 1 + dnInheritedFieldCount, this.dnGetupdateLinkChangeTime());
      }
      if (this.dnIsDetached() && !((BitSet) this.dnDetachedState[2]).get(1 + dnInheritedFieldCount))
      {
         throw new JDODetachedFieldAccessException("You have just attempted to access property \"updateLinkChangeTime\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
      }
      return this.dnGetupdateLinkChangeTime();
   }

   public Date dnGetupdateLinkChangeTime()
   {
/* Persistable */return this.m_updateLinkChangeTime;
   }

   /**
    * Same routing as the other setters; a detached object marks bit 2 as dirty.
    */
   public void setUpdateLinkChangeTime(Date val)
   {
/* Persistable */if (this.dnFlags != 0 && this.dnStateManager != null)
      {
/* Persistable */this.dnStateManager.setObjectField(this, 1 + dnInheritedFieldCount, this.dnGetupdateLinkChangeTime(), val);
      }
      else
      {
/* Persistable */this.dnSetupdateLinkChangeTime(val);
/* Persistable */if (this.dnIsDetached())
         {
/* Persistable */BitSet detachedDirtyFields = (BitSet) this.dnDetachedState[3];
/* Persistable */detachedDirtyFields.set(1 + dnInheritedFieldCount);
         }
      }
   }

   public void dnSetupdateLinkChangeTime(Date lastStateChange)
   {
      this.m_updateLinkChangeTime = lastStateChange;
   }

   /**
    * Id is read through dnGetId, bypassing the manager, while userId goes through getUserId, which
    * may load it or throw for a detached copy that lacks it.
    */
   public String toString()
   {
/* Persistable */return /* Persistable */dnGetId(this) + "=" + dnGetId(this) + " (" + this.getUserId() + ")";
   }

   /* Persistable */public void dnMakeDirty(String fieldName)
   {
      // The name is first matched against this class's three own fields; a match is marked or
      // rejected here and returns, while any other name, such as 'Id', falls through to the base
      // version.
      if (this.dnStateManager != null)
      {
/* Persistable */this.dnStateManager.makeDirty(this, fieldName);
      }
      if (this.dnIsDetached() && (fieldName != null))
      {
         String fldName = null;
         if (fieldName.indexOf('.') >= 0)
         {
            // e.g. 'ChecksumHistory.userId' becomes 'userId', found at i=2 and marked as bit
            // 2+1=3.
            fldName = fieldName.substring(fieldName.lastIndexOf('.') + 1);
         }
         else
         {
            fldName = fieldName;
         }
         for (int i = 0; i < dnFieldNames.length; i++)
         {
            if (dnFieldNames[i].equals(fldName))
            {
               BitSet detachedDirtyFields = (BitSet) dnDetachedState[3];
               if (((BitSet) dnDetachedState[2]).get(i + dnInheritedFieldCount))
               {
                  detachedDirtyFields.set(i + dnInheritedFieldCount);
               }
               else
               {
                  throw new JDODetachedFieldAccessException("You have just attempted to access a field/property that hasn't"
                        + " been detached. Please detach it first before performing this operation");
               }
               return;
            }
         }
      }
      /* Persistable */super.dnMakeDirty(fieldName);
   }

   /* Detachable and Persistable */public boolean dnIsDetached()
   {
      // Same test as the base class: no manager and a non-null detached-state array.
      if ((this.dnStateManager == null) && (dnDetachedState != null))
      {
         return true;
      }
      return false;
   }

   /* Persistable Xtened */public Persistable dnNewInstance(StateManager sm)
   {
      /* Persistable Xtened */ChecksumHistory result = new ChecksumHistory();
      /* Persistable Xtened */result.dnFlags = 1;
      /* Persistable Xtened */result.dnStateManager = sm;
      /* Persistable Xtened */return result;
   }

   /* Persistable Xtented */public Persistable dnNewInstance(StateManager sm, Object obj)
   {
      /* Persistable Xtented */ChecksumHistory result = new ChecksumHistory();
      /* Persistable Xtented */result.dnFlags = 1;
      /* Persistable Xtented */result.dnStateManager = sm;
      /* Persistable Xtented */result.dnCopyKeyFieldsFromObjectId(obj);
      /* Persistable Xtented */return result;
   }

   /* Persistable Xtented */public void dnReplaceField(int index)
   {
      if (this.dnStateManager == null)
      {
         /* Persistable Xtented */throw new IllegalStateException("state manager is null");
      }
      /* Persistable Xtented */switch (index - dnInheritedFieldCount)
      {
         // Index minus the inherited count: 1 maps to checksum, 2 to updateLinkChangeTime and 3 to
         // userId; 0 gives -1 and is passed to the base class as Id.
         case 0:
            // Values from the manager go through the raw dn setters, so no dirty marking and no
            // manager callback happens.
            this.dnSetchecksum(this.dnStateManager.replacingStringField(this, index));
         break;
         case 1:
            this.dnSetupdateLinkChangeTime((Date) this.dnStateManager.replacingObjectField(this, index));
         break;
         case 2:
            this.dnSetuserId(this.dnStateManager.replacingStringField(this, index));
         break;
         default:
            /* Persistable Xtented */super.dnReplaceField(index);
         break;
      }
   }

   /* Persistable Xtented */public void dnProvideField(int index)
   {
      if (this.dnStateManager == null)
      {
         /* Persistable Xtented */throw new IllegalStateException("state manager is null");
      }
      /* Persistable Xtented */switch (index - dnInheritedFieldCount)
      {
         case 0:
            // Provided through dnGetchecksum, so an unset checksum is sent as an empty string.
            this.dnStateManager.providedStringField(this, index, this.dnGetchecksum());
         break;
         case 1:
            this.dnStateManager.providedObjectField(this, index, this.dnGetupdateLinkChangeTime());
         break;
         case 2:
            this.dnStateManager.providedStringField(this, index, this.dnGetuserId());
         break;
         default:
            /* Persistable Xtented */super.dnProvideField(index);
         break;
      }
   }

   /* Persistable Xtented */protected final void dnCopyField(ChecksumHistory obj, int index)
   {
      /* Persistable Xtented */switch (index - dnInheritedFieldCount)
      {
         case 0:
            // Copies between two instances through the raw accessors; other indices go to the base
            // class, which copies Id.
            this.dnSetchecksum(obj.dnGetchecksum());
         break;
         case 1:
            this.dnSetupdateLinkChangeTime(obj.dnGetupdateLinkChangeTime());
         break;
         case 2:
            this.dnSetuserId(obj.dnGetuserId());
         break;
         default:
            /* Persistable Xtented */super.dnCopyField(obj, index);
         break;
      }
   }

   /* Persistable Xtented */public void dnCopyFields(Object obj, int[] indices)
   {
      if (this.dnStateManager == null)
      {
         /* Persistable Xtented */throw new IllegalStateException("state manager is null");
      }
      /* Persistable Xtented */if (indices == null)
      {
         /* Persistable Xtented */throw new IllegalStateException("fieldNumbers is null");
      }
      /* Persistable Xtented */if (!(obj instanceof ChecksumHistory))
      {
         // Any object that is not a ChecksumHistory is rejected, including other AutoIntIdObject
         // subclasses.
         throw new IllegalArgumentException("object is not an object of type biz.evvimex.middleware.core.model.ChecksumHistory");
      }
      /* Persistable Xtented */ChecksumHistory other = (ChecksumHistory) obj;
      /* Persistable Xtented */if (this.dnStateManager != other.dnStateManager)
      {
         /* Persistable Xtented */throw new IllegalArgumentException("state managers do not match");
      }
      // Same reverse order and same-manager rule as the base dnCopyFields, but overload resolution
      // picks this class's dnCopyField.
      int i = indices.length - 1;
      /* Persistable Xtented */if (i >= 0)
      {
         do
         {
            this.dnCopyField(other, indices[i]);
         } while (--i >= 0);
      }
   }

   /* Persistable Xtented */private static final String[] __dnFieldNamesInit()
   {
      /* Persistable Xtented */return new String[] { "checksum", "updateLinkChangeTime", "userId" };
   }

   /* Persistable Xtented */private static final Class[] __dnFieldTypesInit()
   {
      /* Persistable Xtented */return new Class[] { ___dn$loadClass("java.lang.String"), 
      /* Persistable Xtented */___dn$loadClass("java.util.Date"), ___dn$loadClass("java.lang.String") };
   }

   /* Persistable Xtented */private static final byte[] __dnFieldFlagsInit()
   {
      /* Persistable Xtented */return new byte[] { 21, 21, 21 };
   }

   /* Persistable Xtented */protected static int __dnGetInheritedFieldCount()
   {
      /* Persistable Xtented */return AutoIntIdObject.dnGetManagedFieldCount();
   }

   /* Persistable */protected static int dnGetManagedFieldCount()
   {
      // Three own fields plus one inherited field gives 4; a further subclass would number its
      // fields from 4.
      return 3 + AutoIntIdObject.dnGetManagedFieldCount();
   }

   /* Persistable Xtented */private static Class __dnPersistableSuperclassInit()
   {
      /* Persistable Xtented */return ___dn$loadClass("biz.evvimex.middleware.core.model.AutoIntIdObject");
   }

   public static Class ___dn$loadClass(String className)
   {
      try
      {
         // Same lookup as the base loader, used by this class's static initialiser to resolve its
         // field types.
         return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
         /* Persistable Xtented */throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /* Persistable Xtented */private Object dnSuperClone() throws java.lang.CloneNotSupportedException
   {
      /* Persistable Xtented */ChecksumHistory copy = (ChecksumHistory) super.clone();
      /* Persistable Xtented */copy.dnFlags = 0;
      /* Persistable Xtented */copy.dnStateManager = null;
      /* Persistable Xtented */return copy;
   }
}
