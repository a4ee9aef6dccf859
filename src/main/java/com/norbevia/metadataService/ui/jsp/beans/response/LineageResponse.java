/*
 * Wraps a dom4j lineage response element and answers navigation questions about it. The
 * constructor indexes every object element by its id attribute, then resolves each
 * queryResult/objectRef text against that index. All later lookups of parents, children,
 * transformation sources, the report and packages go through the same id map. The static accessors
 * read type, name, property and transformation values straight from one object element, and they
 * return null when the element or the child node is absent. validateReportID is the only method
 * that changes the underlying document.
 */
package com.norbevia.metadataService.ui.jsp.beans.response;

import com.norbevia.metadataService.ui.MessageHelper;
import com.norbevia.metadataService.ui.exceptions.UIException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Element;

public class LineageResponse
{
    /**
     * Resolved object elements, kept in the document order of the queryResult/objectRef nodes. An
     * entry is null when its reference names no object id.
     */
    private List        m_queryResults; //LineageObjects
    /**
     * Object elements keyed by their id attribute. When two objects share an id, the later one in
     * document order replaces the earlier one.
     */
    private HashMap     m_lineageObjects; //key is LineageObject.id
    private MessageHelper	    m_pageHelper;

	public LineageResponse(Element elem, MessageHelper pageHelper)
	{
        m_pageHelper = pageHelper;
        List queryResults = elem.selectNodes("queryResult/objectRef");

		// A response with no query result reference is rejected before any indexing, using the
		// page helper's message for the given key.
		if (queryResults.size() == 0)
        {
            throw new UIException(pageHelper.getMessage("MSR_UI_ui_unexpected_lineageResponse"));
        }

        List objects = elem.selectNodes("object");
        m_lineageObjects = new HashMap();
		m_queryResults = new LinkedList();

        for (int i=0; i < objects.size(); i++)
        {
        	Element obj =(Element)objects.get(i);
            m_lineageObjects.put(obj.attributeValue("id"), obj);
        }

		// Resolution runs only after the whole map is filled, so a reference can point to an
		// object that appears later in the document.
		for (int i=0; i < queryResults.size(); i++)
        {
            Element objRef =(Element)queryResults.get(i);
            Element obj = getLineageObject(objRef.getText());
            m_queryResults.add(obj);
        }
	}
//======================================

    public Element getRoot()
    {
        // Climbs parentRef links from the first query result and returns the topmost object
        // reached. For example, a chain item → query → report returns report. If the first
        // result's parent does not resolve, the result is null rather than the object itself.
        // Parent chains must not form a cycle, or the loop never ends.
        if (m_queryResults.size() > 0)
        {
            Element parentRef = getParentRef((Element)m_queryResults.get(0));
            while (parentRef != null)
            {
                Element parent = getParentRef(parentRef);
                if (parent == null)
                {
                    break;
                }
                parentRef = parent;
            }
            return parentRef;
        }
        return null;
    }
//======================================

    public List<Element> getPackages()
    {
        List<Element>      packageElements = new ArrayList<Element>();

        // Collects every object whose type text is "package". The order follows HashMap iteration,
        // not the document.
        Iterator objects = m_lineageObjects.values().iterator();
        while (objects.hasNext())
        {
            Element obj = (Element)objects.next();
            if ("package".equals(getType(obj)))
               packageElements.add(obj);
        }
        return packageElements;
    }
//======================================

    public Element getReport()
    {
        Element  reportElement = null;
        Iterator objects = m_lineageObjects.values().iterator();
        while (objects.hasNext())
        {
            Element obj = (Element)objects.next();
            // Returns the first baseReport object met in HashMap iteration, or null when there is
            // none.
            if ("baseReport".equals(getType(obj)))
            {
               reportElement = obj;
               break;
            }
        }
        return reportElement;
    }
//======================================

	public void validateReportID()
	{
		Element elemReport = getReport();
		if (elemReport != null)
		{
			String sReportID = elemReport.attributeValue("id");
			// Only the generic "[Report]" id triggers rewriting. getChildRefs can yield null for
			// unresolved ids, which is why each child is null-checked before its parentRef is
			// read.
			if (sReportID.equals("[Report]"))
			{
				for (Iterator childs = getChildRefs(elemReport); childs.hasNext(); )
				{
					Element childObj = (Element)childs.next();
					Element parentRef = childObj == null ? null : (Element)childObj.selectSingleNode("parentRef");
					if (parentRef != null)
					{
						String sParentID = parentRef.getText();
						// Writes the report id into each child's own parentRef element, which
						// changes the dom4j tree that every other accessor reads.
						parentRef.setText(sReportID);
					}
				}
			}
		}
	}
//======================================

	public static String getPackagePath(Element packageLineageObj)
	{
    	// The package path is simply the id attribute of the package object.
    	return packageLineageObj.attributeValue("id");
	}
	
//======================================

    public Iterator getQueryResults()
    {
        return m_queryResults.iterator();
    }

    public Element getLineageObject(String id)
    {
        return (Element)m_lineageObjects.get(id);
    }
//======================================
    public Element getParentRef(Element lineageObject)
    {
        // A null object, a missing parentRef child, or a parentRef text that names no known id all
        // give null.
        if (lineageObject == null) return null;
            Element parentRef = (Element)lineageObject.selectSingleNode("parentRef");
        if (parentRef != null)
        {
        	String parentID = parentRef.getText();
            return (Element)m_lineageObjects.get(parentID);
        }
        return null;
    }
//======================================

    public Iterator getChildRefs(Element lineageObject)
    {
        // Keeps one entry per childRef in document order. An unresolved id adds null instead of
        // being skipped, so callers must handle null items.
        List childRefs = lineageObject.selectNodes("childRef");
        LinkedList l = new LinkedList();

        for (int i=0; i < childRefs.size(); i++)
        {
            Element child =(Element)childRefs.get(i);
            Element lo = (Element)m_lineageObjects.get(child.getText());
            l.add(lo);
        }
        return l.iterator();
    }
//======================================
    public static Iterator getProperties(Element lineageObject)
    {
    	Collection c = lineageObject.selectNodes("property");
        return c.iterator();
    }

//======================================

	public static String getType(Element lineageObject)
	{
        if (lineageObject == null) return null;
        Element type = (Element)lineageObject.selectSingleNode("type");
		if (type != null)
		{
			return type.getText();
		}
        return null;
	}
//======================================

	public static String getPropertyValue(Element lineageObject, String propertyName) 
	{
        String sPropValue = null;
		if (lineageObject != null)
        {
    	    // The property name is placed inside a single-quoted XPath literal, so it must not
    	    // contain a single quote. Only the first matching property is read.
    	    Element prop = (Element)lineageObject.selectSingleNode("property[@name='"+propertyName+"']");
    		if (prop != null)
    		{
    			sPropValue = prop.getText();
    		}
        }
        return sPropValue;
	}
//======================================
	public static String getPropertyDisplayValue(Element lineageObject, String propertyName) 
	{
        if (lineageObject == null) return null;
	    // Returns the displayValue attribute rather than the text. The result is null if either
	    // the property or the attribute is missing.
	    Element prop = (Element)lineageObject.selectSingleNode("property[@name='"+propertyName+"']");
		if (prop != null)
		{
			return prop.attributeValue("displayValue");
		}
        return null;
	}
//======================================
	public static String  getPropertyDisplayName(Element lineageObject, String propertyName) 
	{
        if (lineageObject == null) return null;
	    Element prop = (Element)lineageObject.selectSingleNode("property[@name='" + propertyName + "']");
		if (prop != null)
		{
			return prop.attributeValue("displayName");
		}
        return null;
	}
//======================================
	public static String getName(Element lineageObject)
	{
    	String sName = null;
		if (lineageObject != null)
		{
    		Element type = (Element)lineageObject.selectSingleNode("name");
			if (type != null)
			{
				sName = type.getText();
			}
		}
        return sName;
	}
//======================================
	public Iterator getTransformationSources(Element lineageObject)
	{
        // Unlike getChildRefs, references that name no known object are dropped here, so the
        // iterator holds only resolved elements.
        List objRefs = lineageObject.selectNodes("transformation/objectRef");
        LinkedList ll = new LinkedList();
        for (int i=0; i< objRefs.size(); i++)
        {
        	Element ref = (Element)objRefs.get(i);
            Element obj = (Element)m_lineageObjects.get(ref.getText());
            if (obj != null)
            {
                ll.add(obj);
            }
        }
        
		return ll.iterator();
	}
//======================================

    public static String getTransformationType(Element lineageObject)
    {
        if (lineageObject == null) return null;
        Element tType = (Element)lineageObject.selectSingleNode("transformation/type");
        if (tType != null)
        {
            return tType.getText();
        }
        return null;
    }
//======================================

    public static String getTransformationExpression(Element lineageObject)
    {
        if (lineageObject == null) return null;
        Element tType = (Element)lineageObject.selectSingleNode("transformation/expression");
        if (tType != null)
        {
            return tType.getText();
        }
        return null;
    }
}
