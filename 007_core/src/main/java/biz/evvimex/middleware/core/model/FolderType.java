package biz.evvimex.middleware.core.model;

/**
 * Defines the types of folders.
 * 
 * @see Folder
 */
public enum FolderType
{
	RootFolder
}
