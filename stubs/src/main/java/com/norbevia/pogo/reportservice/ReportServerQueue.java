// Stand-in for the host dispatcher's queue of waiting report-service requests (pogo.reportservice).
package com.norbevia.pogo.reportservice;

import java.util.LinkedList;
import java.util.List;

/**
 * Requests wait here for a process. A suspended or shut-down queue takes no new request.
 */
public class ReportServerQueue implements ReportServerQueueCallback
{
    private final LinkedList<ReportServerRequest> m_requests = new LinkedList<ReportServerRequest>();
    private boolean m_suspended = false;
    private boolean m_shutdown = false;

    public ReportServerQueue()
    {
    }

    public synchronized int getQueueSize()
    {
        return m_requests.size();
    }

    // A request waits only while the process manager assigns it a process: no time limit applies,
    // and the queue does not look at the processes itself.
    public void setDefaultTimeout(int timeout)
    {
    }

    public void setProcessList(List<ProcessFacade> processList)
    {
    }

    public synchronized void add(ReportServerRequest request) throws ServiceStoppedException
    {
        if (m_suspended || m_shutdown)
        {
            throw new ServiceStoppedException("the request queue is " + (m_shutdown ? "shut down" : "suspended"));
        }
        m_requests.addLast(request);
    }

    /** Takes the request out of the queue, once a process has it. */
    public synchronized void remove(ReportServerRequest request)
    {
        m_requests.remove(request);
    }

    /** An immediate suspend also drops the waiting requests. */
    public synchronized void suspend(boolean immediate)
    {
        m_suspended = true;
        if (immediate)
        {
            m_requests.clear();
        }
    }

    public synchronized void resume()
    {
        m_suspended = false;
    }

    public synchronized void shutdown()
    {
        m_shutdown = true;
        m_requests.clear();
    }
}
