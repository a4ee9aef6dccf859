/*
 * Serves the same lineage page questions over a LineageResponseHelper model rather than raw dom4j
 * elements. The constructor builds the model from the response element and resolves every query
 * result to its LineageObject, failing with a localized UIException when a reference does not
 * resolve. Root and package getters read that model, and navigation goes through parent reference
 * ids and transformation source object refs looked up with getObject. Its package test starts one
 * level higher than the dom4j helper's: an object's direct parent is not checked, only its
 * grandparent and above.
 */
package com.norbevia.metadataService.ui.jsp.beans;

import com.norbevia.metadataService.command.lineage.api.client.LineageObject;
import com.norbevia.metadataService.command.lineage.api.client.QueryResult;
import com.norbevia.metadataService.command.lineage.api.client.Transformation;
import com.norbevia.metadataService.command.lineage.api.client.TransformationSource;
import com.norbevia.metadataService.command.lineage.api.mdsrv.TransformationTypeEnum;
import com.norbevia.metadataService.ui.MessageHelper;
import com.norbevia.metadataService.ui.exceptions.UIException;
import com.norbevia.metadataService.ui.jsp.beans.response.LineageResponseHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.dom4j.Element;

public class BusinessViewHelper2 {
	
	private LineageResponseHelper m_lineageResponse;
	private Vector m_items; 
	/**
	 * Used for message lookup; it is assigned before initialize runs because an unresolved query
	 * result reads it.
	 */
	MessageHelper m_Helper;
	public BusinessViewHelper2(Element responseRootElem, MessageHelper responseHelper) {

		m_Helper = responseHelper;
		m_lineageResponse = new LineageResponseHelper();
		m_lineageResponse.buildFromInstanceElem(responseRootElem);
			
		initialize();
	}
	public LineageResponseHelper getResponseHelper(){
	    return m_lineageResponse;
	}
	private void initialize() {
		
		m_items = new Vector();
		Iterator queryResults = m_lineageResponse.getQueryResults().iterator();
		QueryResult query;		
		
		while (queryResults.hasNext())
		{
			query = (QueryResult) queryResults.next();
			// Each query result's object reference must resolve in the model; the first one that
			// does not stops construction with the message key
			// MSR_UI_ui_unexpected_lineageResponse.
			LineageObject objQuery = m_lineageResponse.getObject(query.getObjectRef());
			if(objQuery == null)
		    {
				throw new UIException(m_Helper.getMessage("MSR_UI_ui_unexpected_lineageResponse"));
         	}
			m_items.addElement(objQuery);
		}
	}
	
	/**
	 * Expects the response to contain a package object, as getPackageDescription does too.
	 */
	public String getPackageName() {
    	return m_lineageResponse.getPackage().getName();
    }

    /**
     * Get the package description
     * @return
     */
    public String getPackageDescription() {
        String descr = m_lineageResponse.getPackage().getPropertyValue("description");
        if (descr == null)
            return "";
        return descr;
    }

    /**
     * Check if root lineage object is a report.
     * @return
     */
    public boolean isRootReport() {
        return m_lineageResponse.getRoot().getType().equals("baseReport");
    }

    /**
     * Get the title of the root of the lineage.
     * @return
     */
    public String getRootTitle() {
        return m_lineageResponse.getRoot().getName();
    }

    /**
     * Get the contact on the root of the lineage.
     * @return
     */
    public String getRootContact() {
        String contact = m_lineageResponse.getRoot().getPropertyValue("contact");
        if (contact == null) {
            // contactEMail is only a fallback for a missing contact; if both are absent the result
            // is an empty string.
            contact = m_lineageResponse.getRoot().getPropertyValue("contactEMail");
            if (contact == null)
            return "";
        }
        return contact;
    }

    /**
     * Get the description on the root of the lineage.
     * @return
     */
    public String getRootDescription() {
        String descr = m_lineageResponse.getRoot().getPropertyValue("description");
        if (descr == null)
             return "";
        return descr;
    }

    /**
     * Get the owner of the root of the lineage.
     * @return
     */
    public String getRootOwner() {
        String owner = m_lineageResponse.getRoot().getPropertyValue("owner");
        if (owner == null)
             return "";
        return owner;
    }

    /**
     * Get the path to the lineage object.
     * @return
     */
    public String getPath(LineageObject elem) {
    	ArrayList l = new ArrayList();
        StringBuffer b = new StringBuffer();
        // Each step resolves the parent reference id in the model, and the walk stops when that
        // lookup yields null; names are then joined root first, as in "Pkg > Sales > Revenue".
        for (LineageObject p = elem; p!=null; p = m_lineageResponse.getObject(p.getParentRef())) {
            l.add(p.getName());
        }
        for (int i = l.size()-1; i >= 0; i--) {
            String t = (String) l.get(i);
            b.append(t);
            if (i-1 >= 0){
                b.append(" > ");
            }
        }
        return b.toString();
    }

    /**
     * Uses the same type-to-icon mapping as the dom4j helper: namedSet calculations get
     * named_set.gif and any unlisted type gets unknown.gif.
     */
    public String getIconImageName(LineageObject elem) {
        String type = elem.getType();
        String image = "unknown.gif";
        if ("querySubject".equals(type) || "query".equals(type)) {
            image = "query_subject.gif";
        } else if ("level".equals(type)) {
            image = "level.gif";
        } else if ("dataSource".equals(type)) {
            image = "data_source.gif";
        } else if ("queryItem".equals(type) || "dataItem".equals(type)) {
            image = "attribute.gif";
        } else if ("measure".equals(type)) {
            image = "measure.gif";
        } else if ("dimension".equals(type)) {
            image = "dimension.gif";
        } else if ("calculation".equals(type)) {
            String sCalcType = elem.getPropertyValue("calcType");
            if (sCalcType != null && sCalcType.equals("namedSet")) {
                image = "named_set.gif";
            } else {
                image = "calculation.gif";
            }
        } else if ("hierarchy".equals(type)) {
            image = "hierarchy.gif";
        }

        return image;
    }


    public Iterator getItems() {
    	return m_items.iterator();
    }
   
    
	/**
	 * Only the ObjectReference type, compared by its string value, can give true here. The object
	 * referenced by the first entry of the source list is the one tested.
	 */
	public boolean isObjectReferenceToFMObject(LineageObject lineageObject) {
		// in case of objectReference, fetch the collection of transformationSources and look if the first one is part of the FM package
		Transformation tr = lineageObject.getTransformation();
		// An object with no transformation has no type, so the method returns false for it.
		TransformationTypeEnum trType = (tr!=null)?(lineageObject.getTransformation().getType()):null;
		if((trType!=null) && (trType.getStringValue().equals(TransformationTypeEnum.ObjectReference.getStringValue())))
		{
			Collection transSourses = lineageObject.getTransformation().getTransformationSourceList();
			Iterator ts = transSourses.iterator();
			if (ts.hasNext() == true) {
				TransformationSource objTransSource = (TransformationSource) ts.next();
				// The source is resolved by its object ref and then tested with isFMObject, which
				// looks at the grandparent and above.
				return isFMObject(m_lineageResponse.getObject(objTransSource.getObjectRef()));
			}			
		} 
		return false;
	}

    /**
     * Get the expression of the lineage object.
     * @param elem
     * @return
     */
    public String getExpression(LineageObject elem) {
        // Reads the expression from the object's transformation rather than from the object
        // itself, so the object must have a transformation.
        String expr = elem.getTransformation().getPropertyValue("expression");
        if (expr == null)
            return expr;
        return expr;
    }

    /**
     * Get the last updated date on the lineage object.
     * @param dataSource
     * @return
     */
    public String getLastUpdated(LineageObject dataSource) {
        String lastUpdated = dataSource.getPropertyValue("lastUpdated");
        return lastUpdated;
    }

    /**
     * Adds each transformation source whose resolved object passes isFMObject, keeping source
     * order.
     */
    private void getPackageItemsForItemImpl(LineageObject elem, Vector results) {
    	 Collection transSourses = elem.getTransformation().getTransformationSourceList();
		 Iterator ts = transSourses.iterator();
        while (ts.hasNext())
        {
        	TransformationSource objTransSource = (TransformationSource) ts.next();
        	LineageObject lo = m_lineageResponse.getObject(objTransSource.getObjectRef());
            if (isFMObject(lo))
                results.addElement(lo);
        }
    }

	/**
	 * Returns null for an object with no parent reference; otherwise it returns whatever the model
	 * lookup gives for the id.
	 */
	public LineageObject getParentObject(LineageObject lineageObject)
	{
		if(lineageObject.getParentRef() != null){
			String parentID = lineageObject.getParentRef();
			return m_lineageResponse.getObject(parentID);
		}
		return null;
	}
    /**
     * The direct parent is skipped because the loop tests the parent of the current ancestor. An
     * item under a query subject under a package gives true, while an item whose direct parent is
     * the package gives false unless a package sits higher. A missing parent anywhere ends the
     * walk with false.
     */
    private boolean isFMObject(LineageObject obj) {
        LineageObject parent = getParentObject(obj);
        while (parent!=null) {
            LineageObject parent2 = getParentObject(parent);
            if (parent2 == null) {
                break;
            }
            if ("package".equals(parent2.getType())) {
                return true;
            }
            parent = parent2;
        }
        return false;
    }
}
