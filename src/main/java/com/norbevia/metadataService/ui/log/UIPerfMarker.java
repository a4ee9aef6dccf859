/*
 * Performance markers for the UI handler, bound to a performance logger resolved once at class
 * load. If that lookup fails, a CCLRuntimeException is thrown and the class cannot initialise.
 */
package com.norbevia.metadataService.ui.log;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.indications.LogPerfIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.metadataService.util.logging.PerfMarker;

public final class UIPerfMarker extends PerfMarker
{
	private static final LogTypedLogger PERF_LOGGER_UI_HANDLER;
	
	
	static
	{
		LogTypedLogger tempPERF_LOGGER_UI_HANDLER = null;
		
		try
		{	
			tempPERF_LOGGER_UI_HANDLER = LogTypedLogger.getInstance("Perf.MDSRV.UIHANDLER", LogPerfIndication.class);
		}
		catch(Exception e)
		{
			throw new CCLRuntimeException(e, e.getMessage());
		}

		PERF_LOGGER_UI_HANDLER = tempPERF_LOGGER_UI_HANDLER;
	}
	
	
	
	public UIPerfMarker(String message)
	{
		super(message, PERF_LOGGER_UI_HANDLER);
	}

}
