// Stand-in for the host dispatcher's queue of waiting report-service requests (pogo.reportservice).
package com.norbevia.pogo.reportservice;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Requests wait here for a process. A suspended or shut-down queue takes no new request.
 */
public class ReportServerQueue implements ReportServerQueueCallback
{
    private final LinkedList<ReportServerRequest> m_requests = new LinkedList<ReportServerRequest>();
    private List<ProcessFacade> m_processList = new ArrayList<ProcessFacade>();
    private int     m_defaultTimeout = -1;
    private boolean m_suspended = false;
    private boolean m_shutdown = false;

    public ReportServerQueue()
    {
    }

    public synchronized int getQueueSize()
    {
        return m_requests.size();
    }

    /** @param timeout milliseconds a request may wait, -1 for no limit */
    public synchronized void setDefaultTimeout(int timeout)
    {
        m_defaultTimeout = timeout;
    }

    public synchronized void setProcessList(List<ProcessFacade> processList)
    {
        m_processList = processList;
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
