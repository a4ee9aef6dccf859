// Stand-in for the host dispatcher's message context (pogo.pdk).
package com.norbevia.pogo.pdk;

/**
 * Properties of one request and its response (request.envelope, response.envelope, ...), and the
 * fault the handler answered with.
 */
public interface MessageContext
{
    Object getProperty(String name);

    void setProperty(String name, Object value);

    void setFault(Fault fault);

    Fault getFault();

    boolean isFaulted();

    void setResponseName(String name);
}
