/*
 * Node of a folder tree: id and parent id are fixed at construction, while type, path and name
 * stay mutable and child folders go into a list that starts empty.
 */
package biz.evvimex.middleware.model;

import java.util.ArrayList;
import java.util.List;

public class Folder {

    public enum FolderType {
        ZIMBRA_CONTACTS
    }

    public final String id;
    public final String parentId;

    public FolderType type;
    public String path;

    public String name;

    public List<Folder> subfolders = new ArrayList<>();

    public Folder(String id, String parentId,
                  FolderType type, String path, String name) {
        this.id = id;
        this.parentId = parentId;
        this.type = type;
        this.path = path;
        this.name = name;
    }
}
