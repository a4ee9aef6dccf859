/*
 * Gives a class a list of lineage properties that is read from and written to XML alongside the
 * class's own content. The list is created on first need, by addProperty or buildFromInstanceElem,
 * so it stays null until then and getProperties can return null. Subclasses call
 * buildFromInstanceElem and dumpToInstanceElem from their own XML methods so that property
 * children sit beside their other elements.
 */
package com.norbevia.metadataService.command.lineage.api.client;

import com.norbevia.metadataService.command.api.IComplexTypeSerializable;

import java.util.List;
import java.util.ListIterator;

import org.dom4j.Element;

public class LineagePropertyListParent implements IComplexTypeSerializable
{
	private LineagePropertyList m_properties;
	
	public LineagePropertyList getProperties()
	{
		return m_properties;
	}
	
	/**
	 * Delegates to the list, so a property must have been added, built or set first.
	 */
	public String getPropertyValue(String sPropName)
	{
		return m_properties.getParamValue(sPropName);
	}
	
	public void addProperty(LineageProperty property)
	{
		// Creates the list on first use, like the four-argument form.
		if (m_properties == null)
			m_properties = new LineagePropertyList();
		m_properties.addParam(property);
	}

	public void addProperty(String name, String displayName, String value, String displayValue)
	{
		if ( m_properties == null)
			m_properties = new LineagePropertyList();
		
		LineageProperty property = new LineageProperty();
		property.setName(name);
		property.setDisplayName(displayName);
		property.setValue(value);
		property.setDisplayValue(displayValue);
		
		m_properties.addParam(property);
		
		addProperty(property);
	}	

	public void setProperties(LineagePropertyList properties)
	{
		// Replaces the whole list; passing null returns the object to having no properties.
		m_properties = properties;
	}	
	
	public void buildFromInstanceElem(Element nodeTypeElem) 
	{
		List childElemList = nodeTypeElem.elements();
		ListIterator childElemListIter = childElemList.listIterator();
		while (childElemListIter.hasNext())
		{
			Element childElem = (Element)childElemListIter.next();
			String childElemName = childElem.getName();
			// Only property children are read here; other children are left to the subclass.
			if (childElemName.equals("property"))
			{
				if (m_properties == null)
					m_properties = new LineagePropertyList();
				m_properties.addChildObjectFromElem(childElem);				
			}
		}			
	}

	public Element dumpToInstanceElem(Element targetParentElem)
	{
		LineagePropertyList properties =  getProperties();
		if (properties != null)
		{
			properties.dumpToParentElem(targetParentElem);
		}
	
		return targetParentElem;		
	}
}
