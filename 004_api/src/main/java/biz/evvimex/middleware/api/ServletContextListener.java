package biz.evvimex.middleware.api;

import biz.evvimex.middleware.core.logging.Log;

import javax.servlet.ServletContextEvent;
import javax.servlet.annotation.WebListener;

@WebListener
public class ServletContextListener implements javax.servlet.ServletContextListener
{
	private static WAMPInterface wampInterface;

	public void contextDestroyed(ServletContextEvent sce)
	{
		sce.getServletContext().log("destroyed : " + sce.getSource());

		if (wampInterface != null)
		{
			wampInterface.stop();
			wampInterface = null;
		}

		Log.debug("ServletContextListener", "destroyed");
	}

	public void contextInitialized(ServletContextEvent sce)
	{
		sce.getServletContext().log("initialized : " + sce.getSource());

		WAMPInterface.startDefaultInterface();

		Log.debug("ServletContextListener", "initialized");
	}
}
