/*
 * Turns a lineage object id, given as text, a unique-name piece or a LineageObjectId, into a
 * lineage object over the model gateway. The first two overloads convert their argument and pass
 * it to query(LineageObjectId). That method finds the node by the id's named reference and wraps
 * it in MfwLineageObject. It returns null when no node matches.
 */
package com.norbevia.metadataService.command.lineage.adapters.response;

import com.norbevia.metadataService.sources.mfw.LocalizedSchemaValues;
import com.norbevia.metadataService.sources.mfw.MultilingualPropertyTranslater;
import com.norbevia.metadataService.sources.mfw.NodeQuery;
import com.norbevia.metadataService.sources.mfw.PropertyNodeRetrieval;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePiece;

public class MfwLineageQuery implements IV5UniqueNameLineageObjectQuery{
	
	MFWGateway m_mfwGateway;
	LocalizedSchemaValues m_localizedSchemaValues;
	MultilingualPropertyTranslater m_multilingualPropertyTranslater;
	
	public MfwLineageQuery(MFWGateway modelGateway, LocalizedSchemaValues localizedSchemaValues, MultilingualPropertyTranslater multilingualPropertyTranslater){
		m_mfwGateway = modelGateway;
		m_localizedSchemaValues = localizedSchemaValues;
		m_multilingualPropertyTranslater = multilingualPropertyTranslater;
	}
	
	public IMfwLineageObject query(String objectIdValue) {
		LineageObjectId objectId = new LineageObjectId(objectIdValue);
		return query(objectId);

	}

	@Override
	public IMfwLineageObject query(IV5UniqueNamePiece v5UniqueNamePiece)
	{
		LineageObjectId objectId = new LineageObjectId(v5UniqueNamePiece);
		IMfwLineageObject obj = query(objectId);
		return obj;
	}

	public IMfwLineageObject query(LineageObjectId objectId)
	{
		IMfwLineageObject obj=null;
		NodeQuery nodeQuery = new NodeQuery(m_mfwGateway);

		IV5UniqueNamePiece namedReference = objectId.getNamedReference();
		MFWNodeHandle objectNode = nodeQuery.findObjectNodeForId(namedReference);
		if (objectNode!=null){
			obj = new MfwLineageObject(m_mfwGateway,objectNode, m_localizedSchemaValues, m_multilingualPropertyTranslater);
			PropertyNodeRetrieval nodeRetrieval=new PropertyNodeRetrieval(m_mfwGateway, objectNode, MFWModelRes.getInstance().RID_ID);
			String nodeId=nodeRetrieval.getValue();
			// Only object nodes that store an ID are checked for a shortcut; other matches keep
			// the plain wrapper.
			if (objectNode.isObject() && nodeId!=null) {
			    // The check passes when the node is itself a shortcut, or when the requested id
			    // differs from the node's stored ID.
			    if (MFWModelRes.getInstance().RID_shortcut==objectNode.getInfo().getRID()
				    || !objectId.getValue().equals(nodeId))
			    {
				ViaShortcutStack viaShortcutStack=new ViaShortcutStack(m_mfwGateway, objectId);
				// A via-shortcut wrapper is added only when a stack built from the requested id
				// finds a current shortcut node.
				if (viaShortcutStack.getCurrentShortcutNode()!=null) {
					// Passing the requested objectId fixes the wrapper's id, so getObjectId
					// returns it instead of deriving one from the shortcut.
					obj=new MfwLineageObjectViaShortcut(m_mfwGateway,obj,objectId, m_localizedSchemaValues, m_multilingualPropertyTranslater);
				}
			    }
			}
		}
		return obj;
	}
}
