// Stand-in for the host dispatcher's message context implementation (pogo.impl).
package com.norbevia.pogo.impl;

import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A property map (null values allowed) and the fault.
 */
public class MessageContextImpl implements MessageContext
{
    private final Map<String, Object> m_properties = Collections.synchronizedMap(new HashMap<String, Object>());
    private volatile Fault  m_fault;

    public MessageContextImpl()
    {
    }

    public Object getProperty(String name)
    {
        return m_properties.get(name);
    }

    public void setProperty(String name, Object value)
    {
        m_properties.put(name, value);
    }

    public void setFault(Fault fault)
    {
        m_fault = fault;
    }

    public Fault getFault()
    {
        return m_fault;
    }

    public boolean isFaulted()
    {
        return m_fault != null;
    }

    // The host answers with response.envelope; it uses no response name.
    public void setResponseName(String name)
    {
    }

    /** Takes over the other context's response: its "response.*" properties and fault. */
    public void collectResponse(MessageContextImpl other)
    {
        synchronized (other.m_properties)
        {
            for (Map.Entry<String, Object> e : other.m_properties.entrySet())
            {
                if (e.getKey().startsWith("response."))
                {
                    m_properties.put(e.getKey(), e.getValue());
                }
            }
        }
        m_fault = other.m_fault;
    }
}
