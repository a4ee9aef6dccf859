// Stand-in for the host dispatcher's handle on one running child process (pogo.reportservice).
package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.pdk.BIBusEnvelope;

import org.dom4j.Element;

/**
 * Made by the process manager through the factory; making it starts the process.
 */
public class ProcessFacade
{
    private final int                 m_pid;
    private final ReportServerProcess m_process;
    private int     m_requestUsage = 0;

    public ProcessFacade(RSComponentFactory factory, String[] args, Element config, String host, int port,
                         boolean ssl, int pid, ReportServerQueueCallback callback,
                         int maxAffineConnectionCount, int maxNonAffineConnectionCount,
                         Element cclconfig, ProcessManager manager) throws Exception
    {
        // the connection counts and configuration are not used by the stand-in process
        m_pid = pid;
        m_process = factory.newReportServerProcess(args, manager.getWorkingDirectory());
        m_process.m_processID = pid;
        m_process.start();
    }

    public int getPid()
    {
        return m_pid;
    }

    /** @return the requests this process is working on */
    public synchronized int getRequestUsage()
    {
        return m_requestUsage;
    }

    /** Sends a request to this process at the path and waits for its response. */
    BIBusEnvelope send(String path, BIBusEnvelope request) throws ProcessShutdownException
    {
        synchronized (this)
        {
            m_requestUsage++;
        }
        try
        {
            return m_process.send(path, request);
        }
        finally
        {
            synchronized (this)
            {
                m_requestUsage--;
            }
        }
    }

    /** @return the conversations this process holds */
    public int getConversationCount()
    {
        return m_process.getConversationCount();
    }

    public boolean isAlive()
    {
        return m_process.isAlive();
    }

    void shutdown()
    {
        m_process.stop();
    }
}
