// Stand-in for the host dispatcher's child process of a report service (pogo.reportservice).
package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.reportservice.child.ProviderChild;

import java.io.File;
import java.io.IOException;

/**
 * One child process. This host runs its children inside its own JVM: start() maps the argv's
 * program (args[0]) to its stand-in, a worker with threads of its own and the process ID the
 * manager gave it; the only program known is the metadata provider.
 */
public class ReportServerProcess
{
    protected final String[] m_args;
    protected final String   m_workingDir;

    /** Given by the process facade before start(). */
    int m_processID;
    private ProviderChild m_child;

    public ReportServerProcess(String[] args, String workingDir)
    {
        m_args = args;
        m_workingDir = workingDir;
    }

    public void start() throws Exception
    {
        String program = m_args.length == 0 || m_args[0] == null ? null : new File(m_args[0]).getName();
        if (!ProviderChild.PROGRAM.equals(program))
        {
            throw new IOException("Cannot run program " + (m_args.length == 0 ? null : m_args[0]));
        }
        m_child = new ProviderChild(m_args, m_workingDir, m_processID);
    }

    public void stop()
    {
        if (m_child != null)
        {
            m_child.stop();
        }
    }

    /** Sends a request to the process at the path and waits for its response. */
    BIBusEnvelope send(String path, BIBusEnvelope request) throws ProcessShutdownException
    {
        if (m_child == null || !m_child.isAlive())
        {
            throw new ProcessShutdownException("process " + m_processID + " is not running");
        }
        return m_child.serve(path, request);
    }

    /** @return the conversations (open models) the process holds */
    int getConversationCount()
    {
        return m_child == null ? 0 : m_child.getOpenModelCount();
    }

    boolean isAlive()
    {
        return m_child != null && m_child.isAlive();
    }
}
