/*
 * A named parameter that reads itself from, and writes itself as, a param element, with the name
 * as an attribute and the value as its text.
 */
package com.norbevia.metadataService.command.lineage.api.client;

import com.norbevia.metadataService.command.api.IElementSerializable;

import org.dom4j.Element;

public class LineageParam extends LineageParamType implements IElementSerializable
{
	public static final String PARAM = "param";
	
	public void buildFromInstanceElem(Element elem)
	{
		super.buildFromInstanceElem( elem );
	}
	
	public Element dumpToParentElem(Element targetParentElem)
	{
		Element paramElem = targetParentElem.addElement(PARAM);
		super.dumpToInstanceElem(paramElem);
		return paramElem;
	}	

}
