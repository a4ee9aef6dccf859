/*
 * Process facade whose constructor forwards every argument unchanged to ProcessFacade; its
 * parameter types only narrow the factory and the manager to the metadata-provider versions.
 */
package com.norbevia.metadataService.bibusHandler.mdprovider;

import com.norbevia.pogo.reportservice.ProcessFacade;
import com.norbevia.pogo.reportservice.ReportServerQueueCallback;

import org.dom4j.Element;

public class MDProviderProcessFacade extends ProcessFacade 
{
	public MDProviderProcessFacade(MDProviderComponentFactory componentfactory,
								   String[] args, Element config, String host,
								   int port, boolean ssl, int pid,
								   ReportServerQueueCallback callback,
								   int maxAffineConnectionCount,
								   int maxNonAffineConnectionCount,
								   Element cclconfig,
								   MDProviderProcessManager theManager) throws Exception 
	{
		// Any exception from the superclass constructor propagates to
		// MDProviderComponentFactory.newProcessFacade and on to its caller.
		super(componentfactory, args, config, host, port, ssl, pid,
				callback, maxAffineConnectionCount,
				maxNonAffineConnectionCount, cclconfig, theManager);

	}
	
}
