/*
 * Carries one incoming SOAP request through to a metadata-provider process and turns its outcomes
 * into either a saved response or a fault set on the MessageContext. invoke checks the
 * conversation context, obtains a ReportServerRequest from the handler's in-progress map or from
 * the factory, assigns affinity from the SOAP action and sends it with one retry. It then either
 * reserves the request for later calls or removes it from the in-progress map. Requests that reach
 * sending are added to the context's clean list so they are released after the reply.
 * setCnRequestInfo, setReportServerPath, setCleanListName and configure supply the keys, path and
 * GUID that invoke relies on, so they must run first.
 */
package com.norbevia.metadataService.bibusHandler.mdprovider;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.RequestAffinity;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.capacity.ServiceCapacityConfiguration;
import com.norbevia.pogo.capacity.ServiceCapacityMediator;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.monitoring.RequestInfo;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.reportservice.CancelledRequestException;
import com.norbevia.pogo.reportservice.IRSHandler;
import com.norbevia.pogo.reportservice.NoConnectionException;
import com.norbevia.pogo.reportservice.ProcessManager;
import com.norbevia.pogo.reportservice.ProcessShutdownException;
import com.norbevia.pogo.reportservice.RSComponentFactory;
import com.norbevia.pogo.reportservice.ReportServerRequest;
import com.norbevia.pogo.reportservice.RequestInvoker;
import com.norbevia.pogo.reportservice.ServiceStoppedException;

import java.rmi.NoSuchObjectException;
import java.util.List;

import javax.mail.internet.InternetHeaders;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class MDProviderRequestInvoker extends RequestInvoker
{
    private static final Logger category = Hierarchy.getDefaultHierarchy().getLoggerFor(MDProviderRequestInvoker.class.getName());

    private final IRSHandler reportServerHandler;

    /**
     * Passed to every setAffinity call; stays 0 unless setDefaultTimeout is called.
     */
    private long defaultTimeout;

    private String dispatcherGuid;

    /**
     * Message-context property key under which getRequest stores each request's RequestInfo.
     */
    private String cnRequestInfo;

    /**
     * Applied only to newly created requests; sendRequest sets the path to /mdprovider before each
     * send.
     */
    private String reportServerPath;

    /**
     * Message-context property key of the List that registerCleanable appends to.
     */
    private String cleanListName;
    private RSComponentFactory compFactory;
    private final InteractiveReportExecutingRequests executingRequests;

    public MDProviderRequestInvoker(RSComponentFactory compFactory, IRSHandler handler, InteractiveReportExecutingRequests executingRequests) 
    {
		super(compFactory, handler, executingRequests);
        this.compFactory = compFactory;
        reportServerHandler = handler;
        this.executingRequests = executingRequests;
	}
    
    @Override
    public void invoke(MessageContext mc)
    {
        BIBusEnvelope envelope = (BIBusEnvelope) mc.getProperty("request.envelope");
        InternetHeaders headers = (InternetHeaders) mc.getProperty("request.headers");
        String action = (String) mc.getProperty("request.soapaction");
        // Set to true up front; assignAffinity later sets it to false for absolute and control
        // actions.
        mc.setProperty("RSReportRequest", Boolean.TRUE);
        // A control or absolute action needs an existing conversation: an action ending in
        // .control with process ID -1 gets the missingConversationContext fault, and nothing is
        // fetched or sent.
        if ((envelope.getConversationContextProcessID() == -1)
            && (action.endsWith(".control") || action.endsWith(".absolute")))
        {
            mc.setFault(new Fault(getReportServerHandler().constructMessageID("missingConversationContext")));
            return;
        }

        // On Linux ppc64le, fail early when no process manager is available
        String OS = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();
        // On this platform, a missing process manager ends the call with a fault before any
        // request is fetched or any capacity is reported.
        if (OS.equals("linux") && arch.equals("ppc64le"))
        {
            ProcessManager processManager = getReportServerHandler().getProcessManager();
            if (processManager == null)
            {
                mc.setFault(new Fault("BmtMDProviderMain process is not available"));
                return;
            }
        }

        ReportServerRequest aRequest = null;
        ServiceCapacityConfiguration scc = (ServiceCapacityConfiguration)mc.getProperty("batchReportServerCapacityConfiguration");

        try
        {
            // A cancelled request returns before the capacity try block, so neither capacity
            // notification happens for it.
            aRequest = getRequest(mc, envelope, headers);
        }
        catch (CancelledRequestException exception)
        {
            mc.setFault(new Fault(exception.getMessage()));
            return;
        }
        try
        {
        	// Paired with the notification in the finally block, which runs on every return below,
        	// including send failures and invalid responses.
        	notifyCapacityChange(scc, -1);
            assignAffinity(action, aRequest, mc);

            try
            {
                // A false return means sendRequest has already set a fault and queued the request
                // for cleanup.
                if (!sendRequest(aRequest, mc))
                {
                    return;
                }
            }
            catch (CommandExecutionException commandException)
            {
                category.debug("sendRequest() threw a CommandExecutionException... retrying request", commandException);
                // If we get an exception here from send request, the proxy is corrupt.
                // We must destroy it and get a new one.
                aRequest.setRecycleOnly(false);
                // Cleaning and reclaiming happen under the request's lock, and claimRequest
                // reattaches the request to the same envelope, headers and request ID before the
                // resend.
                synchronized (aRequest)
                {
                    aRequest.clean(mc);
                    aRequest.claimRequest(envelope, headers, aRequest.getRequestID());
                }
                try
                {
                    if (!sendRequest(aRequest, mc))
                    {
                        return;
                    }
                }
                catch (CommandExecutionException anotherCommandException)
                {
                    category.debug("sendRequest() threw a CommandExecutionException AGAIN", anotherCommandException);
                    // We have retried once. If we get the exception again then we will exit with a fault below
                }
            }

            // The request could be removed if the process has died or if there is a timeout
            boolean validResponse = aRequest.saveResponse(mc);

            // receivedResponse decides the fault: a reply that cannot be used gives badResponse,
            // and no reply gives noResponse. In either case the request leaves the in-progress map
            // and skips the configuration check and finishRequest.
            if (!validResponse)
            {
                if (aRequest.receivedResponse())
                {
                    // The server is responding with an invalid response
                    // which is probably an error message
                    mc.setFault(new Fault(getReportServerHandler().constructMessageID("badResponse")));
                }
                else
                {
                    // The server is unable to send a response at all
                    mc.setFault(new Fault(getReportServerHandler().constructMessageID("noResponse")));
                    category.error(DispatcherStrings.getInstance().getString("RequestInvoker.noResponse"));
                }
                reportServerHandler.getInProgressRequests().remove(aRequest);
                registerCleanable(mc, aRequest);
                return;
            }

            // Runs before finishRequest, so a process that reports CCL-SRV-0506 is reconfigured
            // whether the request is then reserved or released.
            checkForMissingConfiguration(aRequest);
            finishRequest(aRequest);
            registerCleanable(mc, aRequest);
        }
        finally
        {
        	notifyCapacityChange(scc, 1);
        }
    }
    
    /**
     * Does nothing when the context had no capacity configuration or when the handler's capacity
     * is still -1. Otherwise it publishes current capacity minus request usage, so 10 and 4 give
     * 6, using the handler's figures at the time of the call.
     */
    public void notifyCapacityChange(ServiceCapacityConfiguration serviceCapacityChange, int change)
    {
    	if (serviceCapacityChange!=null)
    	{
	    	int requestUsage = reportServerHandler.getRequestUsage();
	    	int capacity = reportServerHandler.getCurrentCapacity();
	    	// check for capacity to have been set.
	    	if (capacity!=-1)
	    	{
	    		serviceCapacityChange.capacity = capacity-requestUsage;
	    		ServiceCapacityMediator.getInstance().notify(serviceCapacityChange);
	    	}
    	}
    }
    /**
    * Access method for the reportServer property.
    */
   protected IRSHandler getReportServerHandler()
   {
       return reportServerHandler;
   }

   /**
    * ABSOLUTE and CONTROL also clear the RSReportRequest flag, HIGH and SESSION keep it, and any
    * other result is set as NONE. Every case uses the same default timeout.
    */
   private void assignAffinity(String action, ReportServerRequest aRequest, MessageContext mc)
   {
      RequestAffinity affinity = RequestAffinity.determineAffinity(action);
      if (affinity == RequestAffinity.ABSOLUTE)
      {
          aRequest.setAffinity(RequestAffinity.ABSOLUTE, getDefaultTimeout());
          mc.setProperty("RSReportRequest", Boolean.FALSE);
      }
      else if (affinity == RequestAffinity.CONTROL)
      {
          mc.setProperty("RSReportRequest", Boolean.FALSE);
          aRequest.setAffinity(RequestAffinity.CONTROL, getDefaultTimeout());
      }
      else if (affinity == RequestAffinity.HIGH)
      {
          aRequest.setAffinity(RequestAffinity.HIGH, getDefaultTimeout());
      }
      else if (affinity == RequestAffinity.SESSION)
      {
          aRequest.setAffinity(RequestAffinity.SESSION, getDefaultTimeout());
      }
      else
      {
           aRequest.setAffinity(RequestAffinity.NONE, getDefaultTimeout());
      }
   }

    /**
     * Set the defaultTimeout
     */
    public void setDefaultTimeout(long newDefaultTimeout)
    {
        defaultTimeout = newDefaultTimeout;
    }

    /**
     * Get the defaultTimeout
     */
    public long getDefaultTimeout()
    {
        return defaultTimeout;
    }

    /**
     * Reuses the request from the handler's in-progress map when fetchReportServerRequest returns
     * one; otherwise it builds a new one through the factory. Only new requests get
     * reportServerPath and the message attachments. Every returned request gets a fresh
     * RequestInfo, the same object stored in the context under cnRequestInfo.
     */
    protected ReportServerRequest getRequest(MessageContext mc, BIBusEnvelope envelope, InternetHeaders headers) throws CancelledRequestException
    {
        RequestInfo requestTimeInfo = new RequestInfo();
        mc.setProperty(cnRequestInfo, requestTimeInfo);

        ReportServerRequest aRequest = reportServerHandler.getInProgressRequests().fetchReportServerRequest(envelope, headers);
        if (aRequest == null)
        {
            category.debug("Request not found in-progress map or request is in use.  Using new instance of ReportServerRequest");
            aRequest = createServerRequest(mc, envelope, headers, getDispatcherGuid());
            aRequest.setRequestPath(reportServerPath);        
            aRequest.setRequestAttachments(mc);
        }
        aRequest.setRequestInfo(requestTimeInfo);
        return aRequest;
    }

    /**
     * Goes through the factory, so with MDProviderComponentFactory the envelope's conversation
     * context ID is set and an MDProviderRequest is returned.
     */
    protected ReportServerRequest createServerRequest(MessageContext mc, BIBusEnvelope envelope, InternetHeaders headers, String dispatcherGuid)
    {
    	return compFactory.newReportServerRequest(mc, envelope, headers, reportServerHandler.getReportServerQueue(), 
    			dispatcherGuid, executingRequests);
    }

    /**
     * Returns true after a successful send and also after a SoapFaultException, leaving the
     * response handling in invoke to judge the reply. Missing-process, no-connection,
     * stopped-service and shutdown failures each set their own fault, remove the request and queue
     * it for cleanup, then return false. CommandExecutionException is not caught, so invoke can
     * retry.
     */
    private boolean sendRequest(ReportServerRequest aRequest, MessageContext mc) throws CommandExecutionException
    {
        try {
        	aRequest.setRequestPath("/mdprovider");
            aRequest.sendRequest();
        }
        catch (NoSuchObjectException anotherRequestedProcessNotFound)
        {
            mc.setFault(new Fault(getReportServerHandler().constructMessageID("missingProcess")));
            cleanupRequest(mc, aRequest);
            return false;
        }
        catch (SoapFaultException sfe) {
            // ignore - RS faults are expected, and are handled below
        }
        catch (NoConnectionException anotherConnectionException)
        {
            mc.setFault(new Fault("NO_PROCESS"));
            cleanupRequest(mc, aRequest);
            return false;
        }
        catch (ServiceStoppedException sse)
        {
            mc.setFault(new Fault("AbortIfSuspendedHandler.serviceStopped"));
            cleanupRequest(mc, aRequest);
            return false;
        }
        catch (ProcessShutdownException pse)
        {
            mc.setFault(new Fault(getReportServerHandler().constructMessageID("missingProcess")));
            cleanupRequest(mc, aRequest);
            return false;
        }
        return true;
    }

    private void registerCleanable(MessageContext aMessageContext, ReportServerRequest aRequest)
    {
        // Register the request in the message context since it must be freed (returned to the pool)
        // after the response is sent back to the client
        List cleanables = (List) aMessageContext.getProperty(cleanListName);
        // The List must already be in the context under cleanListName; if it is absent, the cast
        // yields null and add throws NullPointerException.
        cleanables.add(aRequest);
    }

    /**
     * Performs the same removal and registration that invoke does for an invalid response.
     */
    private void cleanupRequest(MessageContext mc, ReportServerRequest aRequest)
    {
        reportServerHandler.getInProgressRequests().remove(aRequest);
        registerCleanable(mc, aRequest);
    }

    /**
     * A reserved request is put back in the in-progress map and marked recycle-only for the later
     * release. A finished one is removed, and it is marked with override status only if it had
     * been in the map.
     */
    private void finishRequest(ReportServerRequest aRequest)
    {
        // If in progress then reserve it (and set this so that release will handle it correctly)
        // Otherwise remove it and release it here
        if (aRequest.isInProgress())
        {
            if (category.isDebugEnabled())
            {
                category.debug(aRequest + " is in progress.  Reserving the request instance");
            }
            reportServerHandler.getInProgressRequests().put(aRequest);
            aRequest.setRecycleOnly(true);
        }
        else
        {
            ReportServerRequest removedRequest = reportServerHandler.getInProgressRequests().remove(aRequest);
            if (category.isDebugEnabled())
            {
                if (removedRequest != null)
                {
                    category.debug(aRequest + " is complete.  Removed request instance from the in-progress map");
                }
                else
                {
                    category.debug(aRequest + " is complete and request instance was not in the in-progress map");
                }
            }
            if (removedRequest != null)
            {
                removedRequest.setOverrideStatus(true);
            }
		}
	}

    /**
     * Reconfigures the serving process only when a response envelope exists and its fault string
     * starts with CCL-SRV-0506; a null envelope or any other fault string is only logged at debug
     * level.
     */
    protected void checkForMissingConfiguration(ReportServerRequest aRequest)
    {
        BIBusEnvelope responseEnvelope = aRequest.getResponseEnvelope();
        if (responseEnvelope == null)
        {
            category.debug("Can't check for missing warp configuration since no response was received");
        }
        else
        {
            String faultString = responseEnvelope.getFaultString();
            if (faultString != null && faultString.startsWith("CCL-SRV-0506"))
            {
                int processID = aRequest.getProcessID();
                reportServerHandler.getProcessManager().reconfigureProcess(processID);
            }
            else
            {
                category.debug("Can't check for missing warp configuration since the fault string CCL-SRV-0506 was not found");
            }
        }
    }

    /**
     * Set the dispatcherGuid
     */
    public synchronized void setDispatcherGuid(String guid)
    {
        this.dispatcherGuid = guid;
    }

    /**
     * Get the dispatcherGuid
     */
    protected synchronized String getDispatcherGuid()
    {
        return this.dispatcherGuid;
    }

    public void setCnRequestInfo(String requestInfo)
    {
        this.cnRequestInfo = requestInfo;
    }

    public void setReportServerPath(String reportServerPath)
    {
        this.reportServerPath = reportServerPath;
    }

    public void setCleanListName(String cleanListName)
    {
        this.cleanListName = cleanListName;
    }

    public void configure(Configuration configuration)
    {
        // Takes this node's GUID; the synchronized accessors make it visible to the request
        // threads that read it in getRequest.
        setDispatcherGuid(NodeID.getSelf().getGuid());

        long queueLimit = -1;
        if (queueLimit != -1)
        {
            setDefaultTimeout(queueLimit);
        }
    }
}
