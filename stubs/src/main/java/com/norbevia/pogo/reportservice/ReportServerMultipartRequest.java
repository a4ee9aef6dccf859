// Stand-in for the host dispatcher's request that may carry MIME attachments (pogo.reportservice).
package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import javax.mail.internet.InternetHeaders;

public class ReportServerMultipartRequest extends ReportServerRequest
{
    public ReportServerMultipartRequest(RSComponentFactory factory, BIBusEnvelope envelope, InternetHeaders headers,
                                        ReportServerQueue queue, String dispatcherGuid,
                                        InteractiveReportExecutingRequests executingRequests)
    {
        super(factory, envelope, headers, queue, dispatcherGuid, executingRequests);
    }
}
