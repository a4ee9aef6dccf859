/*
 * Declares building elements through SerializationElement handles. Here addElementWithText returns
 * the new element.
 */
package com.norbevia.metadataService.command.api.ser;

public interface IDeserializer
{
	public SerializationElement addElement(SerializationElement parentElem, String elemName);
	public SerializationElement addElementWithText(SerializationElement parentElem, String elemName, String elemText);
	public void setElementText(SerializationElement elem, String text);

}
