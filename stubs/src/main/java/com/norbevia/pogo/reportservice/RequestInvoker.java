// Stand-in for the host dispatcher's sender of requests to report-service processes (pogo.reportservice).
package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.pdk.MessageContext;

public class RequestInvoker
{
    protected final RSComponentFactory                 m_componentFactory;
    protected final IRSHandler                         m_handler;
    protected final InteractiveReportExecutingRequests m_executingRequests;

    public RequestInvoker(RSComponentFactory componentFactory, IRSHandler handler,
                          InteractiveReportExecutingRequests executingRequests)
    {
        m_componentFactory = componentFactory;
        m_handler = handler;
        m_executingRequests = executingRequests;
    }

    public void invoke(MessageContext mc)
    {
        throw new UnsupportedOperationException("RequestInvoker.invoke");
    }
}
