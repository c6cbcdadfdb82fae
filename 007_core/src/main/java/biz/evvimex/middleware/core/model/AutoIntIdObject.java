/*
 * Base for persistent objects keyed by a single int column whose value the datastore generates. It
 * gives subclasses a lookup of their object type, and a string property bag reached through the
 * DirectoryData stored on the object's PersistenceManager. It also implements the JDO Persistable
 * and Detachable contract for the Id field. Fields are addressed by absolute number: this class
 * owns number 0 (Id) and reports one managed field, so subclasses number theirs from 1. Once
 * dnReplaceStateManager installs a StateManager, that manager mediates reads and writes. With no
 * manager but with dnDetachedState set, the object counts as detached and records its own loaded
 * and dirty fields in that array.
 */
package biz.evvimex.middleware.core.model;

import biz.evvimex.middleware.core.datarepository.DirectoryData;

import java.util.BitSet;

import javax.jdo.JDODetachedFieldAccessException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.Inheritance;
import javax.jdo.annotations.InheritanceStrategy;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

import org.datanucleus.enhancement.Detachable;
import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.datanucleus.identity.IntId;

@PersistenceCapable(detachable = "true")
@Inheritance(strategy = InheritanceStrategy.COMPLETE_TABLE)
public abstract class AutoIntIdObject extends BaseObject implements Detachable, Persistable
{
   /**
    * Holds Integer.MIN_VALUE until dnSetId, dnCopyKeyFieldsFromObjectId or the state manager
    * replaces it; the IDENTITY strategy leaves the real value to the datastore on insert.
    */
   @PrimaryKey
   @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
   public int Id = Integer.MIN_VALUE;

   public ObjectTypes getObjectType()
   {
      // Keys the lookup on the runtime subclass, so each subclass maps on its own; AutoIntIdObject
      // is abstract and so can never be the key.
      return ObjectTypes.implTypeToEnumMap.get(this.getClass());
   }

   // convenience accessors for property bag

   public String getProperty(String propertyName)
   {
      // Both property-bag accessors pass this object as the owner, so they only work while it is
      // bound; otherwise getDataContext throws a RuntimeException.
      return this.getDataContext().PropertyValues().getString(this, propertyName);
   }

   public void setProperty(String propertyName, String propertyValue)
   {
      this.getDataContext().PropertyValues().setString(this, propertyName, propertyValue);
   }

   /**
    * Key under which the DirectoryData context is stored as a user object on the
    * PersistenceManager.
    */
   private static final String dataContextName = DirectoryData.class.getName();

   private DirectoryData getDataContext()
   {
      // JDOHelper gives null for transient or detached objects, so the property bag is unreachable
      // for them.
      PersistenceManager pm = JDOHelper.getPersistenceManager(this);
      if (pm == null)
      {
         throw new RuntimeException("Object is currently not bound to a persistence manager");
      }

      Object ctx = pm.getUserObject(AutoIntIdObject.dataContextName);
      // A missing entry and an object of another type both end here; the message shows what was
      // found, e.g. 'null' for a missing entry.
      if ((ctx == null) || (!(ctx instanceof DirectoryData)))
      {
         throw new RuntimeException("Object is currently not bound to a data context: '" + ctx + "'");
      }

      return (DirectoryData) ctx;
   }
/* Persistable */protected transient StateManager dnStateManager;
/* Persistable */protected transient byte dnFlags;
   /*
    * Persistable
    */protected Object[] dnDetachedState;
/* Persistable */private static final byte[] dnFieldFlags;
/* Persistable */private static final Class dnPersistableSuperclass;
/* Persistable */private static final Class[] dnFieldTypes;
/* Persistable */private static final String[] dnFieldNames = __dnFieldNamesInit();
/* Persistable */private static final int dnInheritedFieldCount;

   /*
    * Persistable
    */static
   {
      // Static initialisers run in textual order, so dnFieldNames is already filled when
      // registerClass reads it; the class registers one int field named Id, no persistable
      // superclass and no prototype instance, since it is abstract.
      dnFieldTypes = __dnFieldTypesInit();
      dnFieldFlags = __dnFieldFlagsInit();
      dnInheritedFieldCount = __dnGetInheritedFieldCount();
      dnPersistableSuperclass = __dnPersistableSuperclassInit();
      EnhancementHelper.registerClass(___dn$loadClass("biz.evvimex.middleware.core.model.AutoIntIdObject"), dnFieldNames, dnFieldTypes, dnFieldFlags, dnPersistableSuperclass, null);
   }

            /* Persistable */
            public void dnCopyKeyFieldsFromObjectId(Persistable.ObjectIdFieldConsumer fc, Object oid)
   {
      if (fc == null)
      {
         throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
      }
      // The id must be an IntId; its key is handed to the consumer as field number 0, the Id
      // field.
      if (!(oid instanceof IntId))
      {
         throw new ClassCastException("oid is not instanceof org.datanucleus.identity.IntId");
      }
      IntId o = (IntId) oid;
      fc.storeIntField(0, o.getKey());
   }

            /* Persistable */
            protected void dnCopyKeyFieldsFromObjectId(Object oid)
   {
      // A null oid also fails the instanceof test and throws ClassCastException rather than being
      // ignored.
      if (!(oid instanceof IntId))
      {
         throw new ClassCastException("key class is not org.datanucleus.identity.IntId or null");
      }
      IntId o = (IntId) oid;
      this.Id = o.getKey();
   }

   @Override
   /* Persistable */public void dnCopyKeyFieldsToObjectId(Object oid)
   {
      // With single-field identity the id object is built from Id by dnNewObjectIdInstance;
      // copying key fields into an existing id object is rejected in both overloads.
      throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
   }

   @Override
   /* Persistable */public void dnCopyKeyFieldsToObjectId(Persistable.ObjectIdFieldSupplier fs, Object oid)
   {
      throw new JDOFatalInternalException("It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
   }

   @Override
   /* Persistable */public final Object dnGetObjectId()
   {
      // Managed objects ask the state manager, detached ones return the id kept in slot 0 of
      // dnDetachedState, and objects that are neither return null.
      if (this.dnStateManager != null)
      {
         return this.dnStateManager.getObjectId(this);
      }
      if (!this.dnIsDetached())
      {
         return null;
      }
      return dnDetachedState[0];
   }

   @Override
   /* Persistable */public final Object dnGetVersion()
   {
      if (this.dnStateManager != null)
      {
         return this.dnStateManager.getVersion(this);
      }
      if (!this.dnIsDetached())
      {
         return null;
      }
      // Slot 1 of the detached state holds the version.
      return dnDetachedState[1];
   }

   /* Persistable */protected final void dnPreSerialize()
   {
      if (this.dnStateManager != null)
      {
         this.dnStateManager.preSerialize(this);
      }
   }

   @Override
   /* Persistable */public final ExecutionContextReference dnGetExecutionContext()
   {
      return (this.dnStateManager != null) ? this.dnStateManager.getExecutionContext(this) : null;
   }

   @Override
   /* Persistable */public final Object dnGetTransactionalObjectId()
   {
      return (this.dnStateManager != null) ? this.dnStateManager.getTransactionalObjectId(this) : null;
   }

   @Override
   /* Persistable */public final boolean dnIsDeleted()
   {
      return (this.dnStateManager != null) ? this.dnStateManager.isDeleted(this) : false;
   }

   @Override
   /* Persistable */public final boolean dnIsDirty()
   {
      if (this.dnStateManager != null)
      {
         return this.dnStateManager.isDirty(this);
      }
      if (!this.dnIsDetached())
      {
         return false;
      }
      // Slot 3 is the BitSet of fields changed while detached; any set bit makes length()
      // positive, e.g. a bit at 0 gives length 1 and the object reports dirty.
      if (((BitSet) dnDetachedState[3]).length() <= 0)
      {
         return false;
      }
      return true;
   }

   @Override
   /* Persistable */public final boolean dnIsNew()
   {
      return (this.dnStateManager != null) ? this.dnStateManager.isNew(this) : false;
   }

   @Override
   /* Persistable */public final boolean dnIsPersistent()
   {
      return (this.dnStateManager != null) ? this.dnStateManager.isPersistent(this) : false;
   }

   @Override
   /* Persistable */public final boolean dnIsTransactional()
   {
      return (this.dnStateManager != null) ? this.dnStateManager.isTransactional(this) : false;
   }

   /* Persistable */public void dnMakeDirty(String fieldName)
   {
      if (this.dnStateManager != null)
      {
         this.dnStateManager.makeDirty(this, fieldName);
      }
      // dnIsDetached is false whenever a manager is set, so only detached objects reach this loop.
      if (this.dnIsDetached() && (fieldName != null))
      {
         String fldName = null;
         // A qualified name such as 'pkg.Class.Id' is cut to its last segment, 'Id', before it is
         // matched against this class's own field names.
         if (fieldName.indexOf('.') >= 0)
         {
            fldName = fieldName.substring(fieldName.lastIndexOf('.') + 1);
         }
         else
         {
            fldName = fieldName;
         }
         // A name that matches none of this class's fields leaves the detached state unchanged.
         for (int i = 0; i < dnFieldNames.length; i++)
         {
            if (dnFieldNames[i].equals(fldName))
            {
               BitSet detachedDirtyFields = (BitSet) dnDetachedState[3];
               // Slot 2 marks which fields were detached; trying to dirty a field that was not
               // loaded throws instead of being ignored.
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
   }

   /* Persistable */public Object dnNewObjectIdInstance()
   {
      // Built from the current Id, so before Id is set the identity carries Integer.MIN_VALUE.
      return new IntId(this.getClass(), this.Id);
   }

   /* Persistable */public Object dnNewObjectIdInstance(Object key)
   {
      if (key == null)
      {
         throw new IllegalArgumentException("key is null");
      }
      else if (!(key instanceof java.lang.String))
      {
         // Any non-String key is cast to Integer; a Long key, for instance, throws
         // ClassCastException.
         return new IntId(this.getClass(), (Integer) key);
      }
      else
      {
         return new IntId(this.getClass(), (String) key);
      }
   }

   @Override
   /* Persistable */public final void dnProvideFields(int[] indices)
   {
      if (indices == null)
      {
         throw new IllegalArgumentException("argment is null");
      }
      // Fields are provided from the last index back to the first; an empty array does nothing.
      int i = indices.length - 1;
      if (i >= 0)
      {
         do
         {
            this.dnProvideField(indices[i]);
         } while (--i >= 0);
      }
   }

   @Override
   /* Persistable */public final void dnReplaceFields(int[] indices)
   {
      if (indices == null)
      {
         throw new IllegalArgumentException("argument is null");
      }
      // Unlike dnProvideFields, replacement runs from the first index to the last.
      int i = 0;
      int j = indices.length;
      if (j > 0)
      {
         do
         {
            this.dnReplaceField(indices[i]);
         } while (++i < j);
      }
   }

   @Override
   /* Persistable */public final void dnReplaceFlags()
   {
      if (this.dnStateManager != null)
      {
         // Flags are refreshed only while the object is managed; otherwise dnFlags keeps its
         // current value.
         this.dnFlags = this.dnStateManager.replacingFlags(this);
      }
   }

   /* Persistable */public final synchronized void dnReplaceStateManager(StateManager sm)
   {
      // An existing manager decides whether the handover is allowed and returns the manager to
      // keep. A first manager is checked through EnhancementHelper and sets dnFlags to 1, which
      // the subclass accessors test before routing calls through it.
      if (this.dnStateManager != null)
      {
         this.dnStateManager = this.dnStateManager.replacingStateManager(this, sm);
      }
      else
      {
         EnhancementHelper.checkAuthorizedStateManager(sm);
         this.dnStateManager = sm;
         this.dnFlags = 1;
      }
   }

   @Override
   /* Persistable */public final synchronized void dnReplaceDetachedState()
   {
      if (this.dnStateManager == null)
      {
         // Only a manager can set the detached state: it receives the current array and returns
         // its replacement.
         throw new IllegalStateException("state manager is null");
      }
      dnDetachedState = this.dnStateManager.replacingDetachedState(this, dnDetachedState);
   }

   /* Detachable and Persistable */public boolean dnIsDetached()
   {
      // An object that was never attached has both values null and so is not detached.
      if ((this.dnStateManager == null) && (dnDetachedState != null))
      {
         return true;
      }
      return false;
   }

   @Override
   /* Persistable */public Persistable dnNewInstance(StateManager sm)
   {
      // The class is abstract; ChecksumHistory overrides both dnNewInstance methods to create
      // itself.
      throw new JDOFatalInternalException("Cannot instantiate abstract class.");
   }

   @Override
   /* Persistable */public Persistable dnNewInstance(StateManager sm, Object obj)
   {
      throw new JDOFatalInternalException("Cannot instantiate abstract class.");
   }

   /* Persistable */public void dnReplaceField(int index)
   {
      if (this.dnStateManager == null)
      {
         throw new IllegalStateException("state manager is null");
      }
      // This class owns only absolute field number 0; subclasses subtract their inherited count
      // and forward numbers below their own range here.
      switch (index)
      {
         case 0:
            this.Id = this.dnStateManager.replacingIntField(this, index);
         break;
         default:
            throw new IllegalArgumentException("out of field index :" + index);
      }
   }

   @Override
   /* Persistable */public void dnProvideField(int index)
   {
      if (this.dnStateManager == null)
      {
         throw new IllegalStateException("state manager is null");
      }
      switch (index)
      {
         case 0:
            // Hands the current Id to the manager under field number 0.
            this.dnStateManager.providedIntField(this, index, this.Id);
         break;
         default:
            throw new IllegalArgumentException("out of field index :" + index);
      }
   }

   /* Persistable */protected final void dnCopyField(AutoIntIdObject obj, int index)
   {
      switch (index)
      {
         case 0:
            // Copies Id from another instance without notifying any state manager.
            this.Id = obj.Id;
         break;
         default:
            throw new IllegalArgumentException("out of field index :" + index);
      }
   }

   @Override
   /* Persistable */public void dnCopyFields(Object obj, int[] indices)
   {
      if (this.dnStateManager == null)
      {
         throw new IllegalStateException("state manager is null");
      }
      if (indices == null)
      {
         throw new IllegalStateException("fieldNumbers is null");
      }
      if (!(obj instanceof AutoIntIdObject))
      {
         throw new IllegalArgumentException("object is not an object of type biz.evvimex.middleware.core.model.AutoIntIdObject");
      }
      AutoIntIdObject other = (AutoIntIdObject) obj;
      // Both objects must share one state manager; copying runs from the last index to the first.
      if (this.dnStateManager != other.dnStateManager)
      {
         throw new IllegalArgumentException("state managers do not match");
      }
      int i = indices.length - 1;
      if (i >= 0)
      {
         do
         {
            this.dnCopyField(other, indices[i]);
         } while (--i >= 0);
      }
   }

   /* Persistable */private static final String[] __dnFieldNamesInit()
   {
      return new String[] { "Id" };
   }

   /* Persistable */private static final Class[] __dnFieldTypesInit()
   {
      return new Class[] { Integer.TYPE };
   }

   /* Persistable */private static final byte[] __dnFieldFlagsInit()
   {
      return new byte[] { 24 };
   }

   /* Persistable */protected static int __dnGetInheritedFieldCount()
   {
      // There is no persistable superclass, so numbering starts at 0; the 1 from
      // dnGetManagedFieldCount is the offset that subclasses start from.
      return 0;
   }

   /* Persistable */protected static int dnGetManagedFieldCount()
   {
      return 1;
   }

   /* Persistable */private static Class __dnPersistableSuperclassInit()
   {
      return null;
   }

   public static Class ___dn$loadClass(String className)
   {
      try
      {
         // A ClassNotFoundException becomes NoClassDefFoundError, so the static initialisers that
         // call this need not handle a checked exception.
         return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /* Persistable */private Object dnSuperClone() throws java.lang.CloneNotSupportedException
   {
      /* Persistable */AutoIntIdObject copy = (AutoIntIdObject) super.clone();
      /* Persistable */copy.dnFlags = 0;
      /* Persistable */copy.dnStateManager = null;
      /* Persistable */return copy;
   }

   public static int dnGetId(AutoIntIdObject objPC)
   {
      // Reads Id directly, bypassing the state manager and any detached-field check.
      return objPC.Id;
   }

   public static void dnSetId(AutoIntIdObject objPC, int val)
   {
      // With no manager the field is written directly; with one, the manager receives both the old
      // and the new value.
      if (objPC.dnStateManager == null)
      {
         objPC.Id = val;
      }
      else
      {
         objPC.dnStateManager.setIntField(objPC, 0, objPC.Id, val);
      }
      // A detached object also records field 0 as dirty in slot 3.
      if (objPC.dnIsDetached())
      {
         BitSet detachedDirtyFields = (BitSet) objPC.dnDetachedState[3];
         detachedDirtyFields.set(0);
      }
   }
}
