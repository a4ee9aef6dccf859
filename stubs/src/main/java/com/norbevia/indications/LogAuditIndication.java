// Stand-in for the logging library's audit record (indications).
package com.norbevia.indications;

import com.norbevia.indications.base.LogIndication;

public class LogAuditIndication extends LogIndication
{
    private String m_operation;
    private String m_logData;
    private String m_requestID;
    private String m_sessionID;

    public LogAuditIndication(String component, int build)
    {
        super(component, build);
    }

    public void setOperation(String operation)
    {
        m_operation = operation;
    }

    public void setLogData(String logData)
    {
        m_logData = logData;
    }

    public void setRequestID(String requestID)
    {
        m_requestID = requestID;
    }

    public void setSessionID(String sessionID)
    {
        m_sessionID = sessionID;
    }

    protected void appendFields(StringBuilder sb)
    {
        field(sb, "operation", m_operation);
        field(sb, "requestID", m_requestID);
        field(sb, "sessionID", m_sessionID);
        field(sb, "logData", m_logData);
    }
}
