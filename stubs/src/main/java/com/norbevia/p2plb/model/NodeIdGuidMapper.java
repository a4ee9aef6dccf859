// Stand-in for the host dispatcher's map of node IDs to GUIDs (p2plb.model).
package com.norbevia.p2plb.model;

public class NodeIdGuidMapper
{
    public static void setContentManagerNID(NodeID contentManagerNID)
    {
        throw new UnsupportedOperationException("NodeIdGuidMapper.setContentManagerNID");
    }
}
