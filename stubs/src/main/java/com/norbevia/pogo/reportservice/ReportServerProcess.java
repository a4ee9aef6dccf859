// Stand-in for the host dispatcher's child process of a report service (pogo.reportservice).
package com.norbevia.pogo.reportservice;

public class ReportServerProcess
{
    protected final String[] m_args;
    protected final String   m_workingDir;

    public ReportServerProcess(String[] args, String workingDir)
    {
        m_args = args;
        m_workingDir = workingDir;
    }

    public void start() throws Exception
    {
        throw new UnsupportedOperationException("ReportServerProcess.start");
    }

    public void stop()
    {
        throw new UnsupportedOperationException("ReportServerProcess.stop");
    }
}
