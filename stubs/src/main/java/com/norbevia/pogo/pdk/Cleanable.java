// Stand-in for the host dispatcher's cleanup callback (pogo.pdk).
package com.norbevia.pogo.pdk;

/**
 * An object registered in the message context's cleanup list; the host calls clean once the
 * response has been sent.
 */
public interface Cleanable
{
    void clean(MessageContext mc);
}
