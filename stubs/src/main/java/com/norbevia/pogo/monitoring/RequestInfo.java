// Stand-in for the host dispatcher's per-request timing record (pogo.monitoring).
package com.norbevia.pogo.monitoring;

/**
 * Stored in the message context under the handler's cnRequestInfo name.
 */
public class RequestInfo
{
    public RequestInfo()
    {
    }
}
