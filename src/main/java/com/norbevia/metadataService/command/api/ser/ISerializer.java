/*
 * Declares a writer using opaque SerializationElement handles. init creates the root, later calls
 * add children, text and attributes, and endElement marks an element finished.
 */
package com.norbevia.metadataService.command.api.ser;

public interface ISerializer
{
	public SerializationElement init(String rootElemName); 
	public SerializationElement addElement(SerializationElement parentElem, String elemName); 
	public void endElement(SerializationElement elem);	
	public void setElementText(SerializationElement elem, String text);
	public void addAttribute( SerializationElement elem, String attributeName, String attributeValue );
	public void addElementWithText(SerializationElement parentElem, String elemName, String elemText );
}
