// Stand-in for the host dispatcher's asynchronous-conversation API (pogo.async).
package com.norbevia.pogo.async;

import com.norbevia.pogo.pdk.MessageContext;

/**
 * One conversation: the primary request's message context and the job's state.
 */
public class AsyncContext
{
    private final MessageContext m_mc;
    private final AsyncService   m_service;
    private final String         m_id;
    private volatile AsyncState  m_state = AsyncState.WORKING;
    private volatile long        m_lastUsed = System.currentTimeMillis();

    public AsyncContext(String id, MessageContext mc, AsyncService service)
    {
        m_id = id;
        m_mc = mc;
        m_service = service;
    }

    public String getId()
    {
        return m_id;
    }

    public MessageContext getMessageContext()
    {
        return m_mc;
    }

    public AsyncService getService()
    {
        return m_service;
    }

    /** Marks the conversation as used now; the host abandons one left unused too long. */
    public void touch()
    {
        m_lastUsed = System.currentTimeMillis();
    }

    public long getLastUsed()
    {
        return m_lastUsed;
    }

    public AsyncState getState()
    {
        return m_state;
    }

    public synchronized void setState(AsyncState state)
    {
        m_state = state;
        notifyAll();
    }

    /**
     * Waits until the job leaves WORKING or the time runs out.
     * @return true when the output is ready
     */
    public synchronized boolean awaitOutput(long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; m_state == AsyncState.WORKING && left > 0; left = end - System.currentTimeMillis())
        {
            wait(left);
        }
        return m_state == AsyncState.OUTPUTREADY;
    }
}
