/*
 * Represents a detail filter of a report query, read from and written to XML and converted to a
 * lineage object. It reads no name from XML: its name and ID come from getTypedName and
 * getTypedItemId, and its sequence number m_nObject is fixed when it is constructed. The filter
 * text lives in a filterExpression child; buildFromInstanceElem parses it so the referenced
 * objects can become transformation sources in convertToLineageObject, and dumpToParentElem writes
 * it back under the same element name.
 */
package com.norbevia.metadataService.command.lineage.api.client;

import com.norbevia.metadataService.command.lineage.api.mdsrv.TransformationTypeEnum;
import com.norbevia.mfw4j.framework.MFWModelRes;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Element;

public class DetailFilterObject extends QuerySetObject 
{
	public DetailFilterObject(ReportQueryObject parentObject)
	{
		super(parentObject);
		
		// Numbers filters from 1 by counting those the parent holds at construction: with two
		// filters already present, this one gets 3.
		m_nObject = parentObject.getDetailFilters().size() + 1;
	}
	
	/**
	 * @return the typed ID of the object
	 */
	public String getItemId(boolean bAppendReportPrefix) 
	{
		return getTypedItemId(bAppendReportPrefix);
	}	
	@Override
	public String getType() 
	{
		return "detailFilter";
	}	
	
	@Override
	public String getName()
	{
		return getTypedName();
	}
	
	@Override
	public void buildFromInstanceElem(Element rootElem) {
		super.buildFromInstanceElem(rootElem);
		
		// Only filterExpression children are read; with several, the last one's text is kept.
		List childElems = rootElem.elements();
		ListIterator childElemsIter = childElems.listIterator();
		while (childElemsIter.hasNext())
		{
			Element childElem = (Element)childElemsIter.next();
			String childElemName = childElem.getName();
			if (childElemName.equals("filterExpression"))
			{			
				m_sExpression = childElem.getText();
				parseExpression(m_sExpression);
			}
		}		
	}	
	
	/**
	 * Converts the object to a LineageObject
	 * 
	 * @return A LineageObject equivalent for this detail filter
	 */
	public LineageObject convertToLineageObject()
	{
		// Unlike a data item, no objectId or objectName properties are added; only the expression
		// and its sources go into the transformation.
		m_lineageObject = super.convertToLineageObject();
		
		Transformation transformation = new Transformation();
		transformation.setType(isTypeObjectReference() ? TransformationTypeEnum.ObjectReference : TransformationTypeEnum.Transformation);
		transformation.addProperty("expression", 
				m_localizedValues.getLocalizedValue(MFWModelRes.getInstance().RID_expression), 
				getExpression(), 
				null);

		Iterator<String> refs = getReferencedObjects().iterator();
		while (refs.hasNext())
		{
			String sObjRef = refs.next();
			TransformationSource trSource = new TransformationSource();
			trSource.setObjectRef(sObjRef);
			
			transformation.addTransformationSource(trSource);
		}
		
		m_lineageObject.setTransformation(transformation);
		
		return m_lineageObject;
	}	
	
	@Override
	public Element dumpToParentElem(Element targetParentElem) {
		Element rootElem = super.dumpToParentElem(targetParentElem);
		rootElem.addElement("filterExpression").addText( getExpression() );
		return rootElem;
	}	
}
