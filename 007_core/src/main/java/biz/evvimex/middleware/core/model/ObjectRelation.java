/*
 * Persistent link between two objects, each identified by an object type and an integer id rather
 * than by an object reference, and tagged with an ObjectRelationType. It uses nondurable identity,
 * so rows have no id of their own and are found only by their column values. All setters are
 * private, so outside code sets a relation's sides and type only through the public constructor;
 * JDO fills instances through the protected no-arg constructor.
 */
package biz.evvimex.middleware.core.model;

import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

/**
 * A typed relation between two objects (left and right side), each given by its
 * object type and id.
 * 
 * @see ObjectRelationType
 * @see ObjectTypes
 */
@PersistenceCapable(identityType = IdentityType.NONDURABLE, detachable = "true")
public class ObjectRelation extends BaseObject {

	@NotPersistent
	private ObjectRelationType m_relationType;

	@NotPersistent
	private ObjectTypes m_leftType;

	@NotPersistent
	private int m_leftId;

	@NotPersistent
	private ObjectTypes m_rightType;

	@NotPersistent
	private int m_rightId;

	@NotPersistent
	private ObjectTypes m_definingObjectType;

	@NotPersistent
	private int m_definingObjectId;

	@NotPersistent
	private ObjectTypes m_scopeObjectType;

	@NotPersistent
	private int m_scopeObjectId;

	/**
	 * Copies the type and public Id of each side when constructed, so a later change to either
	 * object's Id does not reach the relation; both arguments must be non-null.
	 */
	public ObjectRelation(AutoIntIdObject left, ObjectRelationType relationType, AutoIntIdObject right) {
		setRelationType(relationType);
		setLeftType(left.getObjectType());
		setLeftId(left.Id);
		setRightType(right.getObjectType());
		setRightId(right.Id);
	}

	protected ObjectRelation() {
		//required for JDO
	}

	@Override
	public String toString() {
		// Renders each side as type:id around the relation type, e.g. left type A with id 5,
		// relation R and right type B with id 9 give "A:5 R B:9".
		return getLeftType() + ":" + getLeftId() + " " + getRelationType() + " " + getRightType() + ":" + getRightId();
	}

	/**
	 * dependent false: deleting a relation leaves its ObjectRelationType in place.
	 */
	@Persistent(dependent = "false")
	public ObjectRelationType getRelationType() {
		return m_relationType;
	}

	private void setRelationType(ObjectRelationType val) {
		m_relationType = val;
	}

	@Persistent
	public ObjectTypes getLeftType() {
		return m_leftType;
	}

	private void setLeftType(ObjectTypes val) {
		m_leftType = val;
	}

	@Persistent
	public int getLeftId() {
		return m_leftId;
	}

	private void setLeftId(int val) {
		m_leftId = val;
	}

	@Persistent
	public ObjectTypes getRightType() {
		return m_rightType;
	}

	private void setRightType(ObjectTypes val) {
		m_rightType = val;
	}

	@Persistent
	public int getRightId() {
		return m_rightId;
	}

	private void setRightId(int val) {
		m_rightId = val;
	}

	@Persistent
	public ObjectTypes getDefiningObjectType() {
		return m_definingObjectType;
	}

	private void setDefiningObjectType(ObjectTypes val) {
		m_definingObjectType = val;
	}

	@Persistent
	public int getDefiningObjectId() {
		return m_definingObjectId;
	}

	private void setDefiningObjectId(int val) {
		m_definingObjectId = val;
	}

	@Persistent
	public ObjectTypes getScopeObjectType() {
		return m_scopeObjectType;
	}

	private void setScopeObjectType(ObjectTypes val) {
		m_scopeObjectType = val;
	}

	@Persistent
	public int getScopeObjectId() {
		return m_scopeObjectId;
	}

	private void setScopeObjectId(int val) {
		m_scopeObjectId = val;
	}
}
