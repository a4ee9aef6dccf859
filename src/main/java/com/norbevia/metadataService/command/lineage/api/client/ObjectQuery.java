/*
 * Models one objectQuery request element: an optional id attribute plus a list of named
 * parameters. Parameters come either from addParam or from the element's children in
 * buildFromInstanceElem. getItemId turns the parameters into an item reference, and
 * convertToQueryResult pairs that reference with the query's id.
 */
package com.norbevia.metadataService.command.lineage.api.client;

import com.norbevia.metadataService.command.api.IElementSerializable;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;

import org.dom4j.Element;

public class ObjectQuery implements IElementSerializable  {
    public final static String OBJECTQUERY = "objectQuery";
    public static final String ID = "id";
    public static final String PARAM = "param";

    private String m_id;
	private LineageParamList m_params;
	
	public ObjectQuery() {
		m_id = null;
		// The parameter list stays null until addParam or buildFromInstanceElem creates it, so
		// getParamValue returns null until then.
		m_params = null;
	}

	public String getId() {
		return m_id;
	}
	
	public void setId(String id) {
		m_id = id;
	}
	
	public void addParam(String name, String value) {
		if (m_params == null) {
			m_params = new LineageParamList();
		}
		m_params.addParam(name, value);
	}
	
	public String getParamValue(String name) {
		return (m_params == null) ? null : m_params.getParamValue(name); 
	}
	
	/**
	 * Builds this objectQuery from its objectQuery element
	 */
	@Override
	public void buildFromInstanceElem(Element objectQueryElem) {
        setId(objectQueryElem.attributeValue(ID));
        // Any parameters added earlier are dropped and replaced by those read from the element.
        m_params = new LineageParamList();
        m_params.addObjectsForParentElem(objectQueryElem);
	}

    @Override
    public Element dumpToParentElem(Element targetParentElem) {
        Element objectQueryElem = targetParentElem.addElement(OBJECTQUERY);
        String id = getId();
        if (id != null) {
            objectQueryElem.addAttribute(ID, id);
        }
        if (m_params != null) {
        	m_params.dumpToParentElem(objectQueryElem);
        }
        return objectQueryElem;
    } 	
 
    /**
     * The parameter list must exist before this call. A modelItemRef parameter is used as given.
     * Otherwise queryName and dataItemName are joined by QuerySetIDHelper.buildItemId, which
     * throws when queryName is absent.
     */
    public String getItemId(boolean bAppendReportPrefix) {
        String sModelItemName = m_params.getParamValue("modelItemRef");
        String sItemRefId = null;
        if (sModelItemName != null) {
            sItemRefId = sModelItemName;
        } else {
            String sQueryName = m_params.getParamValue("queryName");
            String sItemName = m_params.getParamValue("dataItemName");
    		sItemRefId = QuerySetIDHelper.buildItemId(sQueryName, sItemName, bAppendReportPrefix);
        }
		
		if (sItemRefId == null) {
			// No item reference could be built from the objectQuery parameters
			throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, OBJECTQUERY);
		} 

        return sItemRefId; 
    }

    public QueryResult convertToQueryResult() {
		// Create the QueryResult
		QueryResult queryResult = new QueryResult();
		queryResult.setObjectQueryRef(getId());

		// Always built with the [Report] prefix; for example, queryName Q1 and dataItemName Rev
		// give [Report].[Q1].[Rev].
		String sItemRefId = getItemId(true);
		queryResult.setObjectRef(sItemRefId);
		return queryResult;
	}
}
