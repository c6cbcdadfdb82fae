/*
 * Represents a calendar folder as a container. Its node name is the folder's UUID, and calendars
 * and appointments are the types it may hold.
 */
package biz.evvimex.middleware.core.axf.items.appointments.zimbra;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.axf.AXFTypeInfo;
import biz.evvimex.middleware.core.axf.items.messages.zimbra.ZimbraContainer;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.zimbraconnector.zimbraMail.Folder;

public class ZimbraCalendar extends ZimbraContainer {
	private static final String LOGTAG = ZimbraCalendar.class.getSimpleName();
	private final Folder folder;

	public ZimbraCalendar(ZimbraInstance zimbraInstance, Folder folder) {
		super(zimbraInstance, folder.getUuid(), AXFTypeInfo.Calendar, VNC.readOnlySet(AXFTypeInfo.Calendar,
				AXFTypeInfo.Appointment));
		this.folder = folder;
	}

	@Override
	protected Folder getFolder() {
		// Gives the superclass the folder this container was built from.
		return folder;
	}
}
