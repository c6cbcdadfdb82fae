/*
 * Stores a folder's type, short name and description as JDO properties read through the annotated
 * getters.
 */
package biz.evvimex.middleware.core.model;

import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

/**
 * Represents a folder in the directory tree. The tree structure is kept in
 * ObjectRelations ("IsParentFolderOf").
 */
@PersistenceCapable(detachable = "true")
public class Folder extends ContainerObject {

	@NotPersistent
	private String m_shortName;

	@NotPersistent
	private String m_description;

	@NotPersistent
	private FolderType m_type;

	public Folder(FolderType type, String shortName, String description) {
		setShortName(shortName);
		setDescription(description);
		setType(type);
	}

	protected Folder() {
		//required for JDO
	}

	@Override
	public String toString() {
		// Null parts print as "null": a RootFolder with Id 3, short name "home" and no description
		// shows as "RootFolder:3 home (null)".
		return getType() + ":" + Id + " " + getShortName() + " (" + getDescription() + ")";
	}

	@Persistent
	public String getShortName() {
		return m_shortName;
	}

	public void setShortName(String val) {
		m_shortName = val;
	}

	@Persistent
	public String getDescription() {
		return m_description;
	}

	public void setDescription(String val) {
		m_description = val;
	}

	@Persistent
	public FolderType getType() {
		return m_type;
	}

	public void setType(FolderType val) {
		m_type = val;
	}
}
