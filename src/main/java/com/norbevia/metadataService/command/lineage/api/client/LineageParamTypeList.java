/*
 * Keeps a name-keyed, insertion-ordered collection of name/value params and moves it to and from
 * XML. Subclasses name the child element type and build one param object per element.
 * addObjectsForParentElem visits only children of that name, and dumpToParentElem has each stored
 * param write itself under a given parent. Lookups by name go through getParamValue.
 */
package com.norbevia.metadataService.command.lineage.api.client;

import com.norbevia.metadataService.command.api.IElementCollectionSerializable;
import com.norbevia.metadataService.command.api.IElementSerializable;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

public abstract class LineageParamTypeList implements IElementCollectionSerializable
{
	/**
	 * Keys are param names. Putting a name again replaces its value but keeps its first position:
	 * adding a, b, then a again dumps a, with the new value, before b.
	 */
	protected LinkedHashMap m_paramTypeMap = new LinkedHashMap();
	
	/**
	 * @NOTE: Must be overridden by children classes
	 * 
	 * @param childElem
	 * @return the new LineageParamType object created from the child element
	 */
	protected abstract LineageParamType buildChildObjectFromElem(Element childElem);
	
	public void addParam(LineageParamType paramType)
	{
		m_paramTypeMap.put(paramType.getName(), paramType);
	}
	
	public String getParamValue(String paramName)
	{
		LineageParamType foundParamType = (LineageParamType)m_paramTypeMap.get(paramName);
		// Returns null both for an unknown name and for a param whose value is null.
		return foundParamType == null ? null : foundParamType.getValue();
	}	

	public void addObjectsForParentElem(Element parentElem)
	{
		Iterator paramTypeElemsIter = parentElem.elementIterator( getChildElemsTypeName() );
		while (paramTypeElemsIter.hasNext())
		{
			Element paramTypeElem = (Element)paramTypeElemsIter.next();
			addChildObjectFromElem(paramTypeElem);
		}
	}

	public void addChildObjectFromElem(Element childElem)
	{
		LineageParamType paramType = buildChildObjectFromElem(childElem);
		if (paramType != null)
		{
			//	insert it into a map so we can 'look up' parameters, by their name
			String elementName = paramType.getName();
			m_paramTypeMap.put(elementName, paramType);
		}
	}

	public void dumpToParentElem(Element targetParentElem)
	{
		Iterator entriesIter = m_paramTypeMap.entrySet().iterator();
		while (entriesIter.hasNext())
		{
			Map.Entry entry = (Map.Entry)entriesIter.next();

			// Each stored value must implement IElementSerializable, as LineageParam and
			// LineageProperty do, or this cast throws ClassCastException.
			IElementSerializable elementSerializable = (IElementSerializable)entry.getValue();
			elementSerializable.dumpToParentElem(targetParentElem);
		}
	}

	/**
	 * Returns the map's live entry view rather than a copy.
	 */
	public Set getEntries()
	{
		return m_paramTypeMap.entrySet();
	}

	public Collection getEntriesCollection()
	{
		return m_paramTypeMap.values();
	}	

}
