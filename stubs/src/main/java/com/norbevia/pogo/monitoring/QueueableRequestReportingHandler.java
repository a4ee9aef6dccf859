// Stand-in for the host dispatcher's run-time information reporting handler (pogo.monitoring).
package com.norbevia.pogo.monitoring;

import com.norbevia.pogo.pdk.BasicHandler;

import org.apache.log.Hierarchy;

/**
 * Deployed by the host under the name a handler's runTimeInfoReporter attribute gives; holds the
 * service's reporter.
 */
public class QueueableRequestReportingHandler extends BasicHandler
{
    private final RequestReporter m_reporter = new RequestReporter();

    public QueueableRequestReportingHandler()
    {
        super(Hierarchy.getDefaultHierarchy().getLoggerFor(QueueableRequestReportingHandler.class.getName()));
    }

    public void start()
    {
        m_reporter.setServiceStatus("running");
    }

    public void stop()
    {
        m_reporter.setServiceStatus("stopping");
    }

    /** The reporter handed to a process manager. */
    public RequestReporter getQueueableRequestReporter()
    {
        return m_reporter;
    }

    public RequestReporter getRequestReporter()
    {
        return m_reporter;
    }
}
