// Stand-in for the metadata-provider program: a request it answers with a SOAP fault (the child's own type).
package com.norbevia.pogo.reportservice.child;

/** Client faults name what the request got wrong; server faults what the program could not do. */
public class ProviderFault extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private final boolean m_client;

    public ProviderFault(boolean client, String message)
    {
        super(message);
        m_client = client;
    }

    public boolean isClient()
    {
        return m_client;
    }
}
