// Stand-in for the host dispatcher's node identity (p2plb.model).
package com.norbevia.p2plb.model;

import java.util.UUID;

/**
 * This JVM's node has one random GUID.
 */
public class NodeID
{
    private static final NodeID SELF = new NodeID(UUID.randomUUID().toString());

    private final String m_guid;

    private NodeID(String guid)
    {
        m_guid = guid;
    }

    public static NodeID getSelf()
    {
        return SELF;
    }

    public static NodeID getNodeID(String nodePath)
    {
        throw new UnsupportedOperationException("NodeID.getNodeID");
    }

    public String getGuid()
    {
        return m_guid;
    }
}
