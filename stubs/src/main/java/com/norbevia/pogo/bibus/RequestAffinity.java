// Stand-in for the host dispatcher's request affinity (pogo.bibus).
package com.norbevia.pogo.bibus;

/**
 * How strongly a request is bound to the process that holds its conversation, read from the
 * suffix of the SOAP action after its last '.'.
 */
public final class RequestAffinity
{
    public static final RequestAffinity NONE = new RequestAffinity("none");
    public static final RequestAffinity SESSION = new RequestAffinity("session");
    public static final RequestAffinity HIGH = new RequestAffinity("high");
    public static final RequestAffinity ABSOLUTE = new RequestAffinity("absolute");
    public static final RequestAffinity CONTROL = new RequestAffinity("control");

    private final String m_name;

    private RequestAffinity(String name)
    {
        m_name = name;
    }

    /** @return the affinity named by the action's suffix: .control, .absolute, .high, .session, else NONE */
    public static RequestAffinity determineAffinity(String soapAction)
    {
        if (soapAction == null)
        {
            return NONE;
        }
        int dot = soapAction.lastIndexOf('.');
        if (dot < 0)
        {
            return NONE;
        }
        String suffix = soapAction.substring(dot + 1);
        if (suffix.equals(CONTROL.m_name))
        {
            return CONTROL;
        }
        if (suffix.equals(ABSOLUTE.m_name))
        {
            return ABSOLUTE;
        }
        if (suffix.equals(HIGH.m_name))
        {
            return HIGH;
        }
        if (suffix.equals(SESSION.m_name))
        {
            return SESSION;
        }
        return NONE;
    }

    public String toString()
    {
        return m_name;
    }
}
