// Stand-in for the host dispatcher's manager of a report service's child processes (pogo.reportservice).
package com.norbevia.pogo.reportservice;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.pogo.monitoring.RequestReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

/**
 * Process limits and settings, and the list of processes. start() starts none by itself;
 * createAnotherProcess makes processes through the factory, and assignProcess picks (or starts)
 * the process for a request. shutdown() stops them all.
 */
public class ProcessManager
{
    protected final RSComponentFactory        m_factory;
    protected final String                    m_serviceName;
    protected final ReportServerQueueCallback m_callback;
    protected final String[]                  m_args;
    protected final Element                   m_config;
    protected final String                    m_host;
    protected final int                       m_port;
    protected final boolean                   m_ssl;

    private final List<ProcessFacade> m_processes = Collections.synchronizedList(new ArrayList<ProcessFacade>());
    private int     m_nextPid = 1;
    private int     m_minProcessCount = 0;
    private int     m_maxProcessCount = 0;
    private Element m_cclConfiguration;
    private int     m_affineConnections;
    private int     m_nonAffineConnections;
    private String  m_workingDirectory;
    private boolean m_started = false;
    private boolean m_suspended = false;

    public ProcessManager(RSComponentFactory factory, String serviceName, ReportServerQueueCallback callback,
                          String[] args, Element config, String host, int port, boolean ssl)
    {
        m_factory = factory;
        m_serviceName = serviceName;
        m_callback = callback;
        m_args = args;
        m_config = config;
        m_host = host;
        m_port = port;
        m_ssl = ssl;
    }

    public synchronized int getMinProcessCount()
    {
        return m_minProcessCount;
    }

    public synchronized void setMinProcessCount(int count)
    {
        m_minProcessCount = count;
    }

    public synchronized int getMaxProcessCount()
    {
        return m_maxProcessCount;
    }

    public synchronized void setMaxProcessCount(int count)
    {
        m_maxProcessCount = count;
    }

    // The shutdown, delinquence, idle and request-count limits are not applied, nor is the reporter used.

    public void setShutdownTimeLimit(int millis)
    {
    }

    public void setDelinquenceLimit(int seconds)
    {
    }

    public void setIdleProcessTimeout(int checkInterval, int maxIdleTicks, long hardLimit)
    {
    }

    public void setRequestCountLimit(int limit)
    {
    }

    public void setRequestReporter(RequestReporter reporter)
    {
    }

    /** The live list of running processes. */
    public List<ProcessFacade> getProcessList()
    {
        return m_processes;
    }

    /** @return the requests the processes are working on */
    public int getRequestUsage()
    {
        int usage = 0;
        synchronized (m_processes)
        {
            for (ProcessFacade process : m_processes)
            {
                usage += process.getRequestUsage();
            }
        }
        return usage;
    }

    public synchronized void start()
    {
        m_started = true;
    }

    /** Stops every process and empties the list. */
    public void shutdown()
    {
        List<ProcessFacade> processes;
        synchronized (this)
        {
            m_started = false;
            processes = new ArrayList<ProcessFacade>(m_processes);
            m_processes.clear();
        }
        for (ProcessFacade process : processes)
        {
            process.shutdown();
        }
    }

    public synchronized void suspend(boolean immediate)
    {
        m_suspended = true;
    }

    public synchronized void resumeIt()
    {
        m_suspended = false;
    }

    /** Makes up to count more processes through the factory, within the maximum process count. */
    public synchronized void createAnotherProcess(int count)
    {
        for (int i = 0; i < count && m_processes.size() < m_maxProcessCount; i++)
        {
            ProcessFacade process;
            try
            {
                process = m_factory.newProcessFacade(m_args, m_config, m_host, m_port, m_ssl, m_nextPid++, m_callback,
                                                     m_affineConnections, m_nonAffineConnections, m_cclConfiguration, this);
            }
            catch (RuntimeException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new IllegalStateException(m_serviceName + ": the process could not be started", e);
            }
            m_processes.add(process);
        }
    }

    // A running process takes no configuration: it gets the counts and configuration when it is made.
    public void reconfigureProcess(int processID)
    {
    }

    /** @return the running process of that ID, or null */
    public ProcessFacade getProcess(int processID)
    {
        synchronized (m_processes)
        {
            for (ProcessFacade process : m_processes)
            {
                if (process.getPid() == processID)
                {
                    return process;
                }
            }
        }
        return null;
    }

    /**
     * The process for a request bound to none: the first one that holds no conversation, else a new
     * one while fewer than the maximum run (so the first request starts the first process), else
     * the one holding the fewest conversations.
     */
    public synchronized ProcessFacade assignProcess() throws ServiceStoppedException, NoConnectionException
    {
        if (!m_started || m_suspended)
        {
            throw new ServiceStoppedException(m_serviceName + " is " + (m_suspended ? "suspended" : "not running"));
        }
        ProcessFacade fewest = null;
        synchronized (m_processes)
        {
            for (ProcessFacade process : m_processes)
            {
                if (fewest == null || process.getConversationCount() < fewest.getConversationCount())
                {
                    fewest = process;
                }
            }
        }
        if ((fewest == null || fewest.getConversationCount() > 0) && m_processes.size() < m_maxProcessCount)
        {
            try
            {
                createAnotherProcess(1);
            }
            catch (IllegalStateException e)
            {
                throw new NoConnectionException(e.getMessage() + ": " + e.getCause());
            }
            fewest = m_processes.get(m_processes.size() - 1);
        }
        if (fewest == null)
        {
            throw new NoConnectionException(m_serviceName + ": no process may run (maximum " + m_maxProcessCount + ")");
        }
        return fewest;
    }

    /** Makes the executable (first argument) absolute, against the install's bin directory. */
    public synchronized void correctProcessBinaryPath(ICCLConfiguration configuration)
    {
        if (m_args.length > 0 && m_args[0] != null && !new File(m_args[0]).isAbsolute())
        {
            m_args[0] = new File(configuration.resolveEffectivePath("../bin"), m_args[0]).getPath();
        }
    }

    public synchronized void setCclConfiguration(Element cclConfiguration)
    {
        m_cclConfiguration = cclConfiguration;
    }

    public synchronized void updateConnectionsPerProcess(int affineConnections, int nonAffineConnections)
    {
        m_affineConnections = affineConnections;
        m_nonAffineConnections = nonAffineConnections;
    }

    // The processes reach the content store in process, so the active one is not kept.
    public void updateActiveCM(String contentManager)
    {
    }

    public synchronized void setWorkingDirectory(String workingDirectory)
    {
        m_workingDirectory = workingDirectory;
    }

    public synchronized String getWorkingDirectory()
    {
        return m_workingDirectory;
    }

    // As reconfigureProcess: the new counts and configuration go to the processes made from now on.
    public void useNewConfiguration()
    {
    }
}
