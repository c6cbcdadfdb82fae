/*
 * Concrete container for a Zimbra mail folder. It only keeps the Folder object and leaves listing,
 * creation, lookup and modification to ZimbraContainer, declaring mail folders and mail messages
 * as its child types.
 */
package biz.evvimex.middleware.core.axf.items.messages.zimbra;

import biz.evvimex.middleware.core.axf.AXFTypeInfo;
import biz.evvimex.middleware.core.axf.items.zimbra.ZimbraFolder;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.zimbraconnector.zimbraMail.Folder;

import java.util.HashSet;
import java.util.Set;

public class ZimbraMailFolder extends ZimbraContainer implements ZimbraFolder {

    private final static String LOGTAG = ZimbraMailFolder.class.getSimpleName();

    private static final Set<AXFTypeInfo> CHILD_CONTENT_TYPES = new HashSet<>();

    static {
        CHILD_CONTENT_TYPES.add(AXFTypeInfo.MailFolder);
        CHILD_CONTENT_TYPES.add(AXFTypeInfo.MailMessage);
    }

    private final Folder folder;

    @Override
    protected Folder getFolder() {
        return folder;
    }

    public ZimbraMailFolder(final ZimbraInstance zimbraInstance, final Folder folder) {
        // The node name is the folder's uuid, which is the form the uuid branch of
        // ZimbraContainer.getItemByNodeName looks up.
        super(zimbraInstance, folder.getUuid(), AXFTypeInfo.MailFolder, CHILD_CONTENT_TYPES);
        this.folder = folder;
    }

}
