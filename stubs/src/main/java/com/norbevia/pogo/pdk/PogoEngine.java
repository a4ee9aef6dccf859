// Stand-in for the host dispatcher's engine seen by handlers (pogo.pdk).
package com.norbevia.pogo.pdk;

/**
 * The container that deploys the handlers.
 */
public interface PogoEngine
{
    /** @return the deployed handler of that name, or null */
    Object lookupHandler(String name);
}
