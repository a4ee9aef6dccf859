// Stand-in for the host dispatcher's asynchronous-conversation API (pogo.async).
package com.norbevia.pogo.async;

import com.norbevia.pogo.pdk.MessageContext;

/**
 * A handler that may answer a primary request asynchronously.
 */
public interface Asyncable
{
    /** @return the service that runs the conversation, or null to process the request synchronously */
    AsyncService getAsyncRequest(MessageContext mc);
}
