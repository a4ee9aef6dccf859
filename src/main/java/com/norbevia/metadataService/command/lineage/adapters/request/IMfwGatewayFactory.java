package com.norbevia.metadataService.command.lineage.adapters.request;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWRequestContext;

/*
* This interface provides a method used to create
* new instances of an MFWGateway.
*/
public interface IMfwGatewayFactory
{
    /**
     * This method is used to create a new MFWGateway given
     * a handful of parameters.
     *
     * @param gatewayId - id of the gateway to open
     * @param requestContext - request context to use to open gateway
     * @param metadataStore - the metadata source
     * @return MFWGateway
     */
	public MFWGateway buildGateway(String gatewayId, MFWRequestContext requestContext, MFWMetadataSource metadataStore);
	
}
