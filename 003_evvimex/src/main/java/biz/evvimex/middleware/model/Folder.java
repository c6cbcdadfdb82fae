/*
 * Folder node in a tree: id and parent id are fixed at construction, while subfolders, starting
 * empty, hold the child nodes.
 */
package biz.evvimex.middleware.model;

import java.util.ArrayList;
import java.util.List;

public class Folder
{
    public enum FolderType
    {
        ZIMBRA_CONTACTS
    }

    public final String id;
    public final String parentId;

    public FolderType type;

    /**
     * The path from the root of the account as defined by Zimbra.
     */
    public String path;
    public String name;
    /**
     * Children are added by callers; nothing here sets their parentId to match this id.
     */
    public List<Folder> subfolders = new ArrayList<>();

    public Folder(String id, String parentId, FolderType type, String path, String name)
    {
        this.id = id;
        this.parentId = parentId;
        this.type = type;
        this.path = path;
        this.name = name;
    }
}
