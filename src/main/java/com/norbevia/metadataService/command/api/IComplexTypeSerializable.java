package com.norbevia.metadataService.command.api;

import org.dom4j.Element;

/**
 * The dump creates its own instance element under the given parent and returns it.
 */
public interface IComplexTypeSerializable {

	/**
	 * Populates this instance of the object with the data from descendants of 
	 * the instanceElem passed in. 
	 */
	public void buildFromInstanceElem(Element instanceElem);

	/**
	 * Dump then returns an instance element, which it has added the passed in parentElem
	 */
	public Element dumpToInstanceElem(Element parentElem);
}
