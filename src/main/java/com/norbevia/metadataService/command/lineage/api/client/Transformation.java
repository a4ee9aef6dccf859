package com.norbevia.metadataService.command.lineage.api.client;

import com.norbevia.metadataService.command.api.IElementSerializable;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageProperty;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageTransformation;
import com.norbevia.metadataService.command.lineage.api.mdsrv.TransformationTypeEnum;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Element;

//=============================================================================================
/**
 *	Class Transformation.
 *  A Transformation describes an operation that transforms data to produce the report layout
 *  from the query results. Report cells and expressions can be described by sets of transformation 
 *  sources. Each transformation source can be either a single query result cell or a nested
 *  transformation in the form of a lineage request structure.
 */
public class Transformation
extends LineagePropertyListParent
implements IElementSerializable {
	/**
	 * The dump/load to instance element XML keywords
	 *
	 */
	private static final String TYPE = "type";
	/**
	 * Element name under which dumpToParentElem writes a transformation; it is the same literal as
	 * ILineageTransformation.TRANSFORMATION.
	 */
	public static final String TRANSFORMATION = "transformation";
		
	/**
	 * the transformation type
	 */
	private TransformationTypeEnum m_type;
	
	/**
	 * the transformation sources, kept in insertion order
	 */
	private LinkedHashSet m_transformationSourceList = new LinkedHashSet();
	
	/**
	 * Constructor
	 *
	 */
	public Transformation() {
		// m_type stays null here, so setType or buildFromInstanceElem must supply a type before
		// dumpToParentElem, which dereferences getType().
		super();
	}

	/**
	 * Constructor from an ILineageTransformation
	 * @param iTrans 
	 *
	 */
	public Transformation(ILineageTransformation iTrans) {
		// type
		m_type = TransformationTypeEnum.loadFromValue(iTrans.getType());

		// properties
		for (Iterator iProps = iTrans.getProperties().iterator(); iProps.hasNext();) {
			// Properties are copied by value through addProperty, not by keeping the
			// ILineageProperty instances.
			ILineageProperty iProp = (ILineageProperty)iProps.next();
			addProperty(iProp.getName(), iProp.getDisplayName(), iProp.getValue(), iProp.getDisplayValue());
		}
		
		// sources
		for (Iterator iSources = iTrans.getTransformationSources().iterator(); iSources.hasNext();) {
			// Each source is copied only as an object reference to the source's id; no nested
			// LineageRequest is rebuilt here, for either transformation type.
			TransformationSource tSource = new TransformationSource();
			if (iTrans.getType().equals(ILineageTransformation.TYPE_OBJECTREFERENCE)) {
				ILineageObject iLineageObj = (ILineageObject)iSources.next();
				tSource.setObjectRef(iLineageObj.getId());
			} else if (iTrans.getType().equals(ILineageTransformation.TYPE_TRANSFORMATION)) {
				ILineageObject iLineageObj = (ILineageObject)iSources.next();
				tSource.setObjectRef(iLineageObj.getId());
			}
			addTransformationSource(tSource);
		}
	}

	/**
	 * returns the transformationSource list
	 * @return Collection 
	 */
	public Collection getTransformationSourceList() {
		// Returns the live set, not a copy, so changes made by the caller change this
		// transformation.
		return m_transformationSourceList;
	}
	
	/**
	 * add a transformationSource to the transformationSource list
	 * @param transformationSource 
	 */
	public void addTransformationSource(TransformationSource transformationSource) {
		// TransformationSource does not override equals, so the set drops only the very same
		// instance; two sources with an equal objectRef are both kept and are only deduplicated at
		// dump time.
		m_transformationSourceList.add(transformationSource);
	}
	
	/**
	 * reset the transformation sources
	 */
	public void setTransformationSources(Collection transformationSourceList) {
		// A fresh set is built so later changes to the argument do not reach this object; a null
		// argument makes addAll throw after the old sources are already gone.
		m_transformationSourceList = new LinkedHashSet();
		m_transformationSourceList.addAll(transformationSourceList);
	}

	/**
	 * load from an instance element
	 * @param requestRootElem 
	 */
	@Override
	public void buildFromInstanceElem(Element requestRootElem) {
		// let the base class go first
		super.buildFromInstanceElem(requestRootElem);
		
		// iterate through all of its child elements
		List childElems = requestRootElem.elements();
		// Children are matched by element name; names other than type, objectRef and
		// lineageRequest are ignored here.
		for(ListIterator childElemsIter = childElems.listIterator();
		childElemsIter.hasNext();) {
			Element childElem = (Element)childElemsIter.next();
			String childElemName = childElem.getName();
			
			// If several type elements are present, the last one wins.
			if(childElemName.equals(TYPE)) {
				m_type = TransformationTypeEnum.loadFromValue(childElem.getText());
			}
			
			// Sources are appended in document order, and the set keeps that order for the next
			// dump.
			if(childElemName.equals(TransformationSource.OBJECTREF) ||
			   childElemName.equals("lineageRequest")) {
				TransformationSource transformationSource = new TransformationSource();
				transformationSource.buildFromInstanceElem(childElem);
				addTransformationSource(transformationSource);
			}
		}
	}
	
	/**
	 * dump this object to an instance element
	 * @param targetParentElem 
	 */
	@Override
	public Element dumpToParentElem(Element targetParentElem) {
		// The type element is written before anything the base class adds.
		Element rootElem = targetParentElem.addElement(TRANSFORMATION);
		rootElem.addElement(TYPE).setText(getType().getStringValue());
		
		// let the base class do its dump
		super.dumpToInstanceElem(rootElem);
		
		// dump its transformationSources, but check for duplicates
		if (m_transformationSourceList != null) {
			HashSet processedTransformations = new HashSet();
			for (Iterator transformationSourceListIter = m_transformationSourceList.iterator(); transformationSourceListIter.hasNext();) {
				TransformationSource transformationSource = (TransformationSource)transformationSourceListIter.next();
				String objectRef = transformationSource.getObjectRef();
				// Sources with a null objectRef, which includes every source holding a nested
				// lineage request, are never written. Example: refs "a", "b", "a" dump as "a",
				// "b".
				boolean bAddObject = ((objectRef == null) ? false : processedTransformations.add(objectRef));
				if (bAddObject) {
					transformationSource.dumpToParentElem(rootElem);
				}
			}
		}
		
		return rootElem;
	}

	/**
	 * @return true if the transformation source list is set.
	 */
	public boolean isExpanded() {
		return (m_transformationSourceList != null);
	}

	/**
	 * @return Returns the type.
	 */
	public TransformationTypeEnum getType() {
		return m_type;
	}
	
	/**
	 * @param type The type to set.
	 */
	public void setType(TransformationTypeEnum type) {
		m_type = type;
	}
}
