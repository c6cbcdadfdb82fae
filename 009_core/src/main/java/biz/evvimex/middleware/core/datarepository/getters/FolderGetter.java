package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.model.Folder;
import biz.evvimex.middleware.core.model.FolderType;

import java.util.List;

/**
 * Provides access to the Folder object for working with folders stored in persistence.
 */
public class FolderGetter extends TypedKeyedRepository<Folder, Integer> {

	// region constructors

	public FolderGetter(DirectoryData data) {
		super(Folder.class, data);
	}

	// endregion
	
	
	// region getters
	
	/** Get the root node of the Folder tree structure, this is the internal root folder of the system. */
	public synchronized Folder RootFolder() {
		// try to get root
		List<Folder> folders = this.getWhere("type == p1", "FolderType p1", FolderType.RootFolder);
		// The root is found by type, not by name. Duplicates are warned about and the first one is
		// used.
		if (folders.size() > 1) {
			System.out.println("WARNING: multiple Folder objects of type RootFolder exist!");
		}
		// If none exists, a new root is created and saved. The method is synchronized so two
		// callers on this instance cannot both create one.
		if (folders.size() > 0) {
			return folders.get(0);
		}
			// root not found, let create a new one
		return this.save(new Folder(FolderType.RootFolder, rootFolderShortName, rootFolderDescription));
	}

	// endregion


	private static final String rootFolderShortName  = "directory root";
	private static final String rootFolderDescription = "The root node of the directory.";
	
}
