/*
 * Implements the dispatcher JSP application interface for the UI handler. It computes the page map
 * location from the base path, exposes the handler to each request as the "producer" attribute,
 * and decides how an error raised while serving a page is reported. Initialization, request
 * processing and closing do nothing, and isInitialized always answers false. Errors are either
 * forwarded to a page named by the error_pid request parameter or handled here, by writing text to
 * a committed response, printing a diagnostic page for dynamic compilation failures, or setting an
 * InternalFault on the message context.
 */
package com.norbevia.metadataService.ui.jsp;

import com.norbevia.ccl4j.exceptions.CCLException;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.dispatcherJSP.api.IApplication;
import com.norbevia.dispatcherJSP.api.IPageManager;
import com.norbevia.dispatcherJSP.exceptions.DynamicException;
import com.norbevia.dispatcherJSP.util.SystemUtil;
import com.norbevia.metadataService.ui.UIHandler;
import com.norbevia.metadataService.ui.exceptions.InternalFault;
import com.norbevia.metadataService.ui.exceptions.UIException;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.metadataService.util.misc.MDSRVLocaleUtils;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Dispatcher JSP App for MDSRV: this file is used to initialize the Dispatcher
 * JSP application.
 */

public class UIJSPApplication implements IApplication
{
    private static final String PAGEMAP_FILE_NM       = "masterPageMap.xml";
    private static final String PAGEMAP_PARENTFOLDER_NM = "mdsrv";
    
    private String                    m_pageMapPath;
	private UIHandler m_producer;

    /**
     * Constructor, called by UIHandler
     */
    public UIJSPApplication( ICCLConfiguration config, String serverLocale, String pageMapPath, UIHandler producer)
    {
        super();
        // For example, a base path of /srv/webapps/p2pd with a "/" separator gives
        // /srv/webapps/p2pd/WEB-INF/mdsrv/pagemap/masterPageMap.xml.
        m_pageMapPath = pageMapPath + SystemUtil.FILE_SEPARATOR + 
        		                      "WEB-INF" + SystemUtil.FILE_SEPARATOR +
        		                      PAGEMAP_PARENTFOLDER_NM + SystemUtil.FILE_SEPARATOR + 
        		                      "pagemap" + SystemUtil.FILE_SEPARATOR + 
        		                      PAGEMAP_FILE_NM;
        m_producer = producer;
    }

    /*
    * (non-Javadoc)
    * 
    * @see com.norbevia.dispatcherJSP.api.IApplication#initialize(com.norbevia.dispatcherJSP.api.IPageManager)
    */
    public void initialize( IPageManager pageManager ) throws CCLException
    {
    }

    /*
    * (non-Javadoc)
    * 
    * @see com.norbevia.dispatcherJSP.api.IApplication#isInitialized()
    */
    public boolean isInitialized()
    {
        return false;
    }

    /**
     * @return the pageMapPath
     */
    public String getPageMapPath()
    {
        return m_pageMapPath;
    }

    public void startRequest(HttpServletRequest request)
    {
    	// Pages served for this request can read the owning UIHandler from this attribute.
    	request.setAttribute("producer", m_producer);
    }
    
    public boolean processRequest(HttpServletRequest request, HttpServletResponse response) throws CCLException
    {
    	return true;
    }
    
    public void endRequest( HttpServletRequest request )
    {
        // no operation
    }

    public int prepareForErrorPage(String originalPID, Throwable throwable, HttpServletRequest request, HttpServletResponse response)
    {
        // A non-empty error_pid means the caller named its own error page, so the throwable is
        // attached for that page and 1 is returned; getErrorPageID returns the same pid.
        String errorPid = request.getParameter("error_pid");
        if (errorPid != null && errorPid.length() > 0)
        {
            request.setAttribute("exception", throwable);
            // continue with the requested error page
            return 1;        	
        }
        else
        {
        	// Otherwise the error is handled here. The message context is expected under
        	// bibus.context, and that is where the fault is placed.
        	MessageContext context = (MessageContext) request.getAttribute( "bibus.context" );
    		String errorMsg;
    		// An MDSRVException gets its own localized message; anything else gets the generic
    		// unknown-error text.
    		if (throwable instanceof MDSRVException)
    			errorMsg = MDSRVLocaleUtils.getErrorMessage(throwable, context);
    		else
    			errorMsg = MDSRVLocaleUtils.getUnknownErrorException(context); 

        	UIException uiException = null;
        	Throwable dynamicException = null;

        	// The cause chain is walked from the outermost throwable. The first UIException found
        	// replaces both the message and the throwable reported, while a DynamicException found
        	// first stops the walk and marks the error for the diagnostic page.
        	Throwable cause = throwable;
			while (cause != null) {
				if(cause instanceof UIException) {
					uiException = (UIException)cause;
					errorMsg = uiException.getMessage();
					throwable = uiException;
					break;
        		} else if(cause instanceof DynamicException) {
        			dynamicException = throwable;
    				break;
        		}
        		cause = cause.getCause();
        	}
        	
    		// Once the response is committed no other page can be shown, so the message text is
    		// written straight into it; if writing fails, handling falls through to the later
    		// steps.
    		if(response.isCommitted()) {
            	try {
            		response.getWriter().write(errorMsg);
            		// request handled here
            		return 2;
            	} catch (Exception e) {
            	}
    		}

        	if(dynamicException != null) {
            	try {
            		// If the diagnostic page cannot be written, handling falls through to setting
            		// the fault.
            		dumpDynamicErrorPage(response, dynamicException);
            		return 2;
            	} catch (Exception e) {
            	}
        	}
        	// The fault's cause wraps the reported throwable, so its chain stays attached;
        	// returning 2 tells the caller the error was handled here.
        	InternalFault inF = new InternalFault(errorMsg, new RuntimeException(errorMsg, throwable));
        	context.setFault(inF);
            return 2;
        }
    }

    /**
     * Returns the caller's error_pid when it is non-empty, otherwise the literal pid error_pid.
     */
    public String getErrorPageID(HttpServletRequest request) throws CCLRuntimeException
    {
        String errorPid = request.getParameter("error_pid");
        if (errorPid != null && errorPid.length() > 0)
        {
            return errorPid;
        }
        else
        {
        	return "error_pid";
        }
    }

    public void close()
    {
        // no operation
    }

    /**
     * Writes HTML setup hints, then each throwable in the cause chain with its stack frames,
     * separated by line breaks.
     */
    private void dumpDynamicErrorPage(HttpServletResponse response, Throwable th) throws IOException
    {
		PrintWriter writer = response.getWriter();
		
		writer.write("A dynamic compilation exception was encountered. Please ensure you have undertaken the following");
		writer.write("steps to enable dynamic compilation:");
		writer.write("<ol>");
		writer.write("<li>Replaced the tools.jar in tomcat\\common\\lib with a JDk1.5 tools.jar</li>");
		writer.write("<li>Deleted the jar file containing any precompiled JSP's, [compiledJSP.jar]</li>");
		writer.write("<li>Placed the dynamicJSP.jar in the webapps\\p2pd\\web-inf\\lib directory. This jar file can be obtained by running workflow -e compile, or from the mdsrv dev tar ball</li>");
		writer.write("<li>Placed the dispatcherJSP.properties in webapps\\p2pd\\web-inf\\classes and edited the property");
		writer.write("<i>dispatcherJSP.dev.jspc.source_root_dir.1</i>to point at the root directory of your where your");
		writer.write("jsp files are located. The value should be a fully qualifed path with slashes doubly escaped c:\\blah\\blah\\myjsps");
		writer.write("</li>");
		writer.write("<li>Ensure you have mapped the pid for your jsp in the pagemap file, and its value is a path relative to the");
		writer.write(" value of <i>dispatcherJSP.dev.jspc.source_root_dir.1</i>");
		writer.write("</ol>");
		writer.write("<br>");
		writer.write("Details:");
		writer.write("<br>");

		while(th != null) {
			writer.write(th.toString());
			StackTraceElement[] st = th.getStackTrace();
			for(int i=0;i<st.length;i++) {
				writer.write(st[i].toString());
				writer.write("<br>");
			}
			th = th.getCause();
        	writer.write("<br>");
        	writer.write("<br>");
        }
    }
}
