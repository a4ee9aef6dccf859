// Stand-in for the host dispatcher's node identity (p2plb.model).
package com.norbevia.p2plb.model;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * This JVM's node has one random GUID; another node's GUID comes from its path.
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

    // The node at a path (host:port/path): its GUID is derived from the path, so a path always
    // gives the same GUID.
    public static NodeID getNodeID(String nodePath)
    {
        return new NodeID(UUID.nameUUIDFromBytes(nodePath.getBytes(StandardCharsets.UTF_8)).toString());
    }

    public String getGuid()
    {
        return m_guid;
    }
}
