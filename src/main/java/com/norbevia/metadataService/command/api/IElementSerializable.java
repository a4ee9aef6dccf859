package com.norbevia.metadataService.command.api;

import org.dom4j.Element;

/**
 * Reads from its own instance element, but writes its content straight into the given parent.
 */
public interface IElementSerializable {

	/**
	 * Populates this instance of the object with the data from descendants of 
	 * the instanceElem passed in. 
	 */
	public void buildFromInstanceElem(Element instanceElem);

	/**
	 * Dumps to the parentElem element, without creating an Element itself
	 */
	public Element dumpToParentElem(Element parentElem);
}
