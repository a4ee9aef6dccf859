package com.norbevia.metadataService.command.lineage.api.client;

import com.norbevia.metadataService.command.api.IElementSerializable;

import org.dom4j.Element;

/**
 * A lineage property. Has a name / value, with optional display name / value
 */
public class LineageProperty extends LineageParamType implements IElementSerializable
{
	/**
	 * The element name is used both for writing and for picking property children when reading.
	 */
	public static final String PROPERTY = "property";

	protected static final String DISPLAY_NAME = "displayName";
	protected static final String DISPLAY_VALUE = "displayValue";
	
	String m_displayName;
	String	m_displayValue;
	
	public String getDisplayName() {
		return m_displayName;
	}

	public void setDisplayName(String displayName) {
		m_displayName = displayName;
	}

	public String getDisplayValue() {
		return m_displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.m_displayValue = displayValue;
	}

	/**
	 * @return what the name will be displayed as - the name if the display name null
	 */
	public String getEffectiveDisplayName() {
		// With no display name or display value, the name or value itself is shown.
		return getDisplayName() == null ? getName() : getDisplayName();
	}

	/**
	 * @return what the value will be displayed as - the just the value if display value null
	 */
	public String getEffectiveDisplayValue() {
		return getDisplayValue() == null ? getValue() : getDisplayValue();
	}
	
	public void buildFromInstanceElem(Element propertyElem)
	{
		super.buildFromInstanceElem( propertyElem );
		// A missing attribute leaves the display field null, so the effective getters fall back to
		// the name and value.
		setDisplayName(  propertyElem.attributeValue(DISPLAY_NAME) );
		setDisplayValue(  propertyElem.attributeValue(DISPLAY_VALUE) );
	}
	
	public Element dumpToParentElem(Element targetParentElem)
	{
		Element propertyElem = targetParentElem.addElement(PROPERTY);
				
		// Writes the name attribute and value text first.
		dumpToInstanceElem(propertyElem);
		
		// Null display fields are not written, so they read back as null.
		if (getDisplayName() != null)
			propertyElem.addAttribute(DISPLAY_NAME, getDisplayName());

		if (getDisplayValue() != null)
			propertyElem.addAttribute(DISPLAY_VALUE, getDisplayValue());
		
		return propertyElem;
	}
}
