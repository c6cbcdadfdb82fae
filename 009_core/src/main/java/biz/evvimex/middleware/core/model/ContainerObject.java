package biz.evvimex.middleware.core.model;

import java.util.BitSet;

import javax.jdo.JDODetachedFieldAccessException;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.annotations.PersistenceCapable;

import org.datanucleus.enhancement.Detachable;
import org.datanucleus.enhancement.Persistable;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;

// Abstract persistence-capable base class without managed fields of its own
@PersistenceCapable(detachable = "true")
public abstract class ContainerObject extends AutoIntIdObject implements Detachable, Persistable
{

	/**
	 * Declares no managed properties of its own, so every field number here belongs to
	 * AutoIntIdObject and the name, type and flag arrays below are empty.
	 */
	public ContainerObject()
	{
		super();
	}

	@Override
	public void dnMakeDirty(String fieldName)
	{
		if (dnStateManager != null)
		{
			dnStateManager.makeDirty(this, fieldName);
		}
		// On a detached copy only the part after the last dot is matched, so "x.y.label" is looked
		// up as "label". A matched field that was detached is marked modified, and one that was
		// not throws. With no names in this class the loop never matches and the call falls
		// through to super.
		if (dnIsDetached() && (fieldName != null))
		{
			String fldName = null;
			if (fieldName.indexOf('.') >= 0)
			{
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
					// Bit set 2 is tested before a read or dirty mark and bit set 3 is set on
					// writes. Both are indexed by the absolute field number, i.e. the own index
					// plus the inherited count.
					if (((BitSet) dnDetachedState[2]).get(i + dnInheritedFieldCount))
					{
						((BitSet) dnDetachedState[3]).set(i + dnInheritedFieldCount);
						return;
					}
					else
					{
						throw new JDODetachedFieldAccessException(
								"You have just attempted to access a field/property that hasn't been detached. Please detach it first before performing this operation");
					}
				}
			}
		}
		super.dnMakeDirty(fieldName);
	}

	@Override
	public boolean dnIsDetached()
	{
		// An object is detached only when it has no state manager but does carry detached state. A
		// freshly constructed object has neither, so it counts as not detached.
		if ((dnStateManager == null) && (dnDetachedState != null))
		{
			return true;
		}
		return false;
	}

	/**
	 * The class is abstract, so the store can never create it directly.
	 */
	@Override
	public Persistable dnNewInstance(StateManager sm)
	{
		// This pc-class cannot be instantiated since it is abstract.
		throw new JDOFatalInternalException("Cannot instantiate abstract class.");
	}

	@Override
	public Persistable dnNewInstance(StateManager sm, Object obj)
	{
		// This pc-class cannot be instantiated since it is abstract.
		throw new JDOFatalInternalException("Cannot instantiate abstract class.");
	}

	@Override
	public void dnReplaceField(int index)
	{
		super.dnReplaceField(index);
	}

	@Override
	public void dnProvideField(int index)
	{
		super.dnProvideField(index);
	}

	protected final void dnCopyField(ContainerObject obj, int index)
	{
		super.dnCopyField(obj, index);
	}

	@Override
	public void dnCopyFields(Object obj, int[] indices)
	{
		if (dnStateManager == null)
		{
			throw new IllegalStateException("state manager is null");
		}
		if (indices == null)
		{
			throw new IllegalStateException("fieldNumbers is null");
		}
		if (!(obj instanceof ContainerObject))
		{
			throw new IllegalArgumentException(
					"object is not an object of type biz.evvimex.middleware.core.model.ContainerObject");
		}
		ContainerObject other = (ContainerObject) obj;
		if (dnStateManager != other.dnStateManager)
		{
			throw new IllegalArgumentException("state managers do not match");
		}
		// Replace all indicated fields with their respective values from the other object
		for (int i = indices.length - 1; i >= 0; --i)
		{
			// Indices are copied from last to first, and each one is passed on to the superclass.
			dnCopyField(other, indices[i]);
		}
	}

	/**
	 * <b>This method should not be called and is an implementation detail that is subject to change.</b>
	 */
	private static final String[] __dnFieldNamesInit()
	{
		return new String[] {};
	}

	/**
	 * <b>This method should not be called and is an implementation detail that is subject to change.</b>
	 */
	private static final Class[] __dnFieldTypesInit()
	{
		return new Class[] {};
	}

	/**
	 * <b>This method should not be called and is an implementation detail that is subject to change.</b>
	 */
	private static final byte[] __dnFieldFlagsInit()
	{
		return new byte[] {};
	}

	/**
	 * <b>This method should not be called and is an implementation detail that is subject to change.</b>
	 */
	protected static int __dnGetInheritedFieldCount()
	{
		// Own field numbers start after the superclass's managed fields.
		return biz.evvimex.middleware.core.model.AutoIntIdObject.dnGetManagedFieldCount();
	}

	/**
	 * <b>This method should not be called and is an implementation detail that is subject to change.</b>
	 */
	protected static int dnGetManagedFieldCount()
	{
		// Zero own fields, so the total equals the superclass count.
		return 0 + AutoIntIdObject.dnGetManagedFieldCount();
	}

	/**
	 * <b>This method should not be called and is an implementation detail that is subject to change.</b>
	 */
	private static Class __dnPersistableSuperclassInit()
	{
		return ___dn$loadClass("biz.evvimex.middleware.core.model.AutoIntIdObject");
	}

	/**
	 * <b>This method should not be called and is an implementation detail that is subject to change.</b>
	 */
	public static Class ___dn$loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// Turning the checked exception into an Error makes a missing class fail the static
			// initialiser.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Clones the object and resets its persistence state on the copy.
	 */
	private Object dnSuperClone() throws CloneNotSupportedException
	{
		// The copy is detached from the original's state manager and flags, so changes to it are
		// not tracked against the original.
		ContainerObject o = (ContainerObject) super.clone();

		o.dnFlags = 0;
		o.dnStateManager = null;

		return o;
	}

	private static final byte[] dnFieldFlags = __dnFieldFlagsInit();

	private static final Class dnPersistableSuperclass = __dnPersistableSuperclassInit();

	private static final Class[] dnFieldTypes = __dnFieldTypesInit();

	private static final String[] dnFieldNames = __dnFieldNamesInit();

	private static final int dnInheritedFieldCount = __dnGetInheritedFieldCount();
	/**
	 * Runs after the static fields above, which are initialised in source order. Null is
	 * registered as the prototype because the class cannot be instantiated.
	 */
	static
	{
		EnhancementHelper.registerClass(___dn$loadClass("biz.evvimex.middleware.core.model.ContainerObject"), dnFieldNames,
				dnFieldTypes, dnFieldFlags, dnPersistableSuperclass, null);
	}
}
