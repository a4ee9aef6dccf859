package com.norbevia.metadataService.command.lineage.source.model;

import com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject;
import com.norbevia.metadataService.command.lineage.adapters.response.MfwLineageQuery;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;

import java.util.Collection;
import java.util.Vector;

/**
 * Helper class for obtaining the referenced datasource objects of a given model object.
 */
public class DataSourceRetrieval 
{
    private Vector<IMfwLineageObject> m_referencedDataSourceObjectList;
    private MFWGateway m_mfwGateway;

    /**
     * The list stays empty unless the object has a multilingual name. If the ref lookup fails, the
     * exception is printed and the list also stays empty.
     */
    public DataSourceRetrieval( MFWGateway mfwGateway, IMfwLineageObject lineageObject, MfwLineageQuery lineageObjectFactory ) 
    {
        m_referencedDataSourceObjectList = new Vector<IMfwLineageObject>();
        m_mfwGateway = mfwGateway;
        // Only do this if the object type has a multilingual name.
        if (lineageObject.hasMultilingualName()) 
        {
            MFWNodeHandle[] dataSourceRefNodeList = null;
            try 
            {
            	MFWNodeHandle node = lineageObject.getNode();
                dataSourceRefNodeList = getDataSourceRefNodeList(node);
            } 
            catch (Exception e) 
            {
                System.out.println("exception caught in getReferencedDataSourceObjects: " + e.getMessage());
            }
            
            // add datasourcedef objects of datasourceRefs to reference list:
            for (int dataSourceRefNodeListIdx=0; null != dataSourceRefNodeList && dataSourceRefNodeListIdx < dataSourceRefNodeList.length; dataSourceRefNodeListIdx++) 
            {
            	MFWNodeHandle node = dataSourceRefNodeList[dataSourceRefNodeListIdx];
                String propertyValue = m_mfwGateway.getPropertyValue(node);
                // Each dataSourceRef's property value is resolved through the factory. Values that
                // resolve to null are dropped.
                IMfwLineageObject dataSourceObj = lineageObjectFactory.query(propertyValue);
                if (null != dataSourceObj) 
                {
                     m_referencedDataSourceObjectList.add(dataSourceObj);
                }
            }
        }
    }

    /**
     * Returns all the referenced data source objects (dataSourceDefs) of this model object.
     * 
     * @return the referenced data source objects.
     */
    public Collection<IMfwLineageObject> getReferencedDataSourceObjects() 
    {
        // Returns the internal vector itself, not a copy.
        return m_referencedDataSourceObjectList;
    }


    /*
     * finds the dataSourceRef nodes of the given node, or of its nearest ancestor below the namespace that has them
     */
    private MFWNodeHandle[] getDataSourceRefNodeList( MFWNodeHandle objectNode )
    {
        MFWNodeHandle[] dataSourceRefNodeList = null;
        if (null != objectNode) // protect against node is nil
        { 
        	MFWNodeHandle dataSourceRefsParentNode = null;
            // The node's own dataSourceRef children are used when it has them. Otherwise refs are
            // taken from its first datasources child only.
            if (null != objectNode.getInfo().findChildInfo(MFWModelRes.getInstance().RID_dataSourceRef) ) 
            {
                dataSourceRefsParentNode = objectNode;
            } 
            else if (null != objectNode.getInfo().findChildInfo(MFWModelRes.getInstance().RID_datasources)) 
            {
                MFWNodeHandle[] childObjectNodes = m_mfwGateway.getObjectChildren( objectNode,
                            MFWModelRes.getInstance().RID_datasources);
                if (null != childObjectNodes && childObjectNodes.length > 0 ) 
                {
                    dataSourceRefsParentNode = childObjectNodes[0];
                }
            }
            
            if (null != dataSourceRefsParentNode ) 
            {
                dataSourceRefNodeList = m_mfwGateway.getObjectChildren(dataSourceRefsParentNode, MFWModelRes.getInstance().RID_dataSourceRef);	
            }
            
            // With nothing found here, the search moves up one level. It stops below a namespace
            // or at a RID of -1, so those nodes are never searched, and null is returned when no
            // level has refs.
            if (null == dataSourceRefNodeList) // try parent, or grandparent, etc... until datasources/datasourceRef is reached
            {
                MFWNodeHandle parentNode = objectNode.getParent();
                if ( null != parentNode ) // protect against any bad behavior
                { 
                    short parentNodeRID = parentNode.getInfo().getRID();
                    if (parentNodeRID != -1 && parentNodeRID != MFWModelRes.getInstance().RID_namespace) 
                    {
                        dataSourceRefNodeList = getDataSourceRefNodeList(parentNode);
                    }
                }
            }
        }
        return dataSourceRefNodeList;
    }


}
