/*
 * Generic response carrying one folder, whose subfolders hold any further tree.
 */
package biz.evvimex.middleware.model;

public class GetFoldersResponse extends GenericResponse
{
    public Folder folder;

    public GetFoldersResponse(Folder folder)
    {
        this.folder = folder;
    }
}
