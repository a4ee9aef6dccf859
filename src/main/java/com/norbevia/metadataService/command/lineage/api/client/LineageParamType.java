/*
 * Base for a name/value pair stored in XML as an element that has a name attribute and the value
 * as its text.
 */
package com.norbevia.metadataService.command.lineage.api.client;

import com.norbevia.metadataService.command.api.IComplexTypeSerializable;

import org.dom4j.Element;

public abstract class LineageParamType implements IComplexTypeSerializable
{
	/**
	 * The attribute that holds the name in XML; subclasses add their own attributes beside it.
	 */
	protected static final String NAME = "name";

	String m_name;
	String	m_value;
	
	public String getName()
	{
		return m_name;
	}
	
	public void setName(String name)
	{
		m_name = name;
	}	
	
	public String getValue()
	{
		return m_value;
	}
	
	public void setValue(String value)
	{
		m_value = value;
	}
	
	public void buildFromInstanceElem(Element instanceElem) {
		setName( instanceElem.attributeValue(NAME) );
		setValue( instanceElem.getText() );
	}

	public Element dumpToInstanceElem(Element instanceElem)
	{
		instanceElem.addAttribute(NAME, getName());
		String value = getValue();
		if (null != value)
		{
			instanceElem.setText(value);
		}
		return instanceElem;
	}	
	
	public int compareTo(Object o)
	{
		return getName() == null ? o == null ? 0 : -1 : getName().compareTo((String)o);
	}
	
	/**
	 * Equality uses only the name, so params with the same name but different values are equal,
	 * and two null names are equal too.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LineageParamType))
		{
			return false;
		}
		String otherName = ((LineageParamType) o).getName();
		return getName() == null ? otherName == null : getName().equals(otherName);
	}
	
	@Override
	public int hashCode() {
		return getName().hashCode();
	}
}
