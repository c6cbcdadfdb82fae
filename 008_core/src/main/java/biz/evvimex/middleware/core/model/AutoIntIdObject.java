/*
 * Serves as the abstract persistent base for entities keyed by a single int Id that the datastore
 * assigns through an identity column, with each subclass mapped to its own complete table. It
 * gives access to named string properties through the DirectoryData context stored on the owning
 * PersistenceManager. It also implements the DataNucleus Persistable and Detachable contract.
 * While a StateManager is attached, it handles reads, writes, identity and lifecycle queries. A
 * detached instance instead keeps its object id, version, detached-field bitset and dirty-field
 * bitset in dnDetachedState. Field number 0 is Id throughout, offset by an inherited field count
 * of zero.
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
import org.datanucleus.enhancement.Persistable.ObjectIdFieldConsumer;
import org.datanucleus.enhancement.Persistable.ObjectIdFieldSupplier;
import org.datanucleus.enhancement.StateManager;
import org.datanucleus.enhancer.EnhancementHelper;
import org.datanucleus.identity.IntId;

@PersistenceCapable(detachable = "true")
@Inheritance(strategy = InheritanceStrategy.COMPLETE_TABLE)
public abstract class AutoIntIdObject extends BaseObject implements Detachable, Persistable {
	/**
	 * Id is the single-field primary key; with the IDENTITY strategy its value comes from the
	 * datastore on insert, and it is field number 0 in every dn* switch below.
	 */
	@Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
	@PrimaryKey
	public int Id;

	public AutoIntIdObject() {
		// A new object holds Integer.MIN_VALUE until a persisted key is supplied.
		Id = Integer.MIN_VALUE;
	}

	/**
	 * Looks the entry up by the concrete runtime class, so the result depends on the subclass, not
	 * on AutoIntIdObject itself.
	 */
	public ObjectTypes getObjectType() {
		return ObjectTypes.implTypeToEnumMap.get(this.getClass());
	}

	/**
	 * Fails with a RuntimeException from getDataContext when the object has no persistence manager
	 * or that manager holds no DirectoryData.
	 */
	public String getProperty(final String propertyName) {
		return getDataContext().PropertyValues().getString(this, propertyName);
	}

	/**
	 * Goes through the same context lookup as getProperty, so it has the same binding
	 * requirements.
	 */
	public void setProperty(final String propertyName, final String value) {
		getDataContext().PropertyValues().setString(this, propertyName, value);
	}

	/**
	 * Key under which the DirectoryData is looked up among the persistence manager's user objects.
	 */
	private static final String dataContextName = DirectoryData.class.getName();

	/**
	 * JDOHelper returns null for a transient or detached object, so only an object currently
	 * managed by a persistence manager gets past the first check.
	 */
	private DirectoryData getDataContext() {
		final PersistenceManager persistenceManager = JDOHelper.getPersistenceManager(this);
		if (persistenceManager == null) {
			throw new RuntimeException("Object is currently not bound to a persistence manager");
		}

		// The data context is stored as a user object in the persistence manager
		final Object userData = persistenceManager.getUserObject(dataContextName);
		// Rejects both a missing entry and an entry of another type, and puts the value that was
		// found into the message.
		if (userData == null || !(userData instanceof DirectoryData)) {
			throw new RuntimeException("Object is currently not bound to a data context: '" + userData + "'");
		}

		return ((DirectoryData) userData);
	}

	/**
	 * Non-null only while a state manager manages this instance; dnIsDetached relies on it being
	 * null for transient and detached objects.
	 */
	protected transient StateManager dnStateManager;
	/**
	 * Supplied by the state manager through dnReplaceFlags, set to 1 when the first manager
	 * attaches, and reset to 0 on clone.
	 */
	protected transient byte dnFlags;
	/**
	 * Slot 0 holds the object id, 1 the version, 2 the bitset of detached fields and 3 the bitset
	 * of fields changed while detached.
	 */
	protected Object[] dnDetachedState;

	private static final byte[] dnFieldFlags;
	private static final Class dnPersistableSuperclass;
	private static final Class[] dnFieldTypes;
	private static final String[] dnFieldNames = __dnFieldNamesInit();

	static {
		dnFieldTypes = __dnFieldTypesInit();
		dnFieldFlags = __dnFieldFlagsInit();
		dnInheritedFieldCount = __dnGetInheritedFieldCount();
		dnPersistableSuperclass = __dnPersistableSuperclassInit();
		EnhancementHelper.registerClass(___dn$loadClass("biz.evvimex.middleware.core.model.AutoIntIdObject"), dnFieldNames,
				dnFieldTypes, dnFieldFlags, dnPersistableSuperclass,
				null);
	}

	private static final int dnInheritedFieldCount;

	/**
	 * Stores the int key of an IntId into field 0 through the consumer; any other identity object,
	 * or null, is rejected with ClassCastException.
	 */
	public void dnCopyKeyFieldsFromObjectId(
			final ObjectIdFieldConsumer fc,
			final Object oid) {
		if (fc == null) {
			throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
		}
		if (!(oid instanceof org.datanucleus.identity.IntId)) {
			throw new ClassCastException(
					"oid is not instanceof org.datanucleus.identity.IntId");
		}
		org.datanucleus.identity.IntId o = (org.datanucleus.identity.IntId) oid;
		fc.storeIntField(0, o.getKey());

	}

	/**
	 * Writes Id directly from the IntId key, without going through the state manager.
	 */
	protected void dnCopyKeyFieldsFromObjectId(final Object oid) {
		if (!(oid instanceof org.datanucleus.identity.IntId)) {
			throw new ClassCastException("key class is not "
					+ "org.datanucleus.identity.IntId" + " or null");
		}
		org.datanucleus.identity.IntId o = (org.datanucleus.identity.IntId) oid;
		Id = o.getKey();

	}

	/**
	 * The identity is a single int field, so copying key fields into an identity object is
	 * unsupported and both overloads always throw.
	 */
	public void dnCopyKeyFieldsToObjectId(final Object oid) {
		throw new javax.jdo.JDOFatalInternalException(
				"It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
	}

	public void dnCopyKeyFieldsToObjectId(
			final ObjectIdFieldSupplier fs,
			final Object oid) {
		throw new javax.jdo.JDOFatalInternalException(
				"It's illegal to call dnCopyKeyFieldsToObjectId for a class with single-field identity.");
	}

	/**
	 * A managed object asks its state manager, a detached one reads slot 0, and a transient one
	 * yields null.
	 */
	public final Object dnGetObjectId() {
		if (dnStateManager != null) {
			return dnStateManager.getObjectId(this);
		}
		if (!(dnIsDetached())) {
			return null;
		}
		return dnDetachedState[0];
	}

	/**
	 * Uses the same order of cases as dnGetObjectId, with slot 1 for the version.
	 */
	public final Object dnGetVersion() {
		if (dnStateManager != null) {
			return dnStateManager.getVersion(this);
		}
		if (!(dnIsDetached())) {
			return null;
		}
		return dnDetachedState[1];
	}

	protected final void dnPreSerialize() {
		if (dnStateManager != null) {
			dnStateManager.preSerialize(this);
		}
	}

	public final ExecutionContextReference dnGetExecutionContext() {
		return (dnStateManager != null) ? dnStateManager
				.getExecutionContext(this) : null;
	}

	public final Object dnGetTransactionalObjectId() {
		return (dnStateManager != null) ? dnStateManager
				.getTransactionalObjectId(this) : null;
	}

	public final boolean dnIsDeleted() {
		return (dnStateManager != null) ? dnStateManager.isDeleted(this)
				: false;
	}

	/**
	 * A detached object counts as dirty when any bit in its slot-3 bitset is set; a transient
	 * object is never dirty.
	 */
	public final boolean dnIsDirty() {
		boolean isDirty = false;
		if (dnStateManager != null) {
			isDirty = dnStateManager.isDirty(this);
		} else {
			if (!(dnIsDetached())) {
				return false;
			}
			java.util.BitSet dirtyFlags = (java.util.BitSet) dnDetachedState[3];
			if (dirtyFlags.length() > 0) {
				return true;
			}
		}
		return isDirty;
	}

	public final boolean dnIsNew() {
		return (dnStateManager != null) ? dnStateManager.isNew(this) : false;
	}

	public final boolean dnIsPersistent() {
		return (dnStateManager != null) ? dnStateManager.isPersistent(this)
				: false;
	}

	public final boolean dnIsTransactional() {
		return (dnStateManager != null) ? dnStateManager.isTransactional(this)
				: false;
	}

	/**
	 * For a detached object, the change is recorded in slot 3. For example,
	 * 'pkg.AutoIntIdObject.Id' is cut to 'Id' and matched at index 0, so with no inherited fields
	 * bit 0 is set. This only happens if bit 0 of slot 2 shows the field was detached; otherwise a
	 * JDODetachedFieldAccessException is thrown.
	 */
	public void dnMakeDirty(final String fieldName) {
		if (dnStateManager != null) {
			dnStateManager.makeDirty(this, fieldName);
		}
		if (!(dnIsDetached())) {
			return;
		}
		if (fieldName != null) {
			String fldName = null;

			if (fieldName.indexOf('.') >= 0) {
				fldName = fieldName.substring(fieldName.lastIndexOf('.') + 1);
			} else {
				fldName = fieldName;
			}
			for (int i = 0; i < dnFieldNames.length; ++i) {
				if (dnFieldNames[i].equals(fldName)) {
					if (((BitSet) dnDetachedState[2])
							.get(i + dnInheritedFieldCount)) {
						((BitSet) dnDetachedState[3])
								.set(i + dnInheritedFieldCount);

						return;
					}
					throw new JDODetachedFieldAccessException(
							"You have just attempted to access a field/property that hasn't been detached. Please detach it first before performing this operation");
				}

			}

		}

	}

	/**
	 * Uses the runtime class, so a subclass instance yields an IntId for its own type carrying the
	 * current Id.
	 */
	public Object dnNewObjectIdInstance() {
		return new IntId(this.getClass(), Id);
	}

	/**
	 * A String key goes to the String constructor of IntId; any other key is cast to Integer, and
	 * that cast throws ClassCastException for other types.
	 */
	public Object dnNewObjectIdInstance(final Object key) {
		if (key == null) {
			throw new IllegalArgumentException("key is null");
		}
		if (!(key instanceof String)) {
			return new IntId(this.getClass(), (Integer) key);
		}
		return new IntId(this.getClass(), (String) key);
	}

	/**
	 * Walks the field numbers from last to first; an empty array does nothing.
	 */
	public final void dnProvideFields(int[] argFieldNumbers) {
		if (argFieldNumbers == null) {
			throw new IllegalArgumentException("argment is null");
		}
		int i = argFieldNumbers.length - 1;
		if (i >= 0) {
			do {
				dnProvideField(argFieldNumbers[i]);
			} while (--i >= 0);
		}
	}

	/**
	 * Unlike dnProvideFields, walks the field numbers in array order, first to last.
	 */
	public final void dnReplaceFields(int[] argFieldNumbers) {
		if (argFieldNumbers == null) {
			throw new IllegalArgumentException("argument is null");
		}
		int i = 0;
		int c = argFieldNumbers.length;
		if (c > 0) {
			do {
				int field = argFieldNumbers[i];
				dnReplaceField(field);
				++i;
			} while (i < c);
		}
	}

	public final void dnReplaceFlags() {
		if (dnStateManager != null) {
			dnFlags = dnStateManager.replacingFlags(this);
		}

	}

	/**
	 * The first manager is checked for authorisation and sets dnFlags to 1. A later replacement is
	 * delegated to the current manager, which returns the manager to keep.
	 */
	public final synchronized void dnReplaceStateManager(
			final StateManager sm) {
		if (dnStateManager != null) {
			dnStateManager = dnStateManager.replacingStateManager(this, sm);
		} else {
			EnhancementHelper.checkAuthorizedStateManager(sm);
			dnStateManager = sm;
			dnFlags = (byte) 1;
		}
	}

	/**
	 * Only allowed while managed; the state manager receives the current array and returns the
	 * detached state to store.
	 */
	public final synchronized void dnReplaceDetachedState() {
		if (dnStateManager == null) {
			throw new IllegalStateException(
					"state manager is null");
		}
		dnDetachedState = dnStateManager.replacingDetachedState(this,
				dnDetachedState);
	}

	/**
	 * Detached means no state manager but a detached-state array present; a transient object has
	 * neither.
	 */
	public boolean dnIsDetached() {
		if (((dnStateManager == null) && (dnDetachedState != null))) {
			return true;
		}
		return false;
	}

	/**
	 * Both overloads always throw because the class is abstract.
	 */
	public Persistable dnNewInstance(final StateManager sm) {
		throw new JDOFatalInternalException("Cannot instantiate abstract class.");

	}

	public Persistable dnNewInstance(final StateManager sm, Object oid) {
		throw new JDOFatalInternalException("Cannot instantiate abstract class.");

	}

	/**
	 * Field 0 is the only valid index; its value is taken from the state manager into Id, and any
	 * other index throws.
	 */
	public void dnReplaceField(int index) {
		if (dnStateManager == null) {
			throw new IllegalStateException("state manager is null");
		}
		switch (index) {
			case 0:
				Id =
						dnStateManager.replacingIntField(this, index);
				return;
			default:
				throw new IllegalArgumentException(
						"out of field index :" + index);
		}
	}

	/**
	 * Counterpart of dnReplaceField that hands the current Id to the state manager.
	 */
	public void dnProvideField(int index) {
		if (dnStateManager == null) {
			throw new IllegalStateException("state manager is null");
		}
		switch (index) {
			case 0:
				dnStateManager.providedIntField(this, index, Id);
				return;
			default:
				throw new IllegalArgumentException("out of field index :"
						+ index);
		}
	}

	/**
	 * Copies the field value straight from the other instance, without involving the state
	 * manager.
	 */
	protected final void dnCopyField(
			AutoIntIdObject obj,
			int index) {
		switch (index) {
			case 0:
				Id = obj.Id;
				break;
			default:
				throw new IllegalArgumentException(
						"out of field index :" + index);
		}

	}

	/**
	 * Both objects must share one state manager; fields are copied in reverse array order, and a
	 * null index array throws IllegalStateException.
	 */
	public void dnCopyFields(
			final Object obj,
			int[] index) {
		if (dnStateManager == null) {
			throw new IllegalStateException("state manager is null");
		}
		if (index == null) {
			throw new IllegalStateException("fieldNumbers is null");
		}
		if (!(obj instanceof AutoIntIdObject)) {
			throw new IllegalArgumentException(
					"object is not an object of type biz.evvimex.middleware.core.model.AutoIntIdObject");
		}
		AutoIntIdObject other = (AutoIntIdObject) obj;
		if (dnStateManager != other.dnStateManager) {
			throw new IllegalArgumentException(
					"state managers do not match");
		}

		int i = index.length - 1;
		if (i >= 0) {
			do {
				dnCopyField(other, index[i]);
			} while (--i >= 0);
		}
	}

	/**
	 * Position i in these arrays describes field number i; Id is the only field, of primitive int
	 * type.
	 */
	private static final String[] __dnFieldNamesInit() {
		return new String[] { "Id" };
	}

	private static final Class[] __dnFieldTypesInit() {
		return new Class[] { Integer.TYPE };
	}

	private static final byte[] __dnFieldFlagsInit() {
		return new byte[] { 24 };
	}

	/**
	 * No persistable superclass contributes fields, so relative and absolute field numbers
	 * coincide.
	 */
	protected static int __dnGetInheritedFieldCount() {
		return 0;
	}

	protected static int dnGetManagedFieldCount() {
		return 1;
	}

	private static Class __dnPersistableSuperclassInit() {
		return null;
	}

	/**
	 * A missing class surfaces as NoClassDefFoundError carrying the original message.
	 */
	public static java.lang.Class<?> ___dn$loadClass(final String string) {
		try {
			return java.lang.Class.forName(string);
		} catch (java.lang.ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * The clone starts unmanaged, with its flags cleared and its state manager dropped.
	 */
	private java.lang.Object dnSuperClone() throws CloneNotSupportedException {
		AutoIntIdObject o = (AutoIntIdObject) super.clone();
		o.dnFlags = (byte) 0;
		o.dnStateManager = null;
		return o;
	}

	/**
	 * Reads Id directly, with no state manager involved.
	 */
	public static int dnGetId(AutoIntIdObject objPC) {
		return objPC.Id;
	}

	/**
	 * An unmanaged object gets the value written directly, while a managed one passes both old and
	 * new values to setIntField. A detached object also gets bit 0 set in its slot-3 dirty bitset.
	 */
	public static void dnSetId(AutoIntIdObject objPC, int val) {
		if (objPC.dnStateManager == null) {
			objPC.Id = val;
		} else {
			objPC.dnStateManager.setIntField(objPC, 0, objPC.Id, val);
		}
		if (objPC.dnIsDetached())
		{
			BitSet dirtyFlags = (BitSet) objPC.dnDetachedState[3];
			int relField = 0 + dnInheritedFieldCount;
			dirtyFlags.set(relField);
		}
	}
}
