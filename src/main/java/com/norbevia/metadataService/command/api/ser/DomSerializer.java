/*
 * Implements ISerializer by building a dom4j tree. init creates a fresh document and root, and
 * each SerializationElement wraps the dom4j Element it represents. Handles passed back in must
 * come from this serializer, or the cast in getDomElem fails.
 */
package com.norbevia.metadataService.command.api.ser;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class DomSerializer implements ISerializer
{
	Element m_rootElem;
	
	public Element getRootElem()
	{
		return m_rootElem;
	}

	public SerializationElement init(String rootElemName)
	{
		// Calling init again replaces the root, so getRootElem returns only the newest tree.
		m_rootElem = DocumentFactory.getInstance().createDocument().addElement(rootElemName);
		return new SerializationElement(m_rootElem);
	}

	public SerializationElement addElement( SerializationElement parentElem, String elemName )
	{
		return new SerializationElement(getDomElem(parentElem).addElement(elemName));
	}
	
	public void addElementWithText(SerializationElement parentElem, String elemName,String elemText )
	{
		SerializationElement newElem = addElement(parentElem, elemName);
		
		setElementText(newElem, elemText);
	}

	public void addAttribute( SerializationElement elem, String attributeName, String attributeValue )
	{
		getDomElem(elem).addAttribute(attributeName, attributeValue);
	}
	
	public void setElementText(SerializationElement elem, String text)
	{
		getDomElem(elem).setText(text);
	}

	/**
	 * Does nothing, since a dom4j element needs no closing step.
	 */
	public void endElement(SerializationElement elem) { }

	private static Element getDomElem( SerializationElement serializationElem )
	{
		return (Element)serializationElem.getElemObj();
	}
}
