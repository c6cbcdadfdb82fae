package biz.evvimex.middleware;

import java.net.Socket;
import java.util.Base64;

import javax.ws.rs.client.Entity;

import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.servlet.ServletContainer;
import org.glassfish.jersey.test.DeploymentContext;
import org.glassfish.jersey.test.JerseyTest;
import org.glassfish.jersey.test.ServletDeploymentContext;
import org.glassfish.jersey.test.grizzly.GrizzlyWebTestContainerFactory;
import org.glassfish.jersey.test.spi.TestContainerFactory;

import biz.evvimex.middleware.api.ServletContextListener;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.model.UserAccount;
import stubs.StandIns;

/**
 * Runs the web application as web.xml deploys it (Jersey's servlet on /VNCMiddleware/rest/*, the listener that
 * starts WAMP) against the settings in /etc/clouddirectory and the stand-ins of stubs/ (started here unless they
 * already run on 127.0.0.1:7070).
 */
public abstract class ServiceTestBase extends JerseyTest {
	static {
		if (!listening(7070)) {
			try {
				StandIns.main(new String[0]);
			} catch (final Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static boolean listening(final int port) {
		// Any failed connect, refused or otherwise, means nothing listens on the port.
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	@Override
	protected TestContainerFactory getTestContainerFactory() {
		return new GrizzlyWebTestContainerFactory();
	}

	@Override
	protected DeploymentContext configureDeployment() {
		return ServletDeploymentContext.forServlet(ServletContainer.class)
				.initParam(ServerProperties.PROVIDER_PACKAGES, "biz.evvimex.middleware.api")
				.addListener(ServletContextListener.class).contextPath("VNCMiddleware").servletPath("rest").build();
	}

	/** an auth_token of the identity-management connector as ApiController.isValidCredential expects it */
	protected static String authToken(final String password) {
		// The token is base64 of user:password:<millis>. The time part makes every token differ
		// even for the same password.
		return Base64.getEncoder().encodeToString((SiteConfig.MiddlewareAdmin.getMiddlewareUsername() + ":" + password + ":"
				+ System.currentTimeMillis()).getBytes());
	}

	protected static String authToken() {
		return authToken(SiteConfig.MiddlewareAdmin.getMiddlewarePassword());
	}

	/** POSTs a JSON body to a path under /rest and returns the body of the reply */
	protected String post(final String path, final String json) {
		return target(path).request().post(Entity.json(json), String.class);
	}

	/** a Full session (header X-VNC-Auth) of a new local account, opened by ServiceOperations without Zimbra */
	protected static String session(final String prefix) {
		final DirectoryData data = DirectoryData.SingletonInstance;
		// The nanoTime suffix gives each call a new address, so repeated runs never meet an
		// existing account.
		final UserAccount account = data.serviceOps.userAccount_createLocal(prefix + System.nanoTime() + "@vnc.local");
		data.commit();
		return data.serviceOps.startSession(account, null, null, false).Id.toString();
	}

	/** stores the target system configuration of type through /migration/config (the stand-ins' admin accounts) */
	protected String configure(final String type, final String url, final String userName, final String password) {
		return post("migration/config", "{\"auth_token\":\"" + authToken() + "\",\"type\":\"" + type + "\",\"protocol\":\"http\","
				+ "\"port\":\"7070\",\"url\":\"" + url + "\",\"userName\":\"" + userName + "\",\"password\":\"" + password
				+ "\",\"dbName\":\"odoo\",\"samlProviderId\":\"1\"}");
	}
}
