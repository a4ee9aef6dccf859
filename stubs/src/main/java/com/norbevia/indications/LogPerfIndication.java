// Stand-in for the logging library's performance record (indications).
package com.norbevia.indications;

import com.norbevia.cclcorej.util.CCLResourceCounterSet;
import com.norbevia.indications.base.LogIndication;

public class LogPerfIndication extends LogIndication
{
    private final CCLResourceCounterSet m_counters;
    private String m_status;
    private String m_logData;

    public LogPerfIndication(String component, int build, CCLResourceCounterSet counters)
    {
        super(component, build);
        m_counters = counters;
    }

    public void setStatus(String status)
    {
        m_status = status;
    }

    public String getStatus()
    {
        return m_status;
    }

    public void setLogData(String logData)
    {
        m_logData = logData;
    }

    protected void appendFields(StringBuilder sb)
    {
        field(sb, "status", m_status);
        field(sb, "logData", m_logData);
        if (m_counters != null)
            field(sb, m_counters.getName() + ".ms", Long.valueOf(m_counters.getElapsedMillis()));
    }
}
