// Stand-in for the logging library: common part of the indications (indications); used by the stand-ins only.
package com.norbevia.indications.base;

public abstract class LogIndication
{
    private final String m_component;
    private final int m_build;
    private int m_level;

    protected LogIndication(String component, int build)
    {
        m_component = component;
        m_build = build;
    }

    public void setLevel(int level)
    {
        m_level = level;
    }

    public int getLevel()
    {
        return m_level;
    }

    // One log line: type, level, component, build, then the indication's own fields (unset ones left out).
    public String toRecord()
    {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        field(sb, "level", Integer.valueOf(m_level));
        field(sb, "component", m_component);
        field(sb, "build", Integer.valueOf(m_build));
        appendFields(sb);
        return sb.toString();
    }

    protected abstract void appendFields(StringBuilder sb);

    // Appends a tab, name=value; backslash, CR, LF and tab in the value are escaped.
    protected static void field(StringBuilder sb, String name, Object value)
    {
        if (value == null)
            return;
        sb.append('\t').append(name).append('=');
        String text = value.toString();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c);
            }
        }
    }
}
