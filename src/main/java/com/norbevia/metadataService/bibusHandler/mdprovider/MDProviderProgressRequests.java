/*
 * Tracks in-progress report server requests for the metadata provider through
 * ReportServerInProgressRequests. remove only delegates to the superclass, and configure parses
 * mdsrvExecutionTimeLimit for tracing without storing or applying it.
 */
package com.norbevia.metadataService.bibusHandler.mdprovider;

import com.norbevia.metadataService.util.logging.MDSRVLogUtil;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.reportservice.IRSHandler;
import com.norbevia.pogo.reportservice.ReportServerInProgressRequests;
import com.norbevia.pogo.reportservice.ReportServerRequest;

public class MDProviderProgressRequests extends ReportServerInProgressRequests 
{
    
    MDSRVLogUtil m_logUtil = null;
    
    public MDProviderProgressRequests(IRSHandler reportServerHandler)
{
        super(reportServerHandler);
        
        this.m_logUtil = MDSRVLogUtil.getLogUtilInstance();
    }
    
    @Override
    public ReportServerRequest remove(ReportServerRequest request) 
    {
    	return super.remove(request);
    }
    
    public void configure(Configuration configuration) 
    {
        // Only validates and traces the configured execution time limit
        String threadName = "MDSRVInProgressRequests.configure ";
    	
        try {
            // A missing or non-numeric value makes Integer.parseInt throw NumberFormatException,
            // which is logged as a handled exception; in neither case does any state change.
            int executionLimit = Integer.parseInt(configuration.getValue("mdsrvExecutionTimeLimit"));
            // The guard avoids building the message string when informative tracing is off.
            if (m_logUtil.isTraceInformativeEnabled())
            {
    		    m_logUtil.traceInformative(threadName + "Using execution time limit (in seconds) -> " + executionLimit);
            }
	    
	    } catch(NumberFormatException e) 
	    {
	        m_logUtil.unexpectedHandledException(threadName + "Configuration property 'mdsrvExecutionTimeLimit' did not return an integer.  Ignoring configuration update", e);
	    }
    }
}
