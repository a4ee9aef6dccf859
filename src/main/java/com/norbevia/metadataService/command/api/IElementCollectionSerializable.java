package com.norbevia.metadataService.command.api;

import org.dom4j.Element;

/**
 * Each member maps to one child element directly under a shared parent, with no wrapper element.
 */
public interface IElementCollectionSerializable
{
	/**
	 * populates this instance of the object with the data from descendants of 
	 * the parentElem passed in.
	 */
	public void addObjectsForParentElem(Element parentElem);

	public void addChildObjectFromElem(Element childElem);

	/**
	 * Dumps to the parentElem element, without adding any intermediate Elements
	 */
	public void dumpToParentElem(Element parentElem);

	public String getChildElemsTypeName();
}
