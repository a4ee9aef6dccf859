// Stand-in for the logging library's trace record (indications).
package com.norbevia.indications;

import com.norbevia.indications.base.LogIndication;

public class LogTraceIndication extends LogIndication
{
    private byte m_action;
    private String m_message;

    public LogTraceIndication(String component, int build)
    {
        super(component, build);
    }

    public void setAction(byte action)
    {
        m_action = action;
    }

    public void setMessage(String message)
    {
        m_message = message;
    }

    protected void appendFields(StringBuilder sb)
    {
        field(sb, "action", Byte.valueOf(m_action));
        field(sb, "message", m_message);
    }
}
