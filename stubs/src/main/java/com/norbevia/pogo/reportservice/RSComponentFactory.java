// Stand-in for the host dispatcher's factory of report-service components (pogo.reportservice).
package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import javax.mail.internet.InternetHeaders;

import org.dom4j.Element;

/**
 * A service subclasses it to make its own versions of the components.
 */
public class RSComponentFactory
{
    private IRSHandler m_handler;

    public IRSHandler getHandler()
    {
        return m_handler;
    }

    public void setHandler(IRSHandler handler)
    {
        m_handler = handler;
    }

    public ReportServerQueue newReportServerQueue()
    {
        return new ReportServerQueue();
    }

    public InteractiveReportExecutingRequests newInteractiveReportExecutingRequests()
    {
        return new InteractiveReportExecutingRequests();
    }

    public RequestInvoker newRequestInvoker(InteractiveReportExecutingRequests executingRequests)
    {
        return new RequestInvoker(this, getHandler(), executingRequests);
    }

    public ProcessManager newProcessManager(String procManThreadName, ReportServerQueue reportServerQueue,
                                            String[] args, Element targetElement,
                                            String reportServerHost, int reportServerPort, boolean usessl)
    {
        return new ProcessManager(this, procManThreadName, reportServerQueue, args, targetElement,
                                  reportServerHost, reportServerPort, usessl);
    }

    public ProcessFacade newProcessFacade(String[] args, Element config, String host, int port, boolean ssl, int pid,
                                          ReportServerQueueCallback callback, int maxAffineConnectionCount,
                                          int maxNonAffineConnectionCount, Element cclconfig,
                                          ProcessManager theManager) throws Exception
    {
        return new ProcessFacade(this, args, config, host, port, ssl, pid, callback, maxAffineConnectionCount,
                                 maxNonAffineConnectionCount, cclconfig, theManager);
    }

    public ReportServerProcess newReportServerProcess(String[] args, String workingDir)
    {
        return new ReportServerProcess(args, workingDir);
    }

    public ReportServerInProgressRequests newReportServerInProgressRequests()
    {
        return new ReportServerInProgressRequests(getHandler());
    }

    public ReportServerRequest newReportServerRequest(MessageContext mc, BIBusEnvelope envelope, InternetHeaders headers,
                                                      ReportServerQueue queue, String dispatcherGuid,
                                                      InteractiveReportExecutingRequests executingRequests)
    {
        return new ReportServerRequest(this, envelope, headers, queue, dispatcherGuid, executingRequests);
    }
}
