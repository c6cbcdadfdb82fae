/*
 * Ties the WAMP endpoint to the web application's lifecycle. At startup it reloads the stored
 * target system configurations into the shared directory data, then starts the default WAMP
 * interface only when HasZimbra is set. At shutdown it stops that interface.
 */
package biz.evvimex.middleware.api;

import biz.evvimex.middleware.api.connector.controller.MigrationHelper;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.logging.Log;

import javax.servlet.ServletContextEvent;
import javax.servlet.annotation.WebListener;

@WebListener
public class ServletContextListener implements javax.servlet.ServletContextListener
{
	public void contextDestroyed(ServletContextEvent sce)
	{
		sce.getServletContext().log("destroyed : " + sce.getSource());

		// Does nothing when no interface was started, so this also works when HasZimbra was false.
		WAMPInterface.stopDefaultInterface();

		Log.debug("ServletContextListener", "destroyed");
	}

	public void contextInitialized(ServletContextEvent sce)
	{
		sce.getServletContext().log("initialized : " + sce.getSource());

		MigrationHelper.reloadStoredTargetSystemConfigurations(DirectoryData.SingletonInstance);
		if (DirectoryData.SingletonInstance.HasZimbra)
			WAMPInterface.startDefaultInterface();

		Log.debug("ServletContextListener", "initialized");
	}
}
