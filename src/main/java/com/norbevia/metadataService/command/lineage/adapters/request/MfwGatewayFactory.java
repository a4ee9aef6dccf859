package com.norbevia.metadataService.command.lineage.adapters.request;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWRequestContext;


/*
* This class is a MfwGatewayFactory
* used to create a new instance of a MFWGateway object.
*/
public class MfwGatewayFactory implements IMfwGatewayFactory
{
    /*
     * Opens a new MFWGateway with the given name, request context and metadata source.
    */
    @Override
    public MFWGateway buildGateway(String gatewayName, MFWRequestContext requestContext, MFWMetadataSource metadataStore)
    {
        // Each call opens a new gateway; nothing is cached or reused by this factory.
        return MFWGateway.open(gatewayName, requestContext, metadataStore);
    }
}
