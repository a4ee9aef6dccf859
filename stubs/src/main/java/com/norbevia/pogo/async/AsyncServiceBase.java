// Stand-in for the host dispatcher's asynchronous-conversation API (pogo.async).
package com.norbevia.pogo.async;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import org.dom4j.Element;

/**
 * Base of the services a handler returns from getAsyncRequest.
 */
public abstract class AsyncServiceBase implements AsyncService
{
    private int     m_threshold = 1;

    public void setAsyncThreshold(int seconds)
    {
        m_threshold = seconds;
    }

    public int getAsyncThreshold()
    {
        return m_threshold;
    }

    public void cancel(MessageContext mc, AsyncContext ac)
    {
        cancelImpl(mc, ac);
    }

    protected abstract void cancelImpl(MessageContext mc, AsyncContext ac);

    // The host calls it when the conversation ends; the base holds nothing to close.
    public void closeContext()
    {
    }

    /**
     * Builds a fresh response envelope that carries a copy of the request's bus header (and so its
     * conversation context), and stores it as the context's response envelope.
     */
    public static BIBusEnvelope prepareSkeletalResponse(BIBusEnvelope request, MessageContext mc, Object unused)
    {
        BIBusEnvelope response = new BIBusEnvelope();
        Element header = request.getBIBusHeader();
        if (header != null)
        {
            response.setBIBusHeader((Element) header.clone());
        }
        mc.setProperty("response.envelope", response);
        return response;
    }
}
