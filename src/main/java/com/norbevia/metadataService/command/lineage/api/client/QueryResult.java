/*
 * Pairs an object reference with the reference of the objectQuery that asked for it. Both are read
 * from and written to objectRef and objectQueryRef child elements of a queryResult element.
 * Equality and hashing use objectRef alone, which lets a set of results hold one entry per object.
 */
package com.norbevia.metadataService.command.lineage.api.client;

import com.norbevia.metadataService.command.api.IElementSerializable;

import java.util.List;
import java.util.ListIterator;

import org.dom4j.Element;

/**
 * QueryResult - a query result pointing to an object
 */
public class QueryResult implements IElementSerializable {
	private String m_objectRef;
	private String m_objectQueryRef;
	
	public QueryResult() {
		super();
	}
	
	@Override
    public boolean equals(Object obj) {
    	if (this == obj) {
			return true;
		}
        if ((obj == null) || (obj.getClass() != this.getClass())) {
			return false;
		}
        // object must be QueryResult at this point
        QueryResult linObj = (QueryResult)obj;
        // objectQueryRef is ignored, so two results for the same object from different queries are
        // equal. objectRef must be set before comparing or hashing.
        return (getObjectRef().equals(linObj.getObjectRef()));
    }
    
    @Override
    public int hashCode() {
    	return this.getObjectRef().hashCode();
    }

    
	public String getObjectQueryRef() {
		return m_objectQueryRef;
	}
	public void setObjectQueryRef(String objectQueryRef) {
		this.m_objectQueryRef = objectQueryRef;
	}
	
	public String getObjectRef() {
		return m_objectRef;
	}

	public void setObjectRef(String objectRef) {
		this.m_objectRef = objectRef;
	}

	@Override
    public void buildFromInstanceElem(Element requestRootElem) {
		// Children with other names are skipped, and a missing child leaves its field unchanged.
		List childElems = requestRootElem.elements();
		ListIterator childElemsIter = childElems.listIterator();
		while (childElemsIter.hasNext()) {
			Element currentChildElem = (Element)childElemsIter.next();
			String elemName = currentChildElem.getName();
			if (elemName.equals("objectRef")) {
				setObjectRef(currentChildElem.getText());
			} else if (elemName.equals("objectQueryRef")) {
				setObjectQueryRef(currentChildElem.getText());
			}
		}
    }

	@Override
    public Element dumpToParentElem(Element targetParentElem) {
        Element rootElem = targetParentElem.addElement("queryResult");
        // Null or empty values are left out rather than written as empty elements.
        if (m_objectRef != null && m_objectRef.length() > 0) {
        	rootElem.addElement("objectRef").addText(m_objectRef);
        }
        if (m_objectQueryRef != null && m_objectQueryRef.length() > 0) {
        	rootElem.addElement("objectQueryRef").addText(m_objectQueryRef);
        }
        return rootElem;
    }
}
