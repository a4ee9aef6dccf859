// Stand-in for the host dispatcher's sender of requests to report-service processes (pogo.reportservice).
package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.pdk.MessageContext;

public class RequestInvoker
{
    // The service's invoker overrides invoke, so the base keeps nothing.
    public RequestInvoker(RSComponentFactory componentFactory, IRSHandler handler,
                          InteractiveReportExecutingRequests executingRequests)
    {
    }

    public void invoke(MessageContext mc)
    {
        throw new UnsupportedOperationException("RequestInvoker.invoke");
    }
}
