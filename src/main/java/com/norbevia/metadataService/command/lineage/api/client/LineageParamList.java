/*
 * A name-keyed list of param elements, such as the connection parameters of a lineage request.
 * addParam(name, value) wraps the pair in a LineageParam, and buildChildObjectFromElem turns each
 * param element into one when the list is read from XML.
 */
package com.norbevia.metadataService.command.lineage.api.client;

import com.norbevia.metadataService.command.api.IElementCollectionSerializable;

import org.dom4j.Element;

public class LineageParamList extends LineageParamTypeList implements IElementCollectionSerializable
{
	public void addParam(String name, String value)
	{
		LineageParam paramType = new LineageParam();
		paramType.setName(name);
		paramType.setValue(value);
		
		addParam(paramType);
	}
	
	@Override
	public String getChildElemsTypeName() 
	{
		return LineageParam.PARAM;
	}

	@Override
	protected LineageParamType buildChildObjectFromElem(Element childElem) {
		LineageParam property = new LineageParam();
		property.buildFromInstanceElem(childElem);
		return property;
	}	
}
