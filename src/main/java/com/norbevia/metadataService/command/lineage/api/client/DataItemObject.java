/*
 * Represents a named data item of a report query: it is filled from an XML element, turned into a
 * lineage object, and written back out as XML. buildFromInstanceElem reads the name attribute and
 * the expression text, and hands the expression to parseExpression. The objects that parsing finds
 * later become the transformation sources in convertToLineageObject. dumpToParentElem adds the
 * same expression child that buildFromInstanceElem reads.
 */
package com.norbevia.metadataService.command.lineage.api.client;

import com.norbevia.metadataService.command.lineage.api.mdsrv.TransformationTypeEnum;
import com.norbevia.mfw4j.framework.MFWModelRes;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Element;

public class DataItemObject extends QuerySetObject
{
	public DataItemObject(ReportQueryObject parentObject)
	{
		super(parentObject);
	}
	
	/**
	 * @return the ID of the object, built from the parent query name and this item's name
	 */
	public String getItemId(boolean bAppendReportPrefix) 
	{
		// Combines the owning query's name with this item's name through QuerySetIDHelper; the
		// prefix flag is passed through unchanged.
		String sItemRefId = QuerySetIDHelper.buildItemId(m_parentObject.getName(), getName(), bAppendReportPrefix);
		return sItemRefId;
	}
	
	@Override
	public String getType() 
	{
		return "dataItem";
	}	

	@Override
	public void buildFromInstanceElem(Element rootElem) {
		super.buildFromInstanceElem(rootElem);
		
		m_name = rootElem.attributeValue("name");
		
		// Every child named expression is stored and parsed in turn, so with several such children
		// the last one's text ends up in m_sExpression.
		List childElems = rootElem.elements();
		ListIterator<Element> childElemsIter = childElems.listIterator();
		while (childElemsIter.hasNext())
		{
			Element childElem = childElemsIter.next();
			String childElemName = childElem.getName();
			if (childElemName.equals("expression"))
			{			
				m_sExpression = childElem.getText();
				parseExpression(m_sExpression);
			}
		}		
	}	
	
	/**
	 * Converts the object to a LineageObject
	 * 
	 * @return A LineageObject equivalent for this data item
	 */
	public LineageObject convertToLineageObject()
	{
		m_lineageObject = super.convertToLineageObject();
			
		// The objectId property uses the item ID without the report prefix.
		m_lineageObject.addProperty("objectId", m_localizedValues.getLocalizedObjectIDPropertyName(), getItemId(false), null);
		m_lineageObject.addProperty("objectName", m_localizedValues.getLocalizedObjectNamePropertyName(), getName(), null);
		
		Transformation transformation = new Transformation();
		// Reference-type items are tagged ObjectReference and all others Transformation; in both
		// cases each referenced object becomes one transformation source.
		transformation.setType(isTypeObjectReference() ? TransformationTypeEnum.ObjectReference : TransformationTypeEnum.Transformation);
		transformation.addProperty(
				"expression", 
				m_localizedValues.getLocalizedValue( MFWModelRes.getInstance().RID_expression ), 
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
		rootElem.addElement("expression").addText( getExpression() );
		return rootElem;
	}	
}
