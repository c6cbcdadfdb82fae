package biz.evvimex.middleware.core.model;

import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

/**
 * Defines a named property that PropertyValues may carry for objects of the
 * target type (AllTypes: objects of any type).
 * 
 * @see PropertyValue
 */
@PersistenceCapable(detachable = "true")
public class PropertyDefinition extends AutoIntIdObject {

	@NotPersistent
	private ObjectTypes m_targetType;

	@NotPersistent
	private String m_name;

	public PropertyDefinition(ObjectTypes targetType, String name) {
		setTargetType(targetType);
		setName(name);
	}

	protected PropertyDefinition() {
		//required for JDO
	}

	@Override
	public String toString() {
		return Id + " " + getTargetType() + "/" + getName();
	}

	@Persistent
	public ObjectTypes getTargetType() {
		return m_targetType;
	}

	public void setTargetType(ObjectTypes val) {
		m_targetType = val;
	}

	@Persistent
	public String getName() {
		return m_name;
	}

	public void setName(String val) {
		m_name = val;
	}
}
