/*
 * Base for one query set object of a report query. It keeps the XML attributes it was built from,
 * its expression and the references found in that expression. Subclasses supply the type and the
 * item ID, and the item ID also serves as identity for equals and hashCode. The parent query, and
 * through it the QuerySetParser, are fixed at construction; the parser provides localization and
 * expression parsing. convertToLineageObject builds a lineage object with type, expression and
 * attribute properties on its first call and returns that same instance afterwards.
 */
package com.norbevia.metadataService.command.lineage.api.client;

import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageQuerySetObject;
import com.norbevia.metadataService.sources.mfw.LocalizedSchemaValues;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * This class represents an object (as presented to the user) that is part of a report query.
 * 
 */

public abstract class QuerySetObject implements ILineageQuerySetObject {
		
	// The number of this object, used in its typed ID and typed name
    protected int m_nObject = 0; 
	
	protected String m_sExpression;

	// The name of the query object
	protected String m_name;

	protected boolean m_bIsSourceModel = false;
	
	private boolean m_bTypeObjectReference = false;
	
	/** The query to which this query set object belongs */
	protected ReportQueryObject m_parentObject;

	protected QuerySetParser m_QuerySetParser;
	
	/**
	 * Handed to the parser by parseExpression and checked by hasOneOfObjectRefs.
	 */
	private Collection<String> m_referencedObjects;

    /**
     * Attributes in document order, used both for lineage properties and for writing the element
     * back.
     */
    protected Map<String, String> m_mapAttributes;
    	
    /** The localized strings */
	protected LocalizedSchemaValues m_localizedValues;
	
	/**
	 * Cache for convertToLineageObject; once set it is returned unchanged.
	 */
	protected LineageObject m_lineageObject;

	public QuerySetObject(ReportQueryObject parentObject) {
		m_referencedObjects = new LinkedHashSet<String>();
		m_mapAttributes = new LinkedHashMap<String, String>();
		m_parentObject = parentObject;
		// The parent must be non-null and already attached to its parser, since the parser is
		// taken from the parent's parent here.
		m_QuerySetParser = getParent().getParent();
		m_localizedValues = m_QuerySetParser.getLocalizedValues();
	}
	
    @Override
    public boolean equals(Object obj) {
    	if (this == obj) {
			return true;
		}
        if ((obj == null) || (obj.getClass() != this.getClass())) {
			return false;
		}
        // object must be QuerySetObject at this point
        QuerySetObject objItem = (QuerySetObject)obj;
        // Identity rests on the subclass's item ID with the report prefix, so two objects of the
        // same class with the same ID are equal whatever their attributes.
        return (getId().equals(objItem.getId()));
    }
    
    @Override
    public int hashCode() {
    	return this.getId().hashCode();
    }


	public QuerySetParser getQuerySetParser() {
		return m_QuerySetParser;
	}
	
	@Override
	public Collection<String> getReferencedObjects() {
        return m_referencedObjects;
    }
    
    public abstract String getItemId(boolean bAppendReportPrefix);
    
    @Override
    public String getId() {
        return getItemId(true);
    }
    
	public String getTypedItemId(boolean bAppendReportPrefix) {
		// The type takes the place of the item name, and the inherited addEntryToID then appends
		// the object number. Objects of one type in one query therefore differ only by m_nObject.
		String sItemRefId = QuerySetIDHelper.buildItemId(m_parentObject.getName(), getType(), bAppendReportPrefix);
		sItemRefId = QuerySetIDHelper.addEntryToID(sItemRefId, Integer.toString(m_nObject));
        return sItemRefId; 
	}
	
	public String getTypedName() {
                // The localized type name followed by a space and the number; a type localized as
                // X with number 3 gives "X 3".
                String sDispName = getQuerySetParser().getLocalizedString(getType()); 
                sDispName = sDispName + " " + m_nObject;
                return sDispName;
	}

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public abstract String getType();
    
    public String getParentRef() {
        return m_parentObject.getId();
    }

    public ReportQueryObject getParent() {
    	return m_parentObject;
    }
    

	@Override
	public String getExpression() {
		return m_sExpression;
	}

	public String setExpression(String sExpression) {
		 m_sExpression = sExpression;
		 return m_sExpression;
	}
	
	public boolean isTypeObjectReference() {
		return m_bTypeObjectReference;
	}

	public boolean hasReferencedObjects() { 
		return m_referencedObjects.size()>0;
	}

	@Override
	public void buildFromInstanceElem(Element rootElem) {
		Iterator<Attribute> it = rootElem.attributeIterator();
	       
    	while (it.hasNext()) {
    		Attribute att = it.next(); 
    		m_mapAttributes.put(att.getName(), att.getValue());
    	}
	}
	

	@Override
	public LineageObject convertToLineageObject() {
		
		// Built on the first call only, so attributes or an expression changed later do not reach
		// the returned object.
		if (m_lineageObject == null) {
			m_lineageObject = LineageObject.create(this);
			m_lineageObject.setParentRef(getParentRef());
			
			LocalizedSchemaValues localizedValues = getQuerySetParser().getLocalizedValues();
			
			String sTypeDispName = localizedValues.getMdsrvStrings().getLocalizedValue(QuerySetParser.MSGPREFIX + getType());
			m_lineageObject.addProperty("objectType", localizedValues.getLocalizedObjectTypePropertyName(), getType(), sTypeDispName);
			m_lineageObject.addProperty("expression", localizedValues.getLocalizedLineageObjectExpressionObjectName(), getExpression(), null);
			Iterator<String> it = m_mapAttributes.keySet().iterator();
			while (it.hasNext()) {
				String sAttName = it.next();
				String sAttValue = m_mapAttributes.get(sAttName);
				// The name attribute and empty values are skipped. Attribute names and values are
				// looked up with the message prefix. A missing name falls back to the raw name. A
				// missing value, or one whose text contains MSR_AU, falls back to the raw value.
				if (!sAttName.equals("name") && (sAttValue.length() != 0)) {
					String sAttDispName = localizedValues.getMdsrvStrings().getLocalizedValue(QuerySetParser.MSGPREFIX + sAttName);
					if (sAttDispName == null) {
					    sAttDispName = sAttName;
					}
					String sAttDispValue = localizedValues.getMdsrvStrings().getLocalizedValue(QuerySetParser.MSGPREFIX + sAttValue);
					if (sAttDispValue == null || sAttDispValue.indexOf("MSR_AU") != -1) {
					    sAttDispValue = sAttValue;
					}
					m_lineageObject.addProperty(sAttName, sAttDispName, sAttValue, sAttDispValue);
				}
			}
		}
		
		return m_lineageObject;
	}

    public boolean parseExpression(String sExpression) {
    	boolean bIsObjectReference = false;

    	// The parser receives m_referencedObjects and the parent query's name, and its answer is
    	// kept for isTypeObjectReference.
    	bIsObjectReference = getQuerySetParser().parseExpression(sExpression, m_referencedObjects, getParent().getName());		
		m_bTypeObjectReference = bIsObjectReference;
		
		return bIsObjectReference;
    }
    
    @Override
    public Element dumpToParentElem(Element targetParentElem) {
		// The element is named after the type and gets back every attribute read by
		// buildFromInstanceElem, in the same order. The expression and references are not written.
		Element rootElem = targetParentElem.addElement(getType());
		
		Iterator<String> it = m_mapAttributes.keySet().iterator();
		while (it.hasNext()) {
			String sAttName = it.next();
			String sAttValue = m_mapAttributes.get(sAttName);
			rootElem.addAttribute(sAttName, sAttValue);
		}

		return rootElem;
	}

    /**
     * Compares every given reference with every referenced object and returns on the first exact
     * string match; an empty argument gives false.
     */
    public boolean hasOneOfObjectRefs(Collection<String> objectRefs) {
    	Iterator<String> it = objectRefs.iterator();
    	while (it.hasNext()) {
    		String sObjRef = it.next();
    		Iterator<String> refs = m_referencedObjects.iterator();
    		while (refs.hasNext()) {
    			String sRefObjId = refs.next();
    			if (sRefObjId.equals(sObjRef)) {
    				return true;
    			}
    		}
    	}
    	return false;
    }
}
