/*
 * Models a persistable entry that maps a typed string key to a string value, identified by the
 * composite class Key, whose text form is "type:key". The three stored fields are numbered 0 =
 * key, 1 = type, 2 = value, and every switch and BitSet index below uses that numbering. With no
 * StateManager attached, the accessors read and write the fields directly. Once DataNucleus
 * attaches one, writes and unloaded reads of value go through it. When detached, dnDetachedState
 * holds the object id, the version, the loaded-field BitSet and the modified-field BitSet, in that
 * order.
 */
package biz.evvimex.middleware.core.model;

import biz.evvimex.common.VNC;

import java.io.Serializable;
import java.util.BitSet;
import java.util.StringTokenizer;

import javax.jdo.JDODetachedFieldAccessException;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;

import org.datanucleus.enhancement.Detachable;
import org.datanucleus.enhancement.ExecutionContextReference;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;

/**
 * A string key-value entry backed by a string-string store.
 */
@PersistenceCapable(identityType = IdentityType.APPLICATION,
	objectIdClass = KeyValue_SS_Entry.Key.class,
	detachable = "true")
public class KeyValue_SS_Entry
	extends BaseObject
	implements Detachable, Persistable
{

	//|=========================================================================
	//|  Inner classes
	//|--------------------------%<-----------------------------------------
	
	public static class Key
		implements Serializable
	{
		private static final long
			serialVersionUID = 1L;
		
		/**
		 * Type half of the identity; it is compared by reference in equals, so two Keys match only
		 * when they hold the same type instance.
		 */
		public KeyValueEntryType
			type;
		
		/**
		 * String half of the identity; it may be null here, and both hashCode and equals handle
		 * that case.
		 */
		public String
			key;

		//
		
		public KeyValueEntryType getType()
		{
			return type;
		}
		public void setType(KeyValueEntryType type)
		{
			this.type = type;
		}
		
		public String getKey()
		{
			return key;
		}
		public void setKey(String key)
		{
			this.key = key;			
		}
		
		//
		
		public Key()
		{
		}
		
		/**
		 * Parses the "type:key" form produced by toString, so new Key(k.toString()) rebuilds an
		 * equal Key. A string without a second colon-separated token makes
		 * StringTokenizer.nextToken throw NoSuchElementException.
		 */
		public Key(String s)
		{
			StringTokenizer
				tok =
				new StringTokenizer(s, ":");
			
			// The first token is turned back into a type by KeyValueEntryType.fromString.
			this.type =
				KeyValueEntryType.fromString(
					tok.nextToken());
			
			this.key =
				tok.nextToken();
		}
		
		/**
		 * Builds the text form that the String constructor and dnNewObjectIdInstance(Object) parse
		 * back; it throws NullPointerException if type is null.
		 */
		public String toString()
		{
			return
				type.toString() + ":" + this.key;
		}
		
		/**
		 * Uses the usual 31-multiplier combination over key, then type, with 0 for a null part, so
		 * it agrees with equals. For example, with key null and a type hashing to h, the result is
		 * 31 * (31 * 1 + 0) + h = 961 + h.
		 */
		public int hashCode()
		{
			final int prime =
				31;
			
			int result =
				1;
			
			result =
				prime
				* result
				+ ((key == null) ? 0 : key.hashCode());
			
			result =
				prime
					* result
					+ ((type == null) ? 0 : type.hashCode());
			
			return
				result;
		}
		
		/**
		 * Two Keys are equal only when they have the same concrete class, equal (or both null) key
		 * strings, and the identical type reference.
		 */
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			
			final Key
				other =
				(Key)obj;
			
			if (key == null)
			{
				if (other.key != null)
					return false;
			}
			else
			if (!key.equals(other.key))
				return false;
			
			if (type != other.type)
				return false;
			
			return true;
		}
	}
	
	//|=========================================================================
	//|  Constructors
	//|--------------------------%<-----------------------------------------
	
	/**
	 * Creates an entry with the given type, key and value.
	 */
	public KeyValue_SS_Entry(KeyValueEntryType type, String key, String value)
	{
		// This object is newly built, so dnStateManager is still null and each setter writes its
		// field directly through the matching dn setter.
		setType(type);
		setKey(key);
		
		setValue(value);
	}

	//|=========================================================================
	//|  Members
	//|--------------------------%<-----------------------------------------
	
	/** type of string key in same store */
	@NotPersistent
	private KeyValueEntryType
		m_type;

	/** string key into store */
	@NotPersistent
	private String
		m_key;
	
	/** string value associated with key */
	@NotPersistent
	private String
		m_value;

	//|=========================================================================
	//|  JDO Accessors
	//|--------------------------%<-----------------------------------------
	
	/**
	 * Gets the {@link KeyValueEntryType} of this entry.
	 */
	@Persistent
	@PrimaryKey
	public KeyValueEntryType getType()
	{
		return dnGettype();
	}
	public KeyValueEntryType dnGettype()
	{
		return m_type;
	}
	/**
	 * @param val set the {@link KeyValueEntryType} field.
	 */
	public void setType(KeyValueEntryType val)
	{
		// Without a StateManager the field is written directly. With one, the change is reported
		// as field 1, passing the current and new values, so the manager can record it.
		if ( dnStateManager == null )
			dnSettype(val);
		else
			dnStateManager.setObjectField(this, 1,
				dnGettype(), val);
		
		// For a detached object, bit 1 of the modified-field BitSet (slot 3) is set so the change
		// is carried over when the object is reattached.
		if ( dnIsDetached() )
			((BitSet) dnDetachedState[3]).set(1);
	}
	public void dnSettype(KeyValueEntryType val)
	{
		// Every direct write of the type, including copies from another entry or from a Key,
		// passes through this check.
		VNC.AssertNotNull(val, "type");
		
		m_type = val;	
	}
	
	/**
	 * Gets the string key of this entry.
	 */
	@Persistent
	@PrimaryKey
	public String getKey()
	{
		return dnGetkey();
	}
	public String dnGetkey()
	{
		return m_key;
	}
	/**
	 * @param val set the string {@code key} field.
	 */
	public void setKey(String val)
	{
		// The key is field 0; the routing matches setType, except that the manager is told about a
		// String field.
		if ( dnStateManager == null )
			dnSetkey(val);
		else
			dnStateManager.setStringField(this, 0,
				dnGetkey(), val);
		
		if ( dnIsDetached() )
			((BitSet) dnDetachedState[3]).set(0);
	}
	public void dnSetkey(String val)
	{
		// The key is checked for both null and empty, unlike the type, which is checked only for
		// null.
		VNC.AssertNotNullOrEmpty(val, "key");
		
		m_key = val;
	}
	
	/**
	 * Gets the value of this entry.
	 */
	@Persistent
	public String getValue()
	{
		// The value is the only field read lazily. When a manager is attached (dnFlags is above 0)
		// and field 2 is not yet loaded, the manager supplies it instead of the raw m_value.
		if ( dnFlags > 0 && 
			 dnStateManager != null &&
			 dnStateManager.isLoaded(this, 2) == false )
			return dnStateManager.getStringField(this, 2,
				dnGetvalue());
		
		// A detached copy can read the value only if bit 2 is set in the loaded-field BitSet (slot
		// 2). Otherwise the read fails instead of returning a stale or null field.
		if ( dnIsDetached() &&
			!((BitSet) dnDetachedState[2]).get(2) )
		{
		    throw new JDODetachedFieldAccessException("You have just attempted to access property \"value\" yet this property was not detached when you detached the object. Either dont access this property, or detach it when detaching the object.");
		}
		
		return dnGetvalue();
	}
	public String dnGetvalue()
	{
		return m_value;
	}
	/**
	 * Sets the value of this entry.
	 * @param val - the value to set as the value of this entry.
	 */
	public void setValue(String val)
	{
		// A zero dnFlags or a missing manager means the write cannot be intercepted, so it is
		// applied directly and, if detached, recorded as dirty in bit 2. Otherwise the manager
		// receives the old and new values for field 2.
		if ( (dnFlags == 0) || (dnStateManager == null) )
		{
			dnSetvalue(val);
			if ( dnIsDetached() )
				((BitSet) dnDetachedState[3]).set(2);
		}
		else
			dnStateManager.setStringField(this, 2,
				dnGetvalue(), val);
	}
	public void dnSetvalue(String val)
	{
		// Empty values are checked here as well as null ones, so the constructor and any copy of
		// field 2 go through the same check.
		VNC.AssertNotNullOrEmpty(val, "value");
		
		m_value = val;
	}
	
	//|=========================================================================
	//|  Methods
	//|--------------------------%<-----------------------------------------

	/**
	 * Gets a string representation of this object.
	 */
	@Override
	public String toString()
	{
		// This goes through the public getters, so on a detached copy whose value was not detached
		// it throws JDODetachedFieldAccessException instead of printing.
		return
			getType() + "::" + getKey() + " => " + getValue();
	}
	
	//|=========================================================================
	//|  JDO Enhancement code
	//|--------------------------%<-----------------------------------------

	/**
	 * Default constructor used by the persistence layer.
	 */
	protected KeyValue_SS_Entry()
	{
		// Leaves all three fields null. It is used for the prototype registered in the static
		// block and by dnNewInstance, which then fills the fields through the manager or from an
		// object id.
		super();
	}

	/**
	 * A persistence field.
	 */
	protected transient StateManager
		dnStateManager;

	/**
	 * A persistence field.
	 */
	protected transient byte
		dnFlags;

	/**
	 * A persistence field.
	 */
	protected Object[]
		dnDetachedState;

		/**
		 * These static fields must stay above the static block, because Java runs static
		 * initializers in textual order and the block passes their values to EnhancementHelper.
		 */
		private static final byte[]
			dnFieldFlags =
			__dnFieldFlagsInit();

			private static final String[]
				dnFieldNames =
				__dnFieldNamesInit();

			private static final Class[]
				dnFieldTypes =
				__dnFieldTypesInit();

			private static final int
				dnInheritedFieldCount =
				__dnGetInheritedFieldCount();

			private static final Class
				dnPersistableSuperclass =
				__dnPersistableSuperclassInit();

		/**
		 * Registers this class's field names, types, flags and a prototype instance with
		 * EnhancementHelper when the class loads; the prototype is what dnNewInstance is called
		 * on.
		 */
		static
		{
			EnhancementHelper . registerClass(___dn$loadClass("biz.evvimex.middleware.core.model.KeyValue_SS_Entry"), dnFieldNames,
				dnFieldTypes,
				dnFieldFlags,
				dnPersistableSuperclass,
				new KeyValue_SS_Entry());
		}

	/*
	 * protected static int __dnGetInheritedFieldCount()
	 */
	protected static int __dnGetInheritedFieldCount()
	{
		// Zero inherited persistent fields, so the field indices used here start at 0 and need no
		// offset.
		return 0;
	}

	/*
	 * protected static int dnGetManagedFieldCount()
	 */
	protected static int dnGetManagedFieldCount()
	{
		// Must equal the length of the three metadata arrays and the number of cases in the field
		// switches.
		return 3;
	}

	/**
	 * The order here defines the field numbers: key = 0, type = 1, value = 2. The type and flag
	 * arrays below must follow the same order.
	 */
	private static String[] __dnFieldNamesInit()
	{
		return new String[] { "key", "type", "value" } ;

	}

	private static Class[] __dnFieldTypesInit()
	{
		return new Class[] { ___dn$loadClass("java.lang.String"),
			___dn$loadClass("biz.evvimex.middleware.core.model.KeyValueEntryType"),
		    ___dn$loadClass("java.lang.String")
		    } ;

	}

	private static byte[] __dnFieldFlagsInit()
	{
		return new byte[] { 24, 24, 21 } ;
	}

	private static Class __dnPersistableSuperclassInit()
	{
		return null;
	}

	/**
	 * Copies the identity from a Key into a field consumer, using field numbers 0 for the key and
	 * 1 for the type, which match the entry's own numbering.
	 */
	public void dnCopyKeyFieldsFromObjectId(Persistable.ObjectIdFieldConsumer fc, Object oid)
	{
		if (fc == null)
		{
			throw new IllegalArgumentException("ObjectIdFieldConsumer is null");

		}
		if (!(oid instanceof KeyValue_SS_Entry.Key))
		{
			throw new ClassCastException("oid is not instanceof biz.evvimex.middleware.core.model.KeyValue_SS_Entry$Key");

		}
		KeyValue_SS_Entry.Key o = (KeyValue_SS_Entry.Key) oid;

		try
		{
			fc.storeStringField(0, o.getKey());

			fc.storeObjectField(1, o.getType());
		}
		catch (Exception e)
		{}
	}

	/**
	 * Fills this entry's key and type directly from a Key, bypassing any StateManager.
	 * dnNewInstance(StateManager, Object) uses it to set up an instance for a known id.
	 */
	protected void dnCopyKeyFieldsFromObjectId(Object oid)
	{
		if (!(oid instanceof KeyValue_SS_Entry.Key))
		{
			throw new ClassCastException("key class is not biz.evvimex.middleware.core.model.KeyValue_SS_Entry$Key or null");

		}
		KeyValue_SS_Entry.Key o = (KeyValue_SS_Entry.Key) oid;

		try
		{
			dnSetkey(o.getKey());
			dnSettype((biz.evvimex.middleware.core.model.KeyValueEntryType) o.getType());
		}
		catch (Exception e)
		{}
	}

	/**
	 * The reverse of the previous method: it writes this entry's current key and type into an
	 * existing Key object.
	 */
	public void dnCopyKeyFieldsToObjectId(Object oid)
	{
		if (!(oid instanceof KeyValue_SS_Entry.Key))
		{
			throw new ClassCastException("key class is not biz.evvimex.middleware.core.model.KeyValue_SS_Entry$Key or null");

		}
		KeyValue_SS_Entry.Key o = (KeyValue_SS_Entry.Key) oid;

		try
		{
			o.setKey(dnGetkey());
			o.setType((biz.evvimex.middleware.core.model.KeyValueEntryType)dnGettype());
		}
		catch (Exception e)
		{}
	}

	/**
	 * Fills a Key from values fetched out of a field supplier by number, 0 for the key and 1 for
	 * the type.
	 */
	public void dnCopyKeyFieldsToObjectId(Persistable.ObjectIdFieldSupplier fs, Object oid)
	{
		if (fs == null)
		{
			throw new IllegalArgumentException("ObjectIdFieldSupplier is null");

		}
		if (!(oid instanceof KeyValue_SS_Entry.Key))
		{
			throw new ClassCastException("oid is not instanceof biz.evvimex.middleware.core.model.KeyValue_SS_Entry$Key");

		}
		KeyValue_SS_Entry.Key o = (KeyValue_SS_Entry.Key) oid;

		try
		{
			o.setKey(fs.fetchStringField(0));

			o.setType((biz.evvimex.middleware.core.model.KeyValueEntryType) fs.fetchObjectField(1));
		}
		catch (Exception e)
		{}
	}

	/**
	 * Prefers the live manager's id. A detached copy returns slot 0 of dnDetachedState, and a
	 * transient object returns null.
	 */
	public final Object dnGetObjectId()
	{
		if (dnStateManager != null)
			return dnStateManager.getObjectId(this);
		if (!dnIsDetached())
			return null;
		return dnDetachedState[0];
	}

	/**
	 * Resolved in the same way as the object id, except that a detached copy reads slot 1.
	 */
	public final Object dnGetVersion()
	{
		if (dnStateManager != null)
			return dnStateManager.getVersion(this);
		if (!dnIsDetached())
			return null;
		return dnDetachedState[1];
	}

	protected final void dnPreSerialize()
	{
		if (dnStateManager != null)
			dnStateManager.preSerialize(this);
	}

	public final ExecutionContextReference dnGetExecutionContext()
	{
		return (dnStateManager != null ? dnStateManager.getExecutionContext(this) : null);

	}

	public final Object dnGetTransactionalObjectId()
	{
		return (dnStateManager != null ? dnStateManager.getTransactionalObjectId(this) : null);

	}

	public final boolean dnIsDeleted()
	{
		return (dnStateManager != null ? dnStateManager.isDeleted(this) : false);

	}

	/**
	 * A detached copy counts as dirty when any bit is set in the modified-field BitSet (slot 3);
	 * length() is 0 only when no bit is set.
	 */
	public final boolean dnIsDirty()
	{
		if (dnStateManager != null)
			return dnStateManager.isDirty(this);
		if (!dnIsDetached())
			return false;
		if (((BitSet) dnDetachedState[3]).length() <= 0)
			return false;
		return true;
	}

	public final boolean dnIsNew()
	{
		return (dnStateManager != null ? dnStateManager.isNew(this) : false);

	}

	public final boolean dnIsPersistent()
	{
		return (dnStateManager != null ? dnStateManager.isPersistent(this) : false);

	}

	public final boolean dnIsTransactional()
	{
		return (dnStateManager != null ? dnStateManager.isTransactional(this) : false);

	}

	/**
	 * Lets callers mark a field dirty by name. It is forwarded to the manager if one exists, and
	 * also recorded in the detached bit sets when detached.
	 */
	public void dnMakeDirty(String fieldName)
	{
		if (dnStateManager != null)
			dnStateManager.makeDirty(this, fieldName);
		// Note the field on the detached object
		if (dnIsDetached() && fieldName != null)
		{
			String fldName = null;
			// Accepts qualified names by keeping only the part after the last dot, so
			// "some.pkg.KeyValue_SS_Entry.value" becomes "value" and matches index 2.
			if (fieldName.indexOf('.') >= 0)
			{
				fldName = fieldName.substring(fieldName.lastIndexOf('.') + 1);

			}
			else
				fldName = fieldName;
			for (int i = 0; i < dnFieldNames.length; ++i)
			{
				if (dnFieldNames[i].equals(fldName))
				{
					// A field can be marked dirty on a detached copy only if it was detached
					// (loaded bit set); otherwise this throws. A name that matches no field is
					// ignored.
					if (((BitSet) dnDetachedState[2]).get(i + dnInheritedFieldCount))
					{
						((BitSet) dnDetachedState[3]).set(i + dnInheritedFieldCount);
						return;
					}
					else
						throw new JDODetachedFieldAccessException("You have just attempted to access a field/property " + "that hasn't been detached. Please detach it first before performing " + "this operation");

				}
			}
		}
	}

	/**
	 * Creates an empty Key for the manager to fill, for example through dnCopyKeyFieldsToObjectId.
	 */
	public Object dnNewObjectIdInstance()
	{
		return new KeyValue_SS_Entry.Key();
	}

	/**
	 * The argument must be a String in "type:key" form; any other type fails the cast with
	 * ClassCastException.
	 */
	public Object dnNewObjectIdInstance(Object key)
	{
		return new KeyValue_SS_Entry.Key((String) key);
	}

	/**
	 * Hands each requested field's current value to the manager, going from the last index to the
	 * first; an empty array does nothing.
	 */
	public final void dnProvideFields(int[] indices)
	{
		if (indices == null)
		{
			throw new IllegalArgumentException("argment is null");

		}
		int i = indices.length - 1;
		if (i >= 0)
		{
			do
			{
				dnProvideField(indices[i]);
			}
			while (--i >= 0);
		}
	}

	/**
	 * Replaces each requested field with a value from the manager, going from the first index to
	 * the last.
	 */
	public final void dnReplaceFields(int[] indices)
	{
		if (indices == null)
		{
			throw new IllegalArgumentException("argument is null");

		}
		int i = indices.length;
		if (i > 0)
		{
			int j = 0;
			do
			{
				dnReplaceField(indices[j]);
			}
			while (++j < i);
		}
	}

	/**
	 * Takes the flag byte from the manager; getValue and setValue use it to decide whether to go
	 * through the manager.
	 */
	public final void dnReplaceFlags()
	{
		if (dnStateManager != null)
			this . dnFlags = dnStateManager.replacingFlags(this);
	}

	/**
	 * On first attach the new manager is checked for authorization and dnFlags becomes 1. On later
	 * calls, the current manager decides what replaces it.
	 */
	public final synchronized void dnReplaceStateManager(StateManager sm)
	{
		if (dnStateManager != null)
		{
			dnStateManager = dnStateManager.replacingStateManager(this, sm);

		}
		else
		{
			EnhancementHelper.checkAuthorizedStateManager(sm);
			dnStateManager = sm;
			this . dnFlags = 1;
		}
	}

	/**
	 * Only valid while attached; the manager returns the new four-slot detached state array.
	 */
	public final synchronized void dnReplaceDetachedState()
	{
		if (dnStateManager == null)
			throw new IllegalStateException("state manager is null");
		// Let the StateManager supply the updated detached state.
		dnDetachedState =
			dnStateManager.replacingDetachedState(this, dnDetachedState);

	}

	/**
	 * An object counts as detached only when it has no manager but has detached state. A freshly
	 * constructed entry has neither, so it is transient, not detached.
	 */
	public boolean dnIsDetached()
	{
		return (dnStateManager == null && dnDetachedState != null ? true : false);

	}

	/**
	 * Builds a blank instance already bound to sm with dnFlags set to 1, so its value accessors
	 * route through the manager from the start.
	 */
	public Persistable dnNewInstance(StateManager sm)
	{
		KeyValue_SS_Entry result =
			new KeyValue_SS_Entry();

		result.dnFlags = 1;
		result.dnStateManager = sm;
		return result;

	}

	public Persistable dnNewInstance(StateManager sm, Object obj)
	{
		KeyValue_SS_Entry result =
			new KeyValue_SS_Entry();

		result.dnFlags = 1;
		result.dnStateManager = sm;
		// Seeds key and type from the given Key so the new instance already carries its identity
		// before other fields are loaded.
		result . dnCopyKeyFieldsFromObjectId(obj);
		return result;

	}

	/*
	 * public void dnReplaceField(int index)
	 */
	public void dnReplaceField(int index)
	{
		// Writes the fields directly, with no checks and no dirty tracking, because the manager is
		// the one supplying the values.
		if (dnStateManager == null)
			throw new IllegalStateException("state manager is null");
		switch (index)
		{
			case 0:
				m_key = dnStateManager.replacingStringField(this, index);

				break;

			case 1:
				m_type = (KeyValueEntryType) dnStateManager.replacingObjectField(this, index);

				break;
				
			case 2:
				m_value = dnStateManager.replacingStringField(this, index);
				
				break;

			default:

				throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index).toString());

		}
	}

	/*
	 * public void dnProvideField(int index)
	 */
	public void dnProvideField(int index)
	{
		// Reads fields with the raw dn getters, so a value that was never loaded is passed to the
		// manager as it is stored.
		if (dnStateManager == null)
			throw new IllegalStateException("state manager is null");
		switch (index)
		{
			case 0:
				dnStateManager.providedStringField(this, index, dnGetkey());

				break;

			case 1:
				dnStateManager.providedObjectField(this, index, dnGettype());

				break;
				
			case 2:
				dnStateManager.providedStringField(this, index, dnGetvalue());
				
				break;

			default:

				throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index).toString());

		}
	}

	/*
	 * protected final void dnCopyField(KeyValue_SS_Entry state, int index)
	 */
	protected final void dnCopyField(KeyValue_SS_Entry state, int index)
	{
		// Copies one field from another entry through the checking dn setters, so null keys or
		// types, and null or empty keys or values, are passed to VNC's assertions.
		switch (index)
		{
			case 0:
				dnSetkey(state.dnGetkey());

				return;

			case 1:
				dnSettype((KeyValueEntryType) state.dnGettype());

				return;
				
			case 2:
				dnSetvalue(state.dnGetvalue());
				
				return;

			default:

				throw new IllegalArgumentException(new StringBuffer().append("out of field index :").append(index).toString());

		}
	}

	/*
	 * public void dnCopyFields(Object obj, int[] indices)
	 */
	public void dnCopyFields(Object obj, int[] indices)
	{
		// Copying is allowed only between entries managed by the same StateManager, and fields are
		// copied in reverse order of the index array.
		if (dnStateManager == null)
			throw new IllegalStateException("state manager is null");
		if (indices == null)
			throw new IllegalStateException("fieldNumbers is null");
		if (!(obj instanceof KeyValue_SS_Entry))
			throw new IllegalArgumentException("object is not an object of type biz.evvimex.middleware.core.model.KeyValue_SS_Entry");
		KeyValue_SS_Entry other = (KeyValue_SS_Entry) obj;
		if (dnStateManager != other.dnStateManager)
			throw new IllegalArgumentException("state managers do not match");
		// Copy the input fields in reverse order to how they are listed.
		int i = indices.length - 1;
		if (i >= 0)
		{
			do
			{
				dnCopyField(other, indices[i]);
			}
			while (--i >= 0);
		}
	}

	/*
	 * public static Class ___dn$loadClass(String className)
	 */
	public static Class ___dn$loadClass(String className)
	{
		// Turns a ClassNotFoundException into NoClassDefFoundError, an unchecked error, so it can
		// be called from the static field initializers above.
		try
		{
			return Class.forName(className);
		}
		catch (java.lang.ClassNotFoundException e)
		{
			throw new java.lang.NoClassDefFoundError(e . getMessage());
		}
	}


	/*
	 * private Object dnSuperClone()
	 */
	private Object dnSuperClone()
		throws CloneNotSupportedException
	{
		// Clears dnFlags and the state manager on the clone so that it starts unmanaged and its
		// accessors act on its own fields.
		KeyValue_SS_Entry pc =
			(KeyValue_SS_Entry) super . clone();
		pc.dnFlags = 0;
		pc . dnStateManager = null;
		return pc;
	}

}
