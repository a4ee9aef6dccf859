/*
 * Finds the children of a model node for one property resource id and reads their values through
 * the gateway. The constructors without an int keep a single node, for getPropertyNode and
 * getValue(). That node is the first child, or the translator's choice when that child has a
 * locale part. The constructors with an int fill a list instead, for getPropertyNodes and
 * getValue(int). Nothing is stored unless the parent's type declares the property.
 */
package com.norbevia.metadataService.sources.mfw;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;

import java.util.ArrayList;

public class PropertyNodeRetrieval
{
    /**
     * Assigned under the same condition that stores nodes, so the getValue methods only use it
     * when a node was found.
     */
    MFWGateway m_modelGateway;

    MFWNodeHandle m_propNode;

    ArrayList<MFWNodeHandle> m_propNodes = new ArrayList<MFWNodeHandle>();

    public PropertyNodeRetrieval(MFWGateway modelGateway, MFWNodeHandle parentNode, short propertyRID)
    {
        this(modelGateway, parentNode, propertyRID, null);
    }

    public PropertyNodeRetrieval(MFWGateway modelGateway, MFWNodeHandle parentNode, short propertyRID, int count)
    {
        this(modelGateway, parentNode, propertyRID, count, null);
    }

    public PropertyNodeRetrieval(MFWGateway modelGateway, MFWNodeHandle parentNode, short propertyRID, MultilingualPropertyTranslater multilingualPropertyTranslater)
    {
        // Asking findChildInfo first ensures the gateway is queried only for properties the
        // parent's type declares; otherwise every field keeps its default.
        if (parentNode != null && parentNode.getInfo().findChildInfo(propertyRID) != null)
        {
            m_modelGateway = modelGateway;

            MFWNodeHandle[] resultantNodes = modelGateway.getObjectChildren(parentNode, propertyRID);
            if (null != resultantNodes && 0 < resultantNodes.length)
            {
                m_propNode = resultantNodes[0];
            	// When the first child has a locale sub-property, the translator chooses among all
            	// returned children instead of taking the first.
            	if(null != multilingualPropertyTranslater && null != m_propNode.getInfo().findChildInfo(MFWModelRes.getInstance().RID_locale))
            	{
                    m_propNode = multilingualPropertyTranslater.getProperty(resultantNodes);
            	}
            }
        }
    }
    
    public PropertyNodeRetrieval(MFWGateway modelGateway, MFWNodeHandle parentNode, short propertyRID, int count, MultilingualPropertyTranslater multilingualPropertyTranslater)
    {
        if (parentNode != null && parentNode.getInfo().findChildInfo(propertyRID) != null)
        {
            m_modelGateway = modelGateway;

            MFWNodeHandle[] resultantNodes = modelGateway.getObjectChildren(parentNode, propertyRID);
            if (null != resultantNodes && 0 < resultantNodes.length)
            {
                // Children are added in order until one has a locale part. With a translator, the
                // loop then adds the translator's pick and stops, so children [a, b] where only b
                // has a locale give [a, translated].
                for(int k = 0; k<resultantNodes.length;k++)
				{
					MFWNodeHandle propNode = resultantNodes[k];
					if (null != multilingualPropertyTranslater
							&& null != propNode.getInfo().findChildInfo(MFWModelRes.getInstance().RID_locale)) 
					{
						// The children are the locale variants of one value, so the translated
						// node is the only entry.
						m_propNodes.add(multilingualPropertyTranslater.getProperty(resultantNodes));
						break;
					}
					m_propNodes.add(propNode);
				}
            }
        }
    }

    public MFWNodeHandle getPropertyNode()
    {
        return m_propNode;
    }

    public String getValue()
    {
        String value = null;

        if (m_propNode != null)
        {
            // When the property type declares a _Value child, the value is the text of its first
            // such child; otherwise it is read from the property node itself.
            if( null != m_propNode.getInfo().findChildInfo(MFWModelRes.getInstance().RID__Value) )
            {
                // complex property
                MFWNodeHandle[] valueNodes = m_modelGateway.getObjectChildren(m_propNode, MFWModelRes.getInstance().RID__Value);

                // No _Value children leaves the result null.
                if (valueNodes.length > 0)
                {
                    value = m_modelGateway.getPropertyValue(valueNodes[0]);
                }
            }
            else
            {
                // assume simple property
                value = m_modelGateway.getPropertyValue(m_propNode);
            }
        }
        return value;
    }

    public ArrayList<MFWNodeHandle> getPropertyNodes()
	{
		return m_propNodes;
	}

    /**
     * k must be below getPropertyNodes().size(); the list is empty when the parent lacks the
     * property, and get then throws.
     */
    public String getValue(int k)
    {
        String value = null;

        if (m_propNodes != null)
        {
			MFWNodeHandle propNode = m_propNodes.get(k);
            if( null != propNode.getInfo().findChildInfo(MFWModelRes.getInstance().RID__Value) )
            {
                // complex property
                MFWNodeHandle[] valueNodes = m_modelGateway.getObjectChildren(propNode, MFWModelRes.getInstance().RID__Value);

                if (valueNodes.length > 0)
                {
                    value = m_modelGateway.getPropertyValue(valueNodes[0]);
                }
            }
            else
            {
                // assume simple property
                value = m_modelGateway.getPropertyValue(propNode);
            }
        }
        return value;
    }    

}
