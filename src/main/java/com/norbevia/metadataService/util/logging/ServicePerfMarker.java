/*
 * Ties performance markers to the "Perf.MDSRV" logger, fetched once at class load, and ends each
 * marker with the status that pairs with its starting action. If the logger cannot be obtained, an
 * unchecked exception is thrown and the class fails to load.
 */
package com.norbevia.metadataService.util.logging;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.indications.LogPerfIndication;
import com.norbevia.indications.LogTypedLogger;

public class ServicePerfMarker extends PerfMarker
{
    private static final LogTypedLogger PERF_LOGGER_HANDLER;
    
    static
    {
        try
        {
            PERF_LOGGER_HANDLER = LogTypedLogger.getInstance("Perf.MDSRV", LogPerfIndication.class); //$NON-NLS-1$
        }
        catch(Exception e)
        {
            throw new CCLRuntimeException(e, e.getMessage());
        }
    }

    public ServicePerfMarker( String message, String action )
    {
        super( message, action, PERF_LOGGER_HANDLER);
    }
    
    public void endPerf()
    {
        if( isEnabled() )
        {   
            // Map the starting status to its matching end status
            String s = getStatus();
            String sStatus = null;
            // For example, "CALL" ends as "RETURN" and "ENTER" as "EXIT"; "BEGIN" or any other
            // start ends as "FINISH".
            if ("CALL".equals(s)) sStatus="RETURN"; //$NON-NLS-1$
            else if ("ENTER".equals(s)) sStatus="EXIT"; //$NON-NLS-1$ //$NON-NLS-2$
            else sStatus = "FINISH"; //$NON-NLS-1$
            // A null message is passed as the ending log data.
            endPerf(null, sStatus);
        }
    }
}
