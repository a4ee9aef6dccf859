// Stand-in for the logging library's access audit record (indications).
package com.norbevia.indications;

public class LogAuditAccessIndication extends LogAuditIndication
{
    private String m_status;
    private String m_errorMessage;

    public LogAuditAccessIndication(String component, int build)
    {
        super(component, build);
    }

    public void setStatus(String status)
    {
        m_status = status;
    }

    public void setErrorMessage(String errorMessage)
    {
        m_errorMessage = errorMessage;
    }

    protected void appendFields(StringBuilder sb)
    {
        super.appendFields(sb);
        field(sb, "status", m_status);
        field(sb, "errorMessage", m_errorMessage);
    }
}
