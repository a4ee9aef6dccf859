/*
 * A param list whose children are property elements, each built into a LineageProperty that also
 * carries an optional display name and display value.
 */
package com.norbevia.metadataService.command.lineage.api.client;

import org.dom4j.Element;

public class LineagePropertyList extends LineageParamTypeList
{
	
	@Override
	public String getChildElemsTypeName() 
	{
		return LineageProperty.PROPERTY;
	}

	@Override
	protected LineageParamType buildChildObjectFromElem(Element childElem) {
		LineageProperty property = new LineageProperty();
		property.buildFromInstanceElem(childElem);
		return property;
	}


}
