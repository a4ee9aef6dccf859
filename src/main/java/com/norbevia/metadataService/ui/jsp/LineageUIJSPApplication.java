/*
 * Connects the lineage UI to the JSP dispatcher. The constructor builds the page map file path
 * under WEB-INF. initialize keeps the page manager, and startRequest puts the UIHandler on each
 * request as the "producer" attribute. When a page fails, prepareForErrorPage chooses a message
 * from the exception's cause chain. It then writes that message into an already committed
 * response, or writes a dynamic compilation help page, or attaches an InternalFault to the
 * request's MessageContext.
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
import com.norbevia.metadataService.util.misc.MDSRVLocaleUtils;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Implements JSPs that comprise the Lineage UI
 *
 */
public class LineageUIJSPApplication implements IApplication {

    private static final String                 PAGEMAP_FILE_NM = "masterPageMap.xml";
    private static final String                 PAGEMAP_PARENTFOLDER_NM = "mdsrv";
    
    public LineageUIJSPApplication(ICCLConfiguration config, String serverLocale, String pagemapPath, UIHandler producer) {
        // Example: pagemapPath "/app" with a "/" separator gives
        // "/app/WEB-INF/mdsrv/pagemap/masterPageMap.xml".
        m_pageMapPath = pagemapPath
                      + SystemUtil.FILE_SEPARATOR
                      + "WEB-INF"
                      + SystemUtil.FILE_SEPARATOR
                      + PAGEMAP_PARENTFOLDER_NM
                      + SystemUtil.FILE_SEPARATOR
                      + "pagemap"
                      + SystemUtil.FILE_SEPARATOR
                      + PAGEMAP_FILE_NM;
        m_serverLocale = serverLocale;
        m_producer = producer;
    }
    
    public void initialize(IPageManager pageManager) throws CCLException {
        m_pageManager = pageManager;
    }

    public boolean isInitialized() {
        // Returns false whether or not initialize has run.
        return false;
    }
    
    public String getPageMapPath() {
        return m_pageMapPath;
    }
    
    public void startRequest(HttpServletRequest request) {
        // Stores the handler on the request under the key "producer" for the rest of this request.
        request.setAttribute("producer", m_producer);
    }

    public boolean processRequest(
        HttpServletRequest request,
        HttpServletResponse response)
        throws CCLException {
        return true;
    }

    public void endRequest(HttpServletRequest request) {
    }

    public int prepareForErrorPage(String originalPID, Throwable throwable, HttpServletRequest request, HttpServletResponse response) {
    	// The context comes from the "bibus.context" request attribute, and the fallback path at
    	// the end calls setFault on it, so it has to be present there.
    	MessageContext context = (MessageContext)request.getAttribute("bibus.context");
        // This localized generic message is used unless the cause chain holds a UIException.
        String errorMsg = MDSRVLocaleUtils.getUnknownErrorException(context);
        Throwable dynamicException = null;

        Throwable t = throwable;
        // first, see if the exception has a more meaningful UI exception as a cause
        while (t != null) {
            // The first UIException in the chain wins. For example, a CCLException caused by
            // UIException("bad id") gives errorMsg "bad id", and the fault later wraps the
            // UIException rather than the outer exception.
            if (t instanceof UIException) {
                errorMsg = t.getMessage();
                throwable = t;
                break;
            }
            else if (t instanceof DynamicException) {
                // This keeps the outermost throwable, not t, so the help page prints the whole
                // chain from the top. A DynamicException met before any UIException ends the
                // search, leaving the generic message.
                dynamicException = throwable;
                break;
            }
            t = t.getCause();
        }
                
        // Once the response is committed, only the body can still be written, so the bare message
        // is sent as text; if writing throws, the code falls through to the later steps.
        if (response.isCommitted()) {
            // this is bad news, we are committed already so we must output manually
            try {
                response.getWriter().write(errorMsg);
                return 2;
            }
            catch (Exception e) {}
        }
        if (dynamicException != null) {
            try {
                // If writing the help page throws, control falls through to the fault path below.
                this.dumpDynamicErrorPage(response, dynamicException);
                return 2;
            }
            catch (Exception e) {}
        }
        // well at least an nls error message
        InternalFault inF = new InternalFault(errorMsg, new RuntimeException(errorMsg, throwable));
        context.setFault(inF);
        return 2;
    }

    public String getErrorPageID(HttpServletRequest request) throws CCLRuntimeException {
        // The same page id is returned for every request.
        return "error_pid";
    }

    public void close() {
    }
    
    private void dumpDynamicErrorPage(HttpServletResponse response, Throwable th) throws IOException {
        // The help text is written as raw HTML fragments into the response body.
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
        
        // Walks the cause chain. For each throwable it writes toString() and then each stack frame
        // followed by <br>, with two <br> between throwables. toString() has no <br> after it, so
        // the first frame shares its line.
        while (th != null)
        {
            writer.write(th.toString());
            StackTraceElement[] st = th.getStackTrace();
            for (int i=0; i< st.length; i++) {
                writer.write(st[i].toString());
                writer.write("<br>");
            }
            th = th.getCause();
            writer.write("<br>");
            writer.write("<br>");
        }
    }
    
    private UIHandler       m_producer;
    private String          m_pageMapPath;
    private String          m_serverLocale;
    private IPageManager    m_pageManager;

}
