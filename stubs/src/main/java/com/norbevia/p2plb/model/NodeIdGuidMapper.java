// Stand-in for the host dispatcher's map of node IDs to GUIDs (p2plb.model).
package com.norbevia.p2plb.model;

public class NodeIdGuidMapper
{
    // Nothing in this tree reads the content manager's node back, so it is not kept.
    public static void setContentManagerNID(NodeID contentManagerNID)
    {
    }
}
