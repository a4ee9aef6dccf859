/*
 * Supplies the metadata-provider versions of the report service components, each method building
 * one object and passing in this factory wherever the constructor takes one. The invoker and the
 * in-progress tracker cast getHandler() to MDSRVHandler, so the installed handler must be of that
 * type or a ClassCastException results. newProcessFacade casts its manager to
 * MDProviderProcessManager, which holds when that manager came from newProcessManager here.
 * Request objects are built only after the envelope's conversation context ID has been set from
 * its tracking request context.
 */
package com.norbevia.metadataService.bibusHandler.mdprovider;

import com.norbevia.metadataService.bibusHandler.MDSRVHandler;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.reportservice.ProcessFacade;
import com.norbevia.pogo.reportservice.ProcessManager;
import com.norbevia.pogo.reportservice.RSComponentFactory;
import com.norbevia.pogo.reportservice.ReportServerInProgressRequests;
import com.norbevia.pogo.reportservice.ReportServerProcess;
import com.norbevia.pogo.reportservice.ReportServerQueue;
import com.norbevia.pogo.reportservice.ReportServerQueueCallback;
import com.norbevia.pogo.reportservice.ReportServerRequest;
import com.norbevia.pogo.reportservice.RequestInvoker;

import javax.mail.internet.InternetHeaders;

import org.dom4j.Element;

public class MDProviderComponentFactory extends RSComponentFactory
{
	public RequestInvoker newRequestInvoker(InteractiveReportExecutingRequests executingRequests)
	{
		// The invoker keeps this factory, so its own createServerRequest comes back to
		// newReportServerRequest below.
		return new MDProviderRequestInvoker(this, (MDSRVHandler) getHandler(), executingRequests);
	}

	public ProcessManager newProcessManager(String procManThreadName,
											ReportServerQueue reportServerQueue,
											String[] args, Element targetElement,
											String reportServerHost, int reportServerPort,
											boolean usessl)
	{
		// The queue argument fills the manager constructor's ReportServerQueueCallback parameter.
		return new MDProviderProcessManager(this, procManThreadName, reportServerQueue, args, targetElement, reportServerHost,reportServerPort,usessl);
	}

	public ProcessFacade newProcessFacade(String[] args,
										  Element config,
										  String host,
										  int port,
										  boolean ssl,
										  int pid,
										  ReportServerQueueCallback callback,
										  int maxAffineConnectionCount,
										  int maxNonAffineConnectionCount,
										  Element cclconfig,
										  ProcessManager theManager)
										  throws Exception
	{
		return new MDProviderProcessFacade(this, args, config, host, port, ssl, pid, callback, maxAffineConnectionCount, maxNonAffineConnectionCount, cclconfig, (MDProviderProcessManager)theManager);
	}

	public ReportServerProcess newReportServerProcess(String[] args,
													  String workingDir)
	{
		return new MDProviderProcess(args, workingDir);
	}

	public ReportServerInProgressRequests newReportServerInProgressRequests()
	{
		return new MDProviderProgressRequests((MDSRVHandler)getHandler());
	}

	@Override
	public ReportServerRequest newReportServerRequest(
													MessageContext mc,
													BIBusEnvelope envelope,
													InternetHeaders headers,
													ReportServerQueue queue,
													String dispatcherGuid,
													InteractiveReportExecutingRequests executingRequests)
{
		// Runs before construction, so the request sees the tracking context as its conversation
		// context; the caller's envelope is changed as well.
		envelope.setConversationContextID(envelope.getTrackingRequestContext());
		return new MDProviderRequest(this, envelope, headers, queue, dispatcherGuid, executingRequests);
	}
}
