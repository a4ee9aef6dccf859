// Stand-in for the host dispatcher's content-store query command (pogo.contentmanager).
package com.norbevia.pogo.contentmanager;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.contentmanager.store.ContentStore;
import com.norbevia.pogo.contentmanager.store.StoredObject;
import com.norbevia.pogo.contentmanager.store.StoredValues;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Answers from the content store, in process. Each result is an item element with one child per
 * asked property the object has: a text as value, a list as value/item texts, a reference (parent,
 * owner, contact, base, ...) as value/item per referenced object holding its searchPath, and for the
 * reference properties named by addRefPropName also the properties named by addQueryParentProperty.
 */
public class ContentManagerQueryCommand
{
    private final String m_searchPath;
    private final List<String> m_properties = new ArrayList<String>();
    private final List<String> m_refPropNames = new ArrayList<String>();
    private final List<String> m_parentProperties = new ArrayList<String>();
    private final BIBusEnvelope m_requestEnvelope = new BIBusEnvelope();
    private BIBusEnvelope m_responseEnvelope;
    private Element m_queryResponse;
    private final List<CMClass> m_results = new ArrayList<CMClass>();

    public ContentManagerQueryCommand(String searchPath)
    {
        m_searchPath = searchPath;
    }

    public void setBIBusHeader(Element header)
    {
        m_requestEnvelope.setBIBusHeader(header);
    }

    public void addQueryPropertyName(String name)
    {
        m_properties.add(name);
    }

    public void addRefPropName(String name)
    {
        m_refPropNames.add(name);
    }

    public void addQueryParentProperty(String name)
    {
        m_parentProperties.add(name);
    }

    // The store answers trusted and untrusted requests alike.
    public void setDoTrustedRequest(boolean trusted)
    {
    }

    /** @throws CommandExecutionException a SoapFaultException when the store answers with a fault */
    public void execute() throws CommandExecutionException
    {
        Element query = m_requestEnvelope.getBody().addElement(QName.get("query", BIBusEnvelope.NS_BUS));
        query.addElement("search").setText(String.valueOf(m_searchPath));
        Element properties = query.addElement("properties");
        for (String property : m_properties)
        {
            properties.addElement("item").setText(property);
        }

        m_responseEnvelope = new BIBusEnvelope();
        List<StoredObject> objects;
        try
        {
            objects = ContentStore.getInstance().find(m_searchPath);
        }
        catch (IllegalArgumentException e)
        {
            Fault fault = new Fault(e.getMessage());
            fault.setClientFault(true);
            m_responseEnvelope = fault.generateEnvelope();
            throw new SoapFaultException(e.getMessage());
        }
        m_queryResponse = m_responseEnvelope.getBody().addElement(QName.get("queryResponse", BIBusEnvelope.NS_BUS));
        Element result = m_queryResponse.addElement("result");
        for (StoredObject object : objects)
        {
            Element item = item(object, m_properties, true);
            result.add(item);
            m_results.add(new CMClass(item));
        }
    }

    private Element item(StoredObject object, List<String> properties, boolean withRefProperties)
    {
        Element item = DocumentHelper.createElement("item");
        for (String property : properties)
        {
            if (StoredValues.isReference(property))
            {
                List<StoredObject> references = StoredValues.references(object, property);
                if (references != null)
                {
                    List<String> refProperties = new ArrayList<String>();
                    refProperties.add("searchPath");
                    if (withRefProperties && m_refPropNames.contains(property))
                    {
                        for (String refProperty : m_parentProperties)
                        {
                            if (!refProperties.contains(refProperty))
                            {
                                refProperties.add(refProperty);
                            }
                        }
                    }
                    Element value = item.addElement(property).addElement("value");
                    for (StoredObject reference : references)
                    {
                        value.add(item(reference, refProperties, false));
                    }
                }
            }
            else if (StoredValues.isList(property))
            {
                List<String> tokens = StoredValues.tokens(object, property);
                if (tokens != null)
                {
                    Element value = item.addElement(property).addElement("value");
                    for (String token : tokens)
                    {
                        value.addElement("item").setText(token);
                    }
                }
            }
            else
            {
                String text = StoredValues.text(object, property);
                if (text != null)
                {
                    item.addElement(property).addElement("value").setText(text);
                }
            }
        }
        return item;
    }

    /** @return the queryResponse element of the response, null before execute */
    public Element getQueryResponseElement()
    {
        return m_queryResponse;
    }

    public boolean isResultEmpty()
    {
        return m_results.isEmpty();
    }

    public CMClass getFirstResultClass()
    {
        return m_results.isEmpty() ? null : m_results.get(0);
    }

    public List<CMClass> getResultList()
    {
        return m_results;
    }

    public BIBusEnvelope getRequestEnvelope()
    {
        return m_requestEnvelope;
    }

    /** @return the response, null before execute */
    public BIBusEnvelope getResponseEnvelope()
    {
        return m_responseEnvelope;
    }
}
