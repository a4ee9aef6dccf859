/*
 * Runs the metadata provider's worker processes on top of ProcessManager. configure reads the CCL
 * configuration, connection counts and maximum process count from a Configuration, choosing peak
 * or normal property names by inPeakDemandPeriod, then sets the working directory and calls
 * useNewConfiguration. start(Configuration) corrects the process binary path, optionally prestarts
 * the minimum number of processes, then calls the inherited start(). The prestart flag is read
 * only inside start(Configuration), so setPrestartProcess must be called before it to take effect.
 */
package com.norbevia.metadataService.bibusHandler.mdprovider;

import com.norbevia.metadataService.util.logging.MDSRVLogUtil;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.reportservice.ProcessManager;
import com.norbevia.pogo.reportservice.ReportServerQueueCallback;

import org.dom4j.Element;

public class MDProviderProcessManager  extends ProcessManager
{
    boolean m_prestartProcess = false;
    MDSRVLogUtil m_logUtil = null;
    
    public boolean isPrestartProcess()
	{
		return m_prestartProcess;
	}

	public void setPrestartProcess(boolean prestartProcess)
	{
		this.m_prestartProcess = prestartProcess;
	}

	public MDProviderProcessManager(MDProviderComponentFactory compFactory,
									String serviceName,
									ReportServerQueueCallback callback,
									String[] args,
									Element config,
									String host,
									int port,
									boolean ssl) 
	{
		super(compFactory, serviceName, callback, args, config, host, port, ssl);
		this.m_logUtil = MDSRVLogUtil.getLogUtilInstance();
		
	}
	
	public void start(Configuration configuration) 
	{
		int minProcessCount;
		int maxProcessCount;
		
		correctProcessBinaryPath(configuration.getICCLConfiguration());
		
		minProcessCount = getMinProcessCount();
		maxProcessCount = getMaxProcessCount();
		// These traces show the raw values, before the minimum is clamped below.
		m_logUtil.traceInformative("minimum (linger) process count is: " + minProcessCount );
		m_logUtil.traceInformative("maximum process count is: " + maxProcessCount );
		
		// The minimum never exceeds the maximum: with a minimum of 5 and a maximum of 3, three
		// processes are prestarted.
		minProcessCount = Math.min(minProcessCount, getMaxProcessCount());
		
		if (m_prestartProcess)
		{	
			if (minProcessCount > 0)
			{	
				m_logUtil.traceInformative("prestarting " + minProcessCount + " processes.");
				this.createAnotherProcess(minProcessCount);
			}	
		}	

		start();
	}
	
	public void configure(Configuration configuration) 
	{
		String threadName = "MDSRVProcessManager.configure ";
		
	    Element configurationFromCM = configuration.getCmResponse();
	    // A null response is only logged; the earlier CCL configuration stays in place and the
	    // rest of configure still runs.
	    if(configurationFromCM==null){
            // log it, but don't crash
	    	m_logUtil.unexpectedSituation(threadName + "null configurationFromCM ie configuration.getCmResponse()");
        }else {		
        	setCclConfiguration(configurationFromCM);
        }	
        // Anything other than a case-insensitive "true", including a missing value, selects the
        // normal-period property names.
        boolean isInPeakDemandPeriod = "true".equalsIgnoreCase(configuration.getValue("inPeakDemandPeriod"));
        int affineConnections;
        int nonAffineConnections;
  
        // Integer.parseInt throws NumberFormatException for a missing or non-numeric value, so if
        // either connection count fails, none of the connection, content manager or maximum
        // process updates happen.
        try
        {
			if (isInPeakDemandPeriod)
			{	
				affineConnections = getIntConfigProperty(configuration, "mdsrvPeakAffineConnections");
				nonAffineConnections = getIntConfigProperty(configuration, "mdsrvPeakNonAffineConnections");
			} else
			{
				affineConnections = getIntConfigProperty(configuration, "mdsrvAffineConnections");
				nonAffineConnections = getIntConfigProperty(configuration, "mdsrvNonAffineConnections");
			}
			updateConnectionsPerProcess(affineConnections, nonAffineConnections);
			updateActiveCM(configuration.getValue("contentManager"));
			
			
			// Kept as a separate try so that a bad maximum process value leaves the connection and
			// content manager updates already applied.
			try { //mdsrvPeakMaximumProcesses
				int maxProcess;
				if (isInPeakDemandPeriod)
				{	
					maxProcess = getIntConfigProperty(configuration, "mdsrvPeakMaximumProcesses");
				} else
				{
					maxProcess = getIntConfigProperty(configuration, "mdsrvMaximumProcesses");
				}
				setMaxProcessCount(maxProcess);
			} catch(NumberFormatException e) 
			{
			    m_logUtil.unexpectedHandledException(threadName + "Configuration property 'mdsrvMaximumProcesses' did not return an integer.  Ignoring configuration update", e);
			}
			
		} catch(NumberFormatException e) 
		{
		    m_logUtil.unexpectedHandledException(threadName + "Configuration connection properties did not return integers.  Ignoring configuration update", e);
		}
		
		// Outside both try blocks, so the working directory and useNewConfiguration are applied
		// even when the numeric updates were skipped.
		setWorkingDirectory(configuration.getICCLConfiguration().resolveEffectivePath("../bin"));

		useNewConfiguration();
	}
	static int getIntConfigProperty(Configuration configuration, String propertyName)
	{
		return Integer.parseInt(configuration.getValue(propertyName));
	}

}
