/*
 * Container that exposes at most one child: the session bound to the current thread, read from the
 * shared DirectoryData singleton and mapped to a fresh Session item on each call.
 * createDirectChild starts a new session from the userName and password in the request. The
 * contained types it reports are fixed to Session and do not depend on its children.
 */
package biz.evvimex.middleware.core.axf.items;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.axf.AXFRequest;
import biz.evvimex.middleware.core.axf.AXFTypeInfo;
import biz.evvimex.middleware.core.common.WebServiceSession;
import biz.evvimex.middleware.core.datarepository.DirectoryData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class SessionsContainer extends BaseContainerHandler implements Container {
	public static AXFTypeInfo TypeInfo = new AXFTypeInfo("Sessions");

	private static DirectoryData data = DirectoryData.SingletonInstance;

	private final static Set<AXFTypeInfo> ContainedTypes = VNC.readOnlySet(new AXFTypeInfo[] {
		Session.TypeInfo
	});

	public SessionsContainer() {
		super("sessions", TypeInfo, ContainedTypes);
	}

	@Override
	public Date getLastModified() {
		return new Date();
	}

	@Override
	public boolean modify(AXFRequest parameters)
	{
		return false;
	}

	@Override
	public boolean delete() {
		return false;
	}

	@Override
	public boolean trash() {
		return false;
	}

	@Override
	public String getFieldValue(String fieldName)
	{
		return null;
	}

	@Override
	public Iterable<Item> getDirectChilds(Set<AXFTypeInfo> types) {
		List<Item> result = new ArrayList<>(1);

		// Nothing is listed when a type filter excludes Session or when the current thread has no
		// session.
		if (VNC.isNullOrEmptyOrContains(types, Session.TypeInfo))
			if (data.hasThreadContext())
				result.add(mapSession(data.getThreadContextSession()));

		return result;
	}

	@Override
	public Item getChildByNodeName(String nodeName) {
		if (data.hasThreadContext()) {
			WebServiceSession session = data.getThreadContextSession();
			// Only the current thread's session id matches; any other name returns null.
			if (session.Id.toString().equals(nodeName))
				return mapSession(session);
		}

		return null;
	}

	@Override
	public Item createDirectChild(AXFRequest parameters) {
		// Both fields must be present before startSession is called, and the session it returns is
		// mapped in the same way as in listing.
		parameters.assertObjectDataWithNonNullFields("userName", "password");

		return mapSession(data.serviceOps.startSession(
				parameters.ObjectData.get("userName").asText(),
				parameters.ObjectData.get("password").asText(),
				false));
	}

	@Override
	public Set<AXFTypeInfo> getContainedTypes() {
		return ContainedTypes;
	}

	private static Session mapSession(WebServiceSession session) {
		return new Session(session.Id.toString(), session.getAccount().getUserName(), session.getZmAuthToken());
	}
}
