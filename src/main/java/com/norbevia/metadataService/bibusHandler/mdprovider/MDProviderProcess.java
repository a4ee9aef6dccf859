/*
 * Report server process with no added behaviour: the constructor and start() only delegate to
 * ReportServerProcess.
 */
package com.norbevia.metadataService.bibusHandler.mdprovider;

import com.norbevia.pogo.reportservice.ReportServerProcess;

public class MDProviderProcess extends ReportServerProcess 
{
    
    public MDProviderProcess(String[] args, String workingDir) {
        super(args, workingDir);

    }
    

    @Override
    public void start() throws Exception {
    	super.start();
    }
    
}
