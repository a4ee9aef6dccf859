// Stand-in for the host dispatcher's asynchronous-conversation API (pogo.async.service).
package com.norbevia.pogo.async.service;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

public class AsyncBIBusXMLHelper
{
    // Only prepareCompletedPrimaryResponse would use the primary request, so it is not kept.
    public void cachePrimaryRequestInfo(BIBusEnvelope request, boolean alwaysIncludePrimaryRequest)
    {
    }

    public void prepareCompletedPrimaryResponse(MessageContext mc)
    {
        throw new UnsupportedOperationException("AsyncBIBusXMLHelper.prepareCompletedPrimaryResponse");
    }
}
