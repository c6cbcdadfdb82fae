/*
 * Represents a Zimbra folder of contacts as a container whose node name is the folder's UUID. It
 * declares contact folders and contacts as the content types its children may have. getFolder
 * supplies the wrapped Folder to the ZimbraContainer base.
 */
package biz.evvimex.middleware.core.axf.items.contacts.zimbra;

import biz.evvimex.middleware.core.axf.AXFTypeInfo;
import biz.evvimex.middleware.core.axf.items.messages.zimbra.ZimbraContainer;
import biz.evvimex.middleware.core.axf.items.zimbra.ZimbraFolder;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.zimbraconnector.zimbraMail.Folder;

import java.util.HashSet;
import java.util.Set;

public class ZimbraContactFolder extends ZimbraContainer implements ZimbraFolder {
    private static final String LOGTAG = ZimbraContactFolder.class.getSimpleName();

    private static final Set<AXFTypeInfo> CHILD_CONTENT_TYPES;

    static {
        // Built once and shared by every instance, so it holds exactly the ContactFolder and
        // Contact types.
        final Set<AXFTypeInfo> set = new HashSet<>();
        set.add(AXFTypeInfo.ContactFolder);
        set.add(AXFTypeInfo.Contact);
        CHILD_CONTENT_TYPES = set;
    }

    private final Folder folder;

    public ZimbraContactFolder(ZimbraInstance zimbraInstance, Folder folder) {
        super(zimbraInstance, folder.getUuid(), AXFTypeInfo.ContactFolder, CHILD_CONTENT_TYPES);
        this.folder = folder;
    }

    @Override
    protected Folder getFolder() {
        return folder;
    }

}
