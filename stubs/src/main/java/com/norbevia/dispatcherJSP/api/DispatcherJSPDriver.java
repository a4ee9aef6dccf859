// Stand-in for the host JSP driver (dispatcherJSP).
package com.norbevia.dispatcherJSP.api;

import com.norbevia.pogo.pdk.MessageContext;

public class DispatcherJSPDriver
{
	private IApplication m_application;

	private DispatcherJSPDriver(IApplication application)
	{
		m_application = application;
	}

	public static DispatcherJSPDriver getNewDispatcherDriver(IApplication application, String host, int port, String basePath, String dispatcherName, String webAppName)
	{
		return new DispatcherJSPDriver(application);
	}

	public void service(MessageContext context) throws Exception
	{
		throw new UnsupportedOperationException("DispatcherJSPDriver.service");
	}

	public void dispose()
	{
		m_application = null;
	}
}
