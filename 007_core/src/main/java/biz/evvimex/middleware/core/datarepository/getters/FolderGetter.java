/*
 * Provides the single folder of type RootFolder that anchors the directory tree, creating it on
 * first request.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.model.Folder;
import biz.evvimex.middleware.core.model.FolderType;

import java.util.List;

public class FolderGetter
extends TypedKeyedRepository<Folder, Integer>
{
    public FolderGetter(final DirectoryData parentFacade) {
        super(Folder.class, parentFacade);
    }

    /**
     * The short name and description are used only when RootFolder has to create the root;
     * changing them does not alter a root that already exists.
     */
    private final static String rootFolderShortName = "directory root";
    private final static String rootFolderDescription =  "The root node of the directory.";

    /**
     * Synchronized on this getter, so concurrent first calls cannot both find no root and create
     * two. If more than one root is stored, it only prints a warning on stdout and returns the
     * first candidate.
     */
    public synchronized Folder RootFolder() {
        final List<Folder> candidates = this.getWhere(
                "type == p1",
                "FolderType p1",
                FolderType.RootFolder);
        if (candidates.size() > 1) {
            // this should never happen!
            System.out.println("WARNING: multiple Folder objects of type RootFolder exist!");
        }

        Folder m_rootFolder;
        if (candidates.size() > 0) {
            m_rootFolder = candidates.get(0);
        } else {
            m_rootFolder = save(
                    new Folder(
                            FolderType.RootFolder,
                            rootFolderShortName,
                            rootFolderDescription
                            ));
        }

        return m_rootFolder;
    }
}
