// Stand-in for the host JSP driver (dispatcherJSP).
package com.norbevia.dispatcherJSP.api;

import com.norbevia.ccl4j.exceptions.CCLException;
import com.norbevia.dispatcherJSP.exceptions.DynamicException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.NameValuePair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.jasper.JasperException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Serves the application's pages. The page map at IApplication.getPageMapPath() is
 * <pageMap><page pid="..." path="..." [contentType="..."]/>...</pageMap>; each path is a JSP relative
 * to the web application root, served as contentType (default text/html). service() takes the HTTP exchange that the dispatcher put on the message
 * context, shows the JSP the request's form fields through getParameter, and includes the page of
 * the pid form field (default lineageMain).
 */
public class DispatcherJSPDriver implements IPageManager
{
	// Message context properties under which the dispatcher hands over the HTTP exchange.
	public static final String HTTP_REQUEST = "host.httpServletRequest";
	public static final String HTTP_RESPONSE = "host.httpServletResponse";

	private IApplication m_application;
	private final Map<String, Element> m_pages;

	private DispatcherJSPDriver(IApplication application, Map<String, Element> pages)
	{
		m_application = application;
		m_pages = pages;
	}

	public static DispatcherJSPDriver getNewDispatcherDriver(IApplication application, String host, int port, String basePath, String dispatcherName, String webAppName)
	{
		Map<String, Element> pages = new HashMap<String, Element>();
		try
		{
			for (Element page : new SAXReader().read(new File(application.getPageMapPath())).getRootElement().elements("page"))
			{
				pages.put(page.attributeValue("pid"), page);
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("The page map " + application.getPageMapPath() + " cannot be read: " + e.getMessage(), e);
		}
		DispatcherJSPDriver driver = new DispatcherJSPDriver(application, pages);
		try
		{
			if (!application.isInitialized())
			{
				application.initialize(driver);
			}
		}
		catch (CCLException e)
		{
			throw new IllegalStateException("The application cannot be initialized: " + e.getMessage(), e);
		}
		return driver;
	}

	public void service(MessageContext context) throws Exception
	{
		HttpServletRequest http = (HttpServletRequest) context.getProperty(HTTP_REQUEST);
		HttpServletResponse response = (HttpServletResponse) context.getProperty(HTTP_RESPONSE);
		if (http == null || response == null)
		{
			throw new IllegalStateException("DispatcherJSPDriver.service: the request is not an HTTP page request");
		}
		HttpServletRequest request = new FormFieldRequest(http, (BIBusEnvelope) context.getProperty("request.envelope"));
		request.setAttribute("bibus.context", context);
		m_application.startRequest(request);
		try
		{
			if (m_application.processRequest(request, response))
			{
				String pid = request.getParameter("pid");
				if (pid == null || pid.length() == 0)
				{
					pid = "lineageMain";
				}
				try
				{
					include(pid, request, response);
				}
				catch (Throwable t)
				{
					while (t instanceof ServletException && t.getCause() != null)
					{
						t = t.getCause();
					}
					if (t instanceof JasperException)
					{
						// a container error without a cause: the page could not be compiled
						t = new DynamicException(t.getMessage(), t);
					}
					if (m_application.prepareForErrorPage(pid, t, request, response) == 1)
					{
						include(m_application.getErrorPageID(request), request, response);
					}
				}
			}
		}
		finally
		{
			m_application.endRequest(request);
		}
	}

	private void include(String pid, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Element page = m_pages.get(pid);
		if (page == null)
		{
			throw new IllegalArgumentException("The page map has no page for pid '" + pid + "'");
		}
		if (!response.isCommitted())
		{
			response.setContentType(page.attributeValue("contentType", "text/html; charset=UTF-8"));
		}
		RequestDispatcher dispatcher = request.getServletContext().getRequestDispatcher("/" + page.attributeValue("path"));
		dispatcher.include(request, response);
	}

	public void dispose()
	{
		if (m_application != null)
		{
			m_application.close();
		}
		m_application = null;
	}

	// The HTTP request with the request envelope's form fields as its parameters.
	private static class FormFieldRequest extends HttpServletRequestWrapper
	{
		private final Map<String, String[]> m_parameters = new LinkedHashMap<String, String[]>();

		FormFieldRequest(HttpServletRequest request, BIBusEnvelope envelope)
		{
			super(request);
			Map<String, List<String>> fields = new LinkedHashMap<String, List<String>>();
			for (NameValuePair field : envelope.getFormFieldValues())
			{
				fields.computeIfAbsent(field.getName(), n -> new ArrayList<String>()).add(field.getValue() == null ? "" : field.getValue());
			}
			for (Map.Entry<String, List<String>> e : fields.entrySet())
			{
				m_parameters.put(e.getKey(), e.getValue().toArray(new String[0]));
			}
		}

		/**
		 * Only the envelope's form fields are visible through this method and the three below:
		 * HttpServletRequestWrapper on its own passes these calls to the wrapped request, but here
		 * the query-string and posted parameters of the HTTP request itself are never returned.
		 */
		public String getParameter(String name)
		{
			String[] values = m_parameters.get(name);
			return values == null ? null : values[0];
		}

		public String[] getParameterValues(String name)
		{
			return m_parameters.get(name);
		}

		public Enumeration<String> getParameterNames()
		{
			return Collections.enumeration(m_parameters.keySet());
		}

		public Map<String, String[]> getParameterMap()
		{
			return Collections.unmodifiableMap(m_parameters);
		}
	}
}
