// Stand-in for the host dispatcher's report-service handler contract (pogo.reportservice).
package com.norbevia.pogo.reportservice;

/**
 * What the report-service components ask of the handler that owns them.
 */
public interface IRSHandler
{
    String constructMessageID(String msgTail);

    int getCurrentCapacity();

    ReportServerInProgressRequests getInProgressRequests();

    ProcessManager getProcessManager();

    ReportServerQueue getReportServerQueue();

    int getRequestUsage();

    String getProcessUseLimitPropertyName();

    void testFinishedStopping();
}
