// Stand-in for the host JSP driver (dispatcherJSP).
package com.norbevia.dispatcherJSP.api;

import com.norbevia.ccl4j.exceptions.CCLException;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// The application whose pages the driver serves.
public interface IApplication
{
	void initialize(IPageManager pageManager) throws CCLException;

	boolean isInitialized();

	String getPageMapPath();

	void startRequest(HttpServletRequest request);

	// false stops the request.
	boolean processRequest(HttpServletRequest request, HttpServletResponse response) throws CCLException;

	void endRequest(HttpServletRequest request);

	// 1 = render the page named by getErrorPageID, 2 = handled by the application.
	int prepareForErrorPage(String originalPID, Throwable throwable, HttpServletRequest request, HttpServletResponse response);

	String getErrorPageID(HttpServletRequest request) throws CCLRuntimeException;

	void close();
}
