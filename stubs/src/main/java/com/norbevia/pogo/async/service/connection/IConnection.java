// Stand-in for the host dispatcher's connection to a service that answers a conversation (pogo.async.service.connection).
package com.norbevia.pogo.async.service.connection;

import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.pdk.MessageContext;

/**
 * Each method answers true when it answered with a fault.
 */
public interface IConnection
{
    boolean invokeRequest(MessageContext mc);

    boolean waitReceivedForRequest(MessageContext mc, AsyncContext ac);

    boolean abandonRequest(MessageContext mc, AsyncContext ac);

    boolean cancelRequest(MessageContext mc, AsyncContext ac);

    boolean getOutputForRequest(MessageContext mc);

    boolean release();

    boolean releaseRequest(MessageContext mc);
}
