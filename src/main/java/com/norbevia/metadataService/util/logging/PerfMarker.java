package com.norbevia.metadataService.util.logging;

import com.norbevia.cclcorej.util.CCLResourceCounterSet;
import com.norbevia.indications.LogPerfIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.metadataService.util.misc.MDSRVVersionInfo;

/**
 * Abstract class for performance logging
 */
public abstract class PerfMarker {
    /**
     * The indication and the counter set are non-null only if the logger was enabled at DEBUG when
     * the marker was constructed.
     */
    private LogPerfIndication      m_overallPerfIndication   = null;
    private CCLResourceCounterSet  m_overallCntSet     = null;
    private LogTypedLogger         m_logger = null;

    /**
     * Constructor
     * 
     * @param message Description of operation being instrumented
     * @param action Action perfomed, i.e. BEGIN, FINISH, CALL, RETURN
     * @param logger Logger to use
     */
    public PerfMarker( String message, String action, LogTypedLogger logger ){
        this.m_logger = logger;
        // Always starts at level 10000, the same value as MDSRVLogUtil.IPF_LEVEL_DEBUG.
        startPerf( action, 10000, message ); // 10000 = IPF debug level
    }

    /**
     * Constructor
     * 
     * @param message Description of operation being instrumented
     * @param logger Logger to use
     */
    public PerfMarker( String message, LogTypedLogger logger ){
        this( message,  "BEGIN", logger );
        this.m_logger = logger;
    }

    /**
     * Log end-of-execution performance.
     * 
     * @param message  Description of operation being instrumented
     */
    public void endPerf( String message ){
        endPerf( message, "FINISH" ); 
    }

    /**
     * Returns last status
     * 
     * @return the status of the performance indication
     */
    protected String getStatus() {
        // Throws NullPointerException if the start record was never created. Call it only after
        // isEnabled returns true.
        return this.m_overallPerfIndication.getStatus();
    }

    /** 
     * Log end-of-execution performance.
     * 
     * @param message  Description of operation being instrumented
     * @param action Action perfomed, i.e. BEGIN, FINISH, CALL, RETURN
     */
    protected void endPerf( String message, String action ){
        boolean isEnabled =  isEnabled();
        if ( isEnabled ){
            // Stops the counters, then logs again the same indication object that was logged at
            // the start, with its data and status replaced.
            m_overallCntSet.disableResourceCounter();
            this.m_overallPerfIndication.setLogData( message );	
            this.m_overallPerfIndication.setStatus( action );
            this.m_logger.log( m_overallPerfIndication );
        }

    }

    /**
     * Returns if overall performance markers are enabled
     * 
     * @return true if performance markers are enabled
     */
    protected boolean isEnabled(){
        // Re-checks the level at the end, so disabling the logger after start suppresses the end
        // record.
        return m_overallPerfIndication != null 
            && m_logger.isEnabled(m_overallPerfIndication.getLevel());

    }

    /**
     * Log Performance Indication
     * 
     * @param action Action perfomed, i.e. BEGIN, FINISH, CALL, RETURN
     * @param level IPF_LEVEL_DEBUG, IPF_LEVEL_INFO, IPF_LEVEL_WARN, IPF_LEVEL_ERROR, or IPF_LEVEL_FATAL
     * @param message Description of the operation being instrumented
     */
    private void startPerf( String action, int level, String message ){
        if (this.m_logger.isEnabled( level ) ){
            this.m_overallCntSet = new CCLResourceCounterSet( "Execution", null );	//$NON-NLS-1$
            this.m_overallPerfIndication = new LogPerfIndication("MDSRV", MDSRVVersionInfo.getBuildNumber(), this.m_overallCntSet);	 //$NON-NLS-1$
            this.m_overallPerfIndication.setLevel(level);
            this.m_overallPerfIndication.setLogData( message );
            this.m_overallPerfIndication.setStatus( action );
            // Counters are enabled before the start record is logged.
            this.m_overallCntSet.enableResourceCounter();
            this.m_logger.log( this.m_overallPerfIndication );
        }
    }

}
