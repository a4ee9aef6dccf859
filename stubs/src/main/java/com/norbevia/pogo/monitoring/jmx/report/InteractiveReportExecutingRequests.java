// Stand-in for the host dispatcher's record of executing interactive requests (pogo.monitoring.jmx.report).
package com.norbevia.pogo.monitoring.jmx.report;

/**
 * Made by the component factory and handed to the request invoker and to each request.
 */
public class InteractiveReportExecutingRequests
{
    public InteractiveReportExecutingRequests()
    {
    }
}
