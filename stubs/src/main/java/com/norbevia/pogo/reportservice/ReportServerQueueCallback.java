// Stand-in for the host dispatcher's queue seen by processes (pogo.reportservice).
package com.norbevia.pogo.reportservice;

/**
 * The queue a process manager and its processes take waiting requests from.
 */
public interface ReportServerQueueCallback
{
    /** @return the number of requests waiting */
    int getQueueSize();
}
