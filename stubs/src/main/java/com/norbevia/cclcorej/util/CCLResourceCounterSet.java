// Stand-in for the core library's resource counters (cclcorej.util): elapsed time between enable and disable.
package com.norbevia.cclcorej.util;

public class CCLResourceCounterSet
{
    private final String m_name;
    private boolean m_enabled = false;
    private long m_startNanos = 0;
    private long m_elapsedNanos = 0;

    // The second argument (null in callers) is not used.
    public CCLResourceCounterSet(String name, Object parent)
    {
        m_name = name;
    }

    public void enableResourceCounter()
    {
        m_enabled = true;
        m_startNanos = System.nanoTime();
    }

    public void disableResourceCounter()
    {
        if (m_enabled)
        {
            m_elapsedNanos += System.nanoTime() - m_startNanos;
            m_enabled = false;
        }
    }

    public String getName()
    {
        return m_name;
    }

    public long getElapsedMillis()
    {
        return m_elapsedNanos / 1000000L;
    }
}
