/*
 * Represents one summary filter of a report query, whose expression comes from its
 * filterExpression child. Like slicer member sets, it is numbered by position and named through
 * the base class's typed helpers. Its lineage object carries a transformation whose sources are
 * the expression's referenced objects. dumpToParentElem writes the expression back under a
 * filterExpression element, so the output can be read again.
 */
package com.norbevia.metadataService.command.lineage.api.client;

import com.norbevia.metadataService.command.lineage.api.mdsrv.TransformationTypeEnum;
import com.norbevia.mfw4j.framework.MFWModelRes;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Element;

public class SummaryFilterObject extends QuerySetObject
{
	public SummaryFilterObject(
		ReportQueryObject		parentObject
		)
	{
		super(parentObject);
		// Example: with no summary filters added yet, the first gets 1 and the next 2, because
		// ReportQueryObject adds each one to the collection before creating the next.
		m_nObject = parentObject.getSummaryFilters().size() + 1;
	}

	@Override
	public String getItemId(boolean bAppendReportPrefix)
	{
		return getTypedItemId(bAppendReportPrefix);
	}

	@Override
	public String getType()
	{
		return "summaryFilter";
	}

	/*
	*	Summary filters don't have a name so one is
	*	constructed based on their position in the list
	*	of report query summary filters.
	*/
	@Override
	public String getName()
	{
		return getTypedName();
	}

	@Override
	public void buildFromInstanceElem(
		Element		rootElem
		)
	{
		super.buildFromInstanceElem(rootElem);

		List childElems = rootElem.elements();
		ListIterator childElemsIter = childElems.listIterator();

		// Other children are ignored; if several filterExpression elements occur, the last one's
		// text is the expression kept.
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

	@Override
	public LineageObject convertToLineageObject()
	{
		m_lineageObject = super.convertToLineageObject();

		Transformation transformation = new Transformation();
		// A new transformation is built on each call and set on the object returned by the base
		// class, with referenced objects added as sources in iteration order.
		transformation.setType(isTypeObjectReference() ? TransformationTypeEnum.ObjectReference : TransformationTypeEnum.Transformation);

		// Add expression property
		transformation.addProperty("expression",  m_localizedValues.getLocalizedValue(MFWModelRes.getInstance().RID_expression),  getExpression(), null);

		// Each referenced object becomes a transformation source
		Iterator<String> refs = getReferencedObjects().iterator();
		while (refs.hasNext())
		{
			String		sObjRef = refs.next();
			TransformationSource trSource = new TransformationSource();

			trSource.setObjectRef(sObjRef);
			transformation.addTransformationSource(trSource);
		}

		m_lineageObject.setTransformation(transformation);

		return m_lineageObject;
	}

	@Override
	public Element dumpToParentElem(Element targetParentElem)
	{
		Element rootElem = super.dumpToParentElem(targetParentElem);
		// Written as a child element matching what buildFromInstanceElem reads, unlike slicer
		// member sets, which carry the text directly.
		rootElem.addElement("filterExpression").addText(getExpression());
		return rootElem;
	}
}
