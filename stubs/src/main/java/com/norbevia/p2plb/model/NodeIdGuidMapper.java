// Stand-in for the host dispatcher's map of node IDs to GUIDs (p2plb.model).
package com.norbevia.p2plb.model;

public class NodeIdGuidMapper
{
    private static NodeID s_contentManagerNID;

    // Keeps the content manager's node; nothing in this tree reads it back.
    public static synchronized void setContentManagerNID(NodeID contentManagerNID)
    {
        s_contentManagerNID = contentManagerNID;
    }
}
