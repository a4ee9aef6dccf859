/*
 * Multipart report server request for the metadata provider; the constructor forwards everything
 * to ReportServerMultipartRequest. MDProviderComponentFactory.newReportServerRequest builds it
 * after setting the envelope's conversation context ID.
 */
package com.norbevia.metadataService.bibusHandler.mdprovider;

import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.reportservice.ReportServerMultipartRequest;
import com.norbevia.pogo.reportservice.ReportServerQueue;

import javax.mail.internet.InternetHeaders;

public class MDProviderRequest extends ReportServerMultipartRequest
{
	public MDProviderRequest(MDProviderComponentFactory factory,
			BIBusEnvelope anEnvelope, InternetHeaders headers,
			ReportServerQueue queue, String dispatcherGuid,
			InteractiveReportExecutingRequests executingRequests) 
	{
		super(factory, anEnvelope, headers, queue, dispatcherGuid, executingRequests);
		
	}
}
