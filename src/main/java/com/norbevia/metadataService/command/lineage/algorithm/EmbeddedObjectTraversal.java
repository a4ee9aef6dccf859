/*
 * Looks for embedded filters and slicers under query subjects and dimensions. Each child node that
 * is a filter definition, summary filter or slicer member set becomes a child lineage object and
 * is passed to the mediator with this colleague as originator. If the object is new, the mediator
 * then runs context and transformation traversal on it. Objects of other types are returned
 * untouched.
 */
package com.norbevia.metadataService.command.lineage.algorithm;

import com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject;
import com.norbevia.metadataService.command.lineage.adapters.response.IV5UniqueNameLineageObjectQuery;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;

public class EmbeddedObjectTraversal implements IColleague
{
	IV5UniqueNameLineageObjectQuery m_lineageObjectFactory;

	private MFWGateway m_mfwGateway;
	
	public void initialize(IMediatorCallback mediator)
	{
		m_mfwGateway = mediator.getGlobalHelpers().getMfwGateway();
		m_lineageObjectFactory = mediator.getObjectFactory();
	}

	public IMfwLineageObject traverse(IMfwLineageObject parentLineageObject, IMediatorCallback objectBlackboard)
	{
		// Handling for embedded dimension and embedded query subjects filters and slicers
		if(parentLineageObject.getNode().getInfo().getRID() == MFWModelRes.getInstance().RID_querySubject ||
			parentLineageObject.getNode().getInfo().getRID() == MFWModelRes.getInstance().RID_dimension)
		{
			// Uses all children returned by the gateway; children of other types are skipped by
			// the RID test below.
			MFWNodeHandle[] childNodes = m_mfwGateway.getAllObjectChildren(parentLineageObject.getNode());
			for(int childNodesIdx = 0; childNodesIdx < childNodes.length; childNodesIdx++)
			{
				MFWNodeHandle childNode = childNodes[childNodesIdx];
		
				short childRid = childNode.getInfo().getRID();
				if(MFWModelRes.getInstance().RID_filterDefinition == childRid ||
					MFWModelRes.getInstance().RID_summaryFilter == childRid ||
					MFWModelRes.getInstance().RID_slicerMemberSet == childRid)
				{
					// The child is built from the parent's lineage object, so its place in the
					// chain comes from the parent.
					IMfwLineageObject embeddedFilterObj = parentLineageObject.buildChildMfwObj(childNodes[childNodesIdx]);
					objectBlackboard.processMfwLineageObj(embeddedFilterObj, this);
				}
			}
		}
		return parentLineageObject;
	}
}
