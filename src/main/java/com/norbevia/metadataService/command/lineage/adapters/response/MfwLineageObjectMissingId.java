package com.norbevia.metadataService.command.lineage.adapters.response;

import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageProperty;
import com.norbevia.metadataService.sources.mfw.LocalizedSchemaValues;
import com.norbevia.metadataService.sources.mfw.MultilingualPropertyTranslater;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;

import java.util.Collection;
import java.util.Vector;

/**
 * Lineage object for a model node without an id of its own; the id is derived from
 * the parent id, the node type and the position among same-type siblings.
 */
public class MfwLineageObjectMissingId extends MfwLineageObjectDecorator {
	private static final long serialVersionUID = 2383140024538621017L;

	/**
	 * Derived ID of the object
	 */
	private LineageObjectId m_id;	
	
	/**
	 * The model properties
	 */
	private Collection<ILineageProperty> m_modelProps;
	
	/**
	 * The transformation property
	 */
	MfwLineageProperty m_transformationProperty;
	
	/**
	 * The MFW gateway - where the metadata is stored
	 */
	private MFWGateway m_mfwGateway;
	
	/**
	 * Translated package resource values
	 */
	private LocalizedSchemaValues m_localizedSchemaValues;	
	
	/**
	 * Multilingual property translator
	 */
	private MultilingualPropertyTranslater m_multilingualPropertyTranslater;
	
	/**
	 * object position amongst its same-type siblings
	 */
	long m_nodePositionSameTypeSiblings = -1;	

	IMfwLineageObject m_parent;	
	
	public MfwLineageObjectMissingId(MFWGateway gateway, IMfwLineageObject mfwLineageObject, IMfwLineageObject parentObj, 
			LocalizedSchemaValues localizedSchemaValues, MultilingualPropertyTranslater multilingualPropertyTranslater) {
		super(mfwLineageObject);
		m_mfwGateway=gateway;
		m_localizedSchemaValues=localizedSchemaValues;
		m_multilingualPropertyTranslater = multilingualPropertyTranslater;
		// m_mfwGateway must already be set, because the position lookup queries the gateway.
		m_nodePositionSameTypeSiblings=getChildNodePositionAmongstSameTypeSiblings();
		m_parent=parentObj;
		
		String nodeName = MFWModelRes.getInstance().getResource(super.getNode().getInfo().getRID());
		// The parent must be non-null. For example, parent id "P", type resource "T" and position
		// 2 give "P/T/2".
		String idValue = m_parent.getId() + "/" + nodeName + "/" + m_nodePositionSameTypeSiblings;
		m_id = new LineageObjectId(idValue);
		// a property node is its own only property
		if (getNode().isProperty())
		{
			m_modelProps = new Vector<ILineageProperty>();
			m_transformationProperty = new MfwLineageProperty(m_mfwGateway, getNode(), m_localizedSchemaValues, multilingualPropertyTranslater);
			m_modelProps.add(m_transformationProperty);
		} else {
			m_modelProps = super.getProperties();
		}		
	}

	@Override
	public String getId() {
		return getObjectId().getValue();
	}
	
	/**
	 * Access to the MFW object ID
	 * @return ID
	 */
	@Override
	public LineageObjectId getObjectId() {
		return m_id;
	}	

	@Override
	public String getName() {
		// The position is 0-based, so the first sibling is named with the localized type followed
		// by " 1".
		return getLocalizedType() + " " + (m_nodePositionSameTypeSiblings + 1);
	}
	
	@Override
	public String getLocalizedId() {
		// The id is translated again on every call.
		return getObjectId().translate(m_mfwGateway, m_multilingualPropertyTranslater).getValue();
	}
	
	/**
	 * Returns the MFW transformation property
	 * @return MFW transformation property
	 */
	@Override
	public MfwLineageProperty getTransformationProperty() {
		return super.getTransformationProperty();

	}
	
	/**
	 * Finds the position of this node amongst the children of its parent with the same type
	 * @return position index of child element amongst its siblings
	 */
	private long getChildNodePositionAmongstSameTypeSiblings() {
		int position = -1;
		MFWNodeHandle node = getNode();

		MFWNodeHandle parent = node.getParent();
		short rid = node.getInfo().getRID();
		
		// The siblings are the parent's children with the same RID, in the order the gateway
		// returns them.
		MFWNodeHandle[] sameTypeSiblingNodes = m_mfwGateway.getObjectChildren(parent, rid);
		// the sibling count stands for "not found"
		position = sameTypeSiblingNodes.length;
		// The loop stops at the first match, compared by toString. If there is no match, the
		// sibling count is returned: with 3 siblings that is 3.
		for (int nodeIdx=0;(position==sameTypeSiblingNodes.length)&&(nodeIdx<sameTypeSiblingNodes.length);nodeIdx++) {
			MFWNodeHandle sameTypeSiblingCandidateNode = sameTypeSiblingNodes[nodeIdx];
			if (node.toString().equals( sameTypeSiblingCandidateNode.toString() )) {
				position = nodeIdx;
			}
		}
		return position;	
	}

	@Override
	public IMfwLineageObject buildParent() {
		return super.buildParent();
	}	
}
