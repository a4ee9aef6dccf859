package com.norbevia.metadataService.command.lineage.adapters.response;

import com.norbevia.metadataService.command.lineage.source.model.ObjectTypeInfo;
import com.norbevia.metadataService.command.lineage.source.model.PropertyTypeInfo;
import com.norbevia.metadataService.sources.mfw.LocalizedSchemaValues;
import com.norbevia.metadataService.sources.mfw.MultilingualPropertyTranslater;
import com.norbevia.metadataService.sources.mfw.PropertyNodeRetrieval;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWNodeHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/***
 * Lazily loaded model and transformation properties of an MFW node.
 */

public class MfwLineageObjectProperties {

	/**
	 * The MFW properties
	 */
	private List<MfwLineageProperty> m_modelProps = new ArrayList<MfwLineageProperty>();	
	
	/**
	 * The MFW transformation properties
	 */
	List<MfwLineageProperty> m_transformationProperties = new ArrayList<MfwLineageProperty>();	
	
    
    /**
     * MFW object which the properties belong to
     */
    private final MFWNodeHandle m_node;
    
    /**
     * Internal used to record that the properties have been loaded
     */
    private boolean loaded;
    
	/**
	 * The MFW gateway - where the metadata is stored
	 */
	private final MFWGateway m_mfwGateway;
	
	/**
	 * Translated package resource values
	 */
	private final LocalizedSchemaValues m_localizedSchemaValues;
	
	/**
	 * Multilingual property translator
	 */
	private final MultilingualPropertyTranslater m_multilingualPropertyTranslater;

    /**
     * ObjectTypeInfo object from which data is obtained
     */
	private final ObjectTypeInfo m_objectTypeInfo;

	public MfwLineageObjectProperties(MFWGateway mfwGateway, LocalizedSchemaValues localizedSchemaValues,
			MultilingualPropertyTranslater multilingualPropertyTranslater, MFWNodeHandle node,
			ObjectTypeInfo objectTypeInfo) {
        m_mfwGateway=mfwGateway;
        m_localizedSchemaValues=localizedSchemaValues;
        m_multilingualPropertyTranslater=multilingualPropertyTranslater;
		m_node=node;
		m_objectTypeInfo=objectTypeInfo;
		loaded=false;
	}	
	
	/**
	 * Returns the primary MFW properties
	 * @return List<MfwLineageProperty>
	 */
	public List<MfwLineageProperty> props() {
		// Both lists are filled on the first call to any accessor. The internal lists are returned
		// directly, so changes made by callers appear in later calls.
		loadProps();
		return m_modelProps;
	}
	
	/**
	 * Returns the first transformation property, or null if there is none
	 * return MfwLineageProperty
	 */	
	public MfwLineageProperty transformationProperty() {
		loadProps();
		// This is the first property in load order. Across different RIDs that order follows
		// HashMap iteration, which is unspecified.
		if (m_transformationProperties.isEmpty())
			return null;
		else
			return m_transformationProperties.get(0);
	}

	/**
	 * Returns a list of all the transformation properties
	 */
	public List<MfwLineageProperty> transformationProperties(){
		loadProps();
		return m_transformationProperties;
	}
	
    private void loadProps() {
        if (!loaded) { 
        	if (m_node.isProperty())
        	{// a property node is its own model and transformation property
                // The same instance goes into both lists.
                MfwLineageProperty mfwLineageProperty = new MfwLineageProperty(m_mfwGateway,m_node, m_localizedSchemaValues, m_multilingualPropertyTranslater);
                m_transformationProperties.add(mfwLineageProperty);
                m_modelProps.add(mfwLineageProperty);
        	} else {
				//propertyInfoList is a list of the properties relevant for this node
				List<PropertyTypeInfo> propertyInfoList = m_objectTypeInfo.getPropertyList();				
				Iterator<PropertyTypeInfo> propertyInfoListIterator = propertyInfoList.iterator();
				while(propertyInfoListIterator.hasNext()){
		    		PropertyTypeInfo propertyInfo = propertyInfoListIterator.next();
		    		// There is one model property per type info entry, in list order. Entries
		    		// whose node does not exist are skipped.
		    		short rid = propertyInfo.getRid();	    	    	 
		            PropertyNodeRetrieval nodeRetrieval = new PropertyNodeRetrieval(m_mfwGateway,m_node, rid,m_multilingualPropertyTranslater);
		            MFWNodeHandle propertyNode = nodeRetrieval.getPropertyNode();
		            if (propertyNode!=null)
		            {
		                MfwLineageProperty mfwLineageProperty = new MfwLineageProperty(m_mfwGateway,propertyNode, m_localizedSchemaValues, m_multilingualPropertyTranslater);
		                m_modelProps.add(mfwLineageProperty);
		            }
				}
				// Keys are property RIDs and values are counts passed to the node retrieval.
				// Iteration order is not defined, so transformation properties from different RIDs
				// may appear in any order.
				HashMap<Short,Integer> transformationPropertyMap = m_objectTypeInfo.getTransformationPropertyMap();
				if(!transformationPropertyMap.isEmpty()){
		        	Set<Short> keys = transformationPropertyMap.keySet();
		        	Iterator<Short> it = keys.iterator();
				         
				    while (it.hasNext()){
				    	Short id = it.next();
				    	Integer count = transformationPropertyMap.get(id);

				        PropertyNodeRetrieval nodeRetrieval = new PropertyNodeRetrieval(m_mfwGateway,m_node, id.shortValue(),count.intValue());
				        ArrayList<MFWNodeHandle> PropNodes =  nodeRetrieval.getPropertyNodes();
			            for (int pn=0;pn<PropNodes.size();pn++)
			            {
			            	MFWNodeHandle propertyNode = PropNodes.get(pn);
					        // Null entries from the retrieval are skipped, so the list may be
					        // shorter than the counts.
					        if (propertyNode!=null)
					        {
					            MfwLineageProperty mfwLineageProperty = new MfwLineageProperty(m_mfwGateway,propertyNode, m_localizedSchemaValues, m_multilingualPropertyTranslater);
					            m_transformationProperties.add(mfwLineageProperty);
					        }
			            }
				    }  
				}
    		}
		}
        // This is set even when nothing was found, so empty lists are never reloaded.
        loaded = true;
	}
}
