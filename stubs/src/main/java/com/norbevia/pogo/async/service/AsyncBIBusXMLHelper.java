// Stand-in for the host dispatcher's asynchronous-conversation API (pogo.async.service).
package com.norbevia.pogo.async.service;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import org.dom4j.Element;

/**
 * Keeps the primary request of a conversation for replies that must include it.
 */
public class AsyncBIBusXMLHelper
{
    private Element m_primaryRequest;
    private boolean m_alwaysInclude;

    public void cachePrimaryRequestInfo(BIBusEnvelope request, boolean alwaysIncludePrimaryRequest)
    {
        m_alwaysInclude = alwaysIncludePrimaryRequest;
        Element first = request.getBody().elements().isEmpty() ? null : (Element) request.getBody().elements().get(0);
        m_primaryRequest = first == null ? null : (Element) first.clone();
    }

    public void prepareCompletedPrimaryResponse(MessageContext mc)
    {
        throw new UnsupportedOperationException("AsyncBIBusXMLHelper.prepareCompletedPrimaryResponse");
    }
}
