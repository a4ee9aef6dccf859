// Stand-in for the host dispatcher's asynchronous-conversation API (pogo.async).
package com.norbevia.pogo.async;

import com.norbevia.pogo.pdk.MessageContext;

/**
 * The hooks the host calls while it drives a conversation.
 */
public interface AsyncService
{
    /** Runs the job on the host's worker thread. */
    void invoke(AsyncContext ac);

    /** @return seconds the host waits for the output before it answers working */
    int getAsyncThreshold();

    void waitReceived(MessageContext mc, AsyncContext ac);

    void workingImpl(MessageContext mc, AsyncContext ac);

    void stillWorkingImpl(MessageContext mc, AsyncContext ac);

    void responseReadyImpl(MessageContext mc, AsyncContext ac);

    void cancel(MessageContext mc, AsyncContext ac);

    void abandonImpl(AsyncContext ac);

    void releaseImpl(MessageContext mc);

    void closeContext();
}
