/*
 * Declares producing a standalone element from the implementing object.
 */
package com.norbevia.metadataService.command.api;

import org.dom4j.Element;

public interface IRootElementSerializable
{
	public Element dumpToElem();
}
