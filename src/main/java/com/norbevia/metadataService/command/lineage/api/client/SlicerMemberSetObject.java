/*
 * Represents one slicer member set of a report query, whose expression is the element's own text.
 * Having no name of its own, it is numbered by position and is named and identified through the
 * base class's typed helpers. convertToLineageObject extends the base lineage object with a
 * transformation that lists each referenced object as a source. dumpToParentElem writes the
 * expression back as element text.
 */
package com.norbevia.metadataService.command.lineage.api.client;

import com.norbevia.metadataService.command.lineage.api.mdsrv.TransformationTypeEnum;
import com.norbevia.mfw4j.framework.MFWModelRes;

import java.util.Iterator;

import org.dom4j.Element;

public class SlicerMemberSetObject extends QuerySetObject
{
	public SlicerMemberSetObject(
		ReportQueryObject				parentObject
		)
	{
		super(parentObject);
		// Numbered one past the sets the parent already holds: with two in place the new one gets
		// 3, which stays distinct only because ReportQueryObject adds each set before constructing
		// the next.
		m_nObject = parentObject.getSlicerMemberSets().size() + 1;
	}

	@Override
	public String getItemId(boolean bAppendReportPrefix)
	{
		return getTypedItemId(bAppendReportPrefix);
	}

	@Override
	public String getType()
	{
		return "slicerMemberSet";
	}

	/*
	*	Slicer member sets don't have a name so one is
	*	constructed based on their position in the list
	*	of report query slicers.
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

		m_sExpression = rootElem.getText();
		// Parsing happens during the build, before ReportQueryObject asks hasReferencedObjects to
		// decide whether to add a lineage object.
		parseExpression(m_sExpression);
	}

	@Override
	public LineageObject convertToLineageObject()
	{
		m_lineageObject = super.convertToLineageObject();

		Transformation transformation = new Transformation();
		// The transformation type is ObjectReference when isTypeObjectReference holds, otherwise
		// Transformation.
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

		rootElem.addText(getExpression());

		return rootElem;
	}
}
