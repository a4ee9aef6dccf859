/*
 * Holds one node of a lineage graph: an ID, name, type, a property list inherited from
 * LineagePropertyListParent, an optional transformation, a parent reference and an ordered set of
 * child references. It can be copied from an ILineageObject, reduced to ID, name and type by
 * create, read from an XML element, or written as an object element. dumpToParentElem and
 * buildFromInstanceElem use the same child element names, so a dumped object can be rebuilt.
 * Equality and hashing use the ID alone, so hash-based collections treat objects with the same ID
 * as one.
 */
package com.norbevia.metadataService.command.lineage.api.client;

import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObjectBase;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageProperty;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Element;

public class LineageObject extends LineagePropertyListParent implements ILineageObjectBase {

	private String	m_id;
	private String	m_name;
	private String	m_type;
	private String	m_parentRef;

	private Transformation			m_transformation;
	
	/**
	 * A LinkedHashSet keeps child references in insertion order and drops a repeated ID.
	 */
	private Collection	m_childRefs = new LinkedHashSet();
	
	public LineageObject()
	{
		
	}
	public LineageObject(ILineageObject iObject)
	{
		setId(iObject.getId());
		setName(iObject.getName());
		setType(iObject.getType());
		// A package with no parent gets the parent reference [Report], and a package that has a
		// parent gets none. Every other type takes its parent's ID, so it must have a parent.
		if ( iObject.getType().equals("package"))
		{
			if (iObject.getParent()==null)
				setParentRef("[Report]");
		}
		else
			setParentRef(iObject.getParent().getId());
		// Only the children's IDs are kept, not the child objects.
		Iterator children = iObject.getChildren().iterator();
		while(children.hasNext())
		{
			ILineageObject child = (ILineageObject) children.next();
			addChildRef(child.getId());
		}

		Iterator iProps  = iObject.getProperties().iterator();
		while(iProps.hasNext())
		{
			ILineageProperty iProp = (ILineageProperty)iProps.next();
			addProperty(iProp.getName(),iProp.getDisplayName(),iProp.getValue(),iProp.getDisplayValue());
		}
		if(iObject.getTransformation() != null)
		{
			Transformation trans = new Transformation(iObject.getTransformation());
			setTransformation(trans);
		}
	}
	/**
	 * Two objects with the same ID but different names, types or properties compare equal.
	 */
	public boolean equals(Object obj)
	{
		if(this==obj) { return true; }
		
		if(obj==null || obj.getClass() != getClass()) { return false; }
		
		LineageObject linObj = (LineageObject)obj;
		return 
			getId().equals(linObj.getId())
		;
	}
	public int hashCode()
	{
		return getId().hashCode();		
	}	
	/**
	 * Copies only ID, name and type; properties, transformation and references stay empty.
	 */
	public static LineageObject create(ILineageObjectBase iLineageObjectBase)
	{
		LineageObject obj = new LineageObject();
		obj.setId(iLineageObjectBase.getId());
		obj.setName(iLineageObjectBase.getName());
		obj.setType(iLineageObjectBase.getType());
		return obj;
	}

	public String getId() {
		return m_id;
	}

	public void setId(String id) {
		this.m_id = id;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		this.m_name = name;
	}

	public String getType() {
		return m_type;
	}

	public void setType(String type) {
		this.m_type = type;
	}

	public Transformation getTransformation() {
		return m_transformation;
	}

	public void setTransformation(Transformation transformation) {
		this.m_transformation = transformation;
	}

	public String getParentRef() {
		return m_parentRef;
	}

	public void setParentRef(String parentRef) {
		this.m_parentRef = parentRef;
	}

	public Collection getChildRefs() {
		return m_childRefs;
	}

	public void addChildRef(String childRef)
	{
		m_childRefs.add(childRef);
	}

	public void buildFromInstanceElem(Element rootElem)
	{
		// The base class reads the property children; this loop then picks up the remaining ones,
		// in whatever order they appear.
		super.buildFromInstanceElem(rootElem);

		m_id = rootElem.attributeValue("id");

		List childElems = rootElem.elements();
		ListIterator childElemsIter = childElems.listIterator();
		while (childElemsIter.hasNext())
		{
			Element childElem = (Element)childElemsIter.next();
			String childElemName = childElem.getName();
			if (childElemName.equals("name"))
			{
				m_name = childElem.getText();
			}
			else if (childElemName.equals("type"))
			{
				m_type = childElem.getText();
			}
			else if (childElemName.equals("transformation"))
			{
				Transformation transformation = new Transformation();
				transformation.buildFromInstanceElem(childElem);
				setTransformation(transformation);
		    }
			else if (childElemName.equals("parentRef"))
			{
				m_parentRef = childElem.getText();
			}
			else if (childElemName.equals("childRef"))
			{
				addChildRef(childElem.getText());
			}
		}
	}
	
	public Element dumpToParentElem(Element targetParentElem)
	{
		Element rootElem = targetParentElem.addElement("object");
		
		rootElem.addAttribute("id", getId());
		rootElem.addElement("name").addText( getName() );
		rootElem.addElement("type").addText( getType() );
		
		super.dumpToInstanceElem(rootElem);

		if (m_transformation != null)
			m_transformation.dumpToParentElem(rootElem);
		
		String parentRef = getParentRef();
		// An empty or null parent reference writes no parentRef element, so after a rebuild it
		// reads back as null.
		if ( parentRef != null && getParentRef().length() > 0 )
			rootElem.addElement("parentRef").addText( getParentRef() );
		
		Iterator childRefsIter = getChildRefs().iterator();
		while ( childRefsIter.hasNext() )
		{
			rootElem.addElement("childRef").addText( (String)childRefsIter.next() );
		}
		
		return rootElem;
	}

}
