// Stand-in for the host dispatcher's request sent to a report-service process (pogo.reportservice).
package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.RequestAffinity;
import com.norbevia.pogo.monitoring.RequestInfo;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportExecutingRequests;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.MessageContext;

import java.rmi.NoSuchObjectException;
import java.util.concurrent.atomic.AtomicLong;

import javax.mail.internet.InternetHeaders;

/**
 * One request and, once answered, its response. It is in use from claimRequest until clean; a
 * request whose conversation stays open is reserved in the in-progress map and claimed again by
 * the next request of that conversation.
 */
public class ReportServerRequest implements Cleanable
{
    private static final AtomicLong s_counter = new AtomicLong();

    protected final RSComponentFactory m_factory;
    protected final ReportServerQueue  m_queue;

    private BIBusEnvelope   m_envelope;
    private String          m_requestID;
    private boolean         m_inUse;
    private long            m_lastAccess;
    private String          m_requestPath;
    private RequestAffinity m_affinity = RequestAffinity.NONE;
    private BIBusEnvelope   m_responseEnvelope;
    private boolean         m_receivedResponse = false;
    private int             m_processID = -1;

    /** The request ID is the envelope's conversation context id, or a new one when it has none. */
    public ReportServerRequest(RSComponentFactory factory, BIBusEnvelope envelope, InternetHeaders headers,
                               ReportServerQueue queue, String dispatcherGuid,
                               InteractiveReportExecutingRequests executingRequests)
    {
        m_factory = factory;
        m_queue = queue;
        String id = envelope.getConversationContextID();
        if (id == null || id.length() == 0)
        {
            id = dispatcherGuid + "-" + s_counter.incrementAndGet();
        }
        claimRequest(envelope, headers, id);
    }

    /** Takes the request for a new envelope of its conversation; the previous response is dropped. */
    public synchronized void claimRequest(BIBusEnvelope envelope, InternetHeaders headers, String requestID)
    {
        m_envelope = envelope;
        m_requestID = requestID;
        m_responseEnvelope = null;
        m_receivedResponse = false;
        m_inUse = true;
        touch();
    }

    /**
     * Sends the request to a process at the request path and waits for its response. A request
     * with an affinity other than NONE whose envelope names a process ID (its conversation's) goes
     * to that process; any other goes to the one the process manager assigns. The request ID and
     * the ID of the process that answered are written into the request's conversation context.
     */
    public void sendRequest() throws CommandExecutionException, NoSuchObjectException, NoConnectionException,
                                     ServiceStoppedException, ProcessShutdownException
    {
        ProcessManager manager = m_factory.getHandler().getProcessManager();
        if (manager == null)
        {
            throw new NoConnectionException("no process manager");
        }
        BIBusEnvelope envelope;
        String path;
        RequestAffinity affinity;
        synchronized (this)
        {
            envelope = m_envelope;
            path = m_requestPath;
            affinity = m_affinity;
        }
        int processID = envelope.getConversationContextProcessID();
        ProcessFacade process;
        if (processID > 0 && affinity != RequestAffinity.NONE)
        {
            process = manager.getProcess(processID);
            if (process == null)
            {
                throw new NoSuchObjectException("no process " + processID);
            }
        }
        else
        {
            // waits in the handler's queue until a process takes it
            m_queue.add(this);
            try
            {
                process = manager.assignProcess();
            }
            finally
            {
                m_queue.remove(this);
            }
        }
        BIBusEnvelope response = process.send(path, envelope);
        envelope.setConversationContextID(getRequestID());
        envelope.setConversationContextProcessID(process.getPid());
        setResponse(response);
    }

    /** Records the response a process sent, and the process ID in its conversation context. */
    protected synchronized void setResponse(BIBusEnvelope response)
    {
        m_receivedResponse = true;
        m_responseEnvelope = response;
        if (response != null)
        {
            m_processID = response.getConversationContextProcessID();
        }
        touch();
    }

    /** Puts the response in the context as response.envelope. @return false when there is none */
    public synchronized boolean saveResponse(MessageContext mc)
    {
        if (m_responseEnvelope == null)
        {
            return false;
        }
        mc.setProperty("response.envelope", m_responseEnvelope);
        return true;
    }

    public synchronized boolean receivedResponse()
    {
        return m_receivedResponse;
    }

    public synchronized BIBusEnvelope getResponseEnvelope()
    {
        return m_responseEnvelope;
    }

    /** @return true when the response keeps the conversation open (a status other than complete) */
    public synchronized boolean isInProgress()
    {
        if (m_responseEnvelope == null)
        {
            return false;
        }
        String status = m_responseEnvelope.getConversationContextStatus();
        return status != null && status.length() > 0 && !"complete".equals(status);
    }

    public synchronized int getProcessID()
    {
        return m_processID;
    }

    public synchronized String getRequestID()
    {
        return m_requestID;
    }

    /** Releases the request once its response is sent. */
    public synchronized void clean(MessageContext mc)
    {
        m_inUse = false;
        touch();
    }

    // The process gets the envelope only: the recycle and override flags, the attachments, the
    // timing record and the affinity timeout are not used.

    public void setRecycleOnly(boolean recycleOnly)
    {
    }

    public void setOverrideStatus(boolean overrideStatus)
    {
    }

    public synchronized void setRequestPath(String requestPath)
    {
        m_requestPath = requestPath;
    }

    public void setRequestAttachments(MessageContext mc)
    {
    }

    public void setRequestInfo(RequestInfo requestInfo)
    {
    }

    public synchronized void setAffinity(RequestAffinity affinity, long timeout)
    {
        m_affinity = affinity;
    }

    synchronized boolean isInUse()
    {
        return m_inUse;
    }

    synchronized void touch()
    {
        m_lastAccess = System.currentTimeMillis();
    }

    synchronized long getLastAccess()
    {
        return m_lastAccess;
    }
}
