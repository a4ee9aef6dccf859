package com.norbevia.metadataService.command.lineage.source.model;

import com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject;
import com.norbevia.metadataService.command.lineage.adapters.response.IV5UniqueNameLineageObjectQuery;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWNodeHandle;

import java.util.Arrays;
import java.util.Vector;

/*
 *	this helper class obtains the children either based on rid or all children based on the type of the parent object
 */
public class ChildObjectRetrieval
{
	private IMfwLineageObject m_parentObject;
	private MFWGateway m_mfwGateway;
	
	public ChildObjectRetrieval( MFWGateway mfwGateway, IMfwLineageObject parentObject )
	{
		m_mfwGateway = mfwGateway;
		m_parentObject = parentObject;
	}


	/*
	 *	getChildren - NOTE: pass null for childRids and all children will be obtained based on type of parent
	 */
	public Vector<IMfwLineageObject> getChildren (IV5UniqueNameLineageObjectQuery objectFactory, short[] childRids )
	{
		Vector<IMfwLineageObject> childObjects = new Vector<IMfwLineageObject>();
		if( null != childRids )
		{
			// Sorts the caller's array in place, because the binarySearch below needs ascending
			// order.
			Arrays.sort(childRids);
		}
		// Children are read only for object nodes; for any other node an empty vector is returned.
		if( m_parentObject.getNode().isObject() )
		{
			MFWNodeHandle[] childNodes = m_mfwGateway.getAllObjectChildren( m_parentObject.getNode() );
			for( int childNodesIdx = 0; childNodesIdx < childNodes.length; childNodesIdx++ )
			{
				MFWNodeHandle childNode = childNodes[childNodesIdx];
				// A null childRids keeps every child; otherwise only children whose RID is in the
				// list are kept.
				if( null == childRids || Arrays.binarySearch(childRids, childNode.getInfo().getRID()) >= 0 )
				{
					IMfwLineageObject childObject = m_parentObject.buildChildMfwObj( childNode );
					childObjects.add( childObject );
				}
			}				
		}

		return childObjects;
	}
	
}
