// Stand-in for the host dispatcher's map of requests whose conversation is still open (pogo.reportservice).
package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.mail.internet.InternetHeaders;

/**
 * Requests reserved for their conversation, by request ID (the conversation context id). An
 * expiry timer drops the ones not used for longer than the expiration time.
 */
public class ReportServerInProgressRequests
{
    private final Map<String, ReportServerRequest> m_requests = new HashMap<String, ReportServerRequest>();
    private Timer m_timer;
    private long  m_expirationTime;

    public ReportServerInProgressRequests(IRSHandler handler)
    {
    }

    /**
     * @return the reserved request of the envelope's conversation, claimed for this envelope, or
     *         null when there is none or it is in use
     */
    public synchronized ReportServerRequest fetchReportServerRequest(BIBusEnvelope envelope, InternetHeaders headers)
    {
        String id = envelope.getConversationContextID();
        if (id == null)
        {
            return null;
        }
        ReportServerRequest request = m_requests.get(id);
        if (request == null || request.isInUse())
        {
            return null;
        }
        request.claimRequest(envelope, headers, id);
        return request;
    }

    public synchronized void put(ReportServerRequest request)
    {
        request.touch();
        m_requests.put(request.getRequestID(), request);
    }

    /** @return the request removed, or null when it was not in the map */
    public synchronized ReportServerRequest remove(ReportServerRequest request)
    {
        String id = request.getRequestID();
        if (id != null && m_requests.get(id) == request)
        {
            return m_requests.remove(id);
        }
        return null;
    }

    /** Starts (or restarts) the timer that drops requests idle for longer than expirationTime ms. */
    public synchronized void startExpirationTimer(long expirationTime)
    {
        cancelExpirationTimer();
        m_expirationTime = expirationTime;
        if (expirationTime <= 0)
        {
            return;
        }
        m_timer = new Timer(getClass().getSimpleName() + "-expiry", true);
        long period = Math.max(1L, expirationTime / 2);
        m_timer.schedule(new TimerTask() {
            public void run()
            {
                expire();
            }
        }, period, period);
    }

    public synchronized void cancelExpirationTimer()
    {
        if (m_timer != null)
        {
            m_timer.cancel();
            m_timer = null;
        }
    }

    private synchronized void expire()
    {
        long oldest = System.currentTimeMillis() - m_expirationTime;
        for (Iterator<ReportServerRequest> it = m_requests.values().iterator(); it.hasNext();)
        {
            ReportServerRequest request = it.next();
            if (!request.isInUse() && request.getLastAccess() < oldest)
            {
                it.remove();
            }
        }
    }

    public synchronized void clear()
    {
        m_requests.clear();
    }

    public synchronized int size()
    {
        return m_requests.size();
    }
}
