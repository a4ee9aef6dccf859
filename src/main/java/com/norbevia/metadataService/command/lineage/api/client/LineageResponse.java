/*
 * Holds one lineage answer: an insertion-ordered set of query results, each naming a requested
 * object by reference, plus a map from object ID to lineage object. The response is filled either
 * from a lineageResponse XML element by buildFromInstanceElem, or piece by piece through the add
 * and merge methods. dumpToParentElem writes it back with results first and objects second, the
 * same layout the builder reads. The report and package paths come from objects of type baseReport
 * and package while building, and a merge sets them only when they are still unset.
 * getExternalReferences walks transformation sources from the requested objects to find references
 * that no object in the map resolves.
 */
package com.norbevia.metadataService.command.lineage.api.client;

import com.norbevia.metadataService.command.api.IElementSerializable;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageResponse;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * LineageResponse - query results and the lineage objects they point to
 */
public class LineageResponse implements IElementSerializable {
	/**
	 * A LinkedHashSet, so results keep their arrival order. A result whose objectRef equals one
	 * already held is dropped, since QueryResult equality compares objectRef only.
	 */
	private Collection<QueryResult> m_queryResults;
	/**
	 * Keyed by object ID. Adding an ID already present replaces the value but keeps its original
	 * position in iteration order.
	 */
	private Map<String, LineageObject> m_objectMap;
	private String m_sReportPath;
	private String m_sPackagePath;
	
	public LineageResponse() {
		super();
		m_queryResults = new LinkedHashSet<QueryResult>();
		m_objectMap = new LinkedHashMap<String, LineageObject>();
	}
	
	public String getReportPath() {
		return m_sReportPath;
	}

	public String getPackagePath() {
		return m_sPackagePath;
	}

	public void setReportPath(String sReportPath) {
		if (sReportPath != null) {
			// Double quotes become single quotes, so a"b is stored as a'b; the package path
			// follows the same rule.
			m_sReportPath = sReportPath.replace('\"','\'');
		} else {
			m_sReportPath = null;
		}
	}
	
	public void setPackagePath(String sPackagePath) {
		if (sPackagePath != null) {
			m_sPackagePath = sPackagePath.replace('\"','\'');
		} else {
			m_sPackagePath = null;
		}
	}

	public Collection<QueryResult> getQueryResults() {
		return m_queryResults;
	}
	
	public void setQueryResults(Collection<QueryResult> queryResults) {
		// Replaces the current results; duplicates within the given collection collapse through
		// the set.
		m_queryResults.clear();
		Iterator<QueryResult> queryResultsIter = queryResults.iterator();
		while (queryResultsIter.hasNext()) {
			QueryResult queryResult = queryResultsIter.next();
			addQueryResult(queryResult);
		}
	}

	public void addQueryResult(QueryResult queryResult) {
		m_queryResults.add(queryResult);
	}

	public void addObject(LineageObject obj) {
		m_objectMap.put(obj.getId(), obj);
	}
	
	public void setObjectMap(Map<String, LineageObject> lineageObjectMap) {
		// Merges rather than replaces: existing entries missing from the argument stay, and
		// entries with the same ID are overwritten.
		m_objectMap.putAll(lineageObjectMap);
	}

	public void addObjects(Collection<LineageObject> lineageObjects) {
		Iterator<LineageObject> lineageObjectsIter = lineageObjects.iterator();
		while (lineageObjectsIter.hasNext()) {
			LineageObject lineageObject = lineageObjectsIter.next();
			addObject(lineageObject);
		}		
	}

	public Map<String, LineageObject> getObjects() {
		return m_objectMap;
	}
	
	public LineageObject getObject(String objectRef) {
		LineageObject object = null;
		if (m_objectMap != null) {
			object = m_objectMap.get(objectRef);
		}
		return object;
	}
	
	@Override
    public void buildFromInstanceElem(Element requestRootElem) {
		// Children named other than queryResult and object are ignored. Results and objects are
		// appended to whatever this response already holds.
		List<Element> childElems = requestRootElem.elements();
		ListIterator<Element> childElemsIter = childElems.listIterator();
		while (childElemsIter.hasNext()) {
			Element currentChildElem = childElemsIter.next();
			String elemName = currentChildElem.getName();
			if (elemName.equals("queryResult")) {
				QueryResult queryResult = new QueryResult();
				queryResult.buildFromInstanceElem(currentChildElem);
				addQueryResult(queryResult);
			} else if (elemName.equals("object")) {
				LineageObject lineageObject = new LineageObject();
				lineageObject.buildFromInstanceElem(currentChildElem);
				addObject(lineageObject);
				// getType must be non-null here. If several baseReport or package objects appear,
				// the last one read sets the path.
				if (lineageObject.getType().equals("baseReport")) {
					setReportPath(lineageObject.getId());
				} else if (lineageObject.getType().equals("package")) {
					setPackagePath(lineageObject.getId());
				}
			}
		}
    }

	@Override
    public Element dumpToParentElem(Element targetParentElem) {
        Element rootElem = null;
        // With no parent a detached lineageResponse element is created, so the caller receives a
        // standalone root.
        if (targetParentElem == null) {
        	rootElem = DocumentHelper.createElement("lineageResponse");
        } else {
        	rootElem = targetParentElem.addElement("lineageResponse");
        }
        
        // All query results are written before any object, each in insertion order, matching the
        // layout buildFromInstanceElem reads.
        Iterator<QueryResult> queryResultsIter = m_queryResults.iterator();
        while (queryResultsIter.hasNext()) {
        	QueryResult queryResult = queryResultsIter.next();
        	queryResult.dumpToParentElem(rootElem);
		}

        //	dump objects
        Collection<LineageObject> lineageObjectList = m_objectMap.values();
        Iterator<LineageObject> lineageObjectListIter = lineageObjectList.iterator();
        while(lineageObjectListIter.hasNext()) {
        	LineageObject lineageObject = lineageObjectListIter.next();
        	lineageObject.dumpToParentElem(rootElem);
        }
        
        return rootElem;
    }

	public void addQueryResults(LineageResponse lineageResponse) {
		Collection<QueryResult> queryResults = getQueryResults();
		// Adds into this response's own set, so results whose objectRef is already present are
		// skipped.
		queryResults.addAll(lineageResponse.getQueryResults());
	}
	
	public void addObjects(LineageResponse lineageResponse) {
		Map<String, LineageObject> objects = getObjects();
		// Objects from the other response win on matching IDs. The paths are copied only when this
		// response has none yet, so an existing path is kept.
		objects.putAll(lineageResponse.getObjects());
		if ((getReportPath() == null) && (lineageResponse.getReportPath() != null)) {
			setReportPath(lineageResponse.getReportPath());
		}
		if ((getPackagePath() == null) && (lineageResponse.getPackagePath() != null)) {
			setPackagePath(lineageResponse.getPackagePath());
		}
	}

	public void addObjects(ILineageResponse iLineageResponse) {
		// A null response adds nothing. Each interface object is wrapped in a new LineageObject
		// and keyed by its ID.
		if (iLineageResponse != null) {
			Iterator<ILineageObject> iObjects = iLineageResponse.getLineageObjects().iterator();
			while (iObjects.hasNext()) {
				ILineageObject iObject = iObjects.next();
				LineageObject linObject = new LineageObject(iObject);
				addObject(linObject);
			}
		}
	}

	/**
	 * Example: requested object A has sources B and X; B is in the map with source Y, while X and
	 * Y are not. The result is X then Y. Every requested reference must be present in the object
	 * map, because its lineage object is used without a null check.
	 */
	public Collection<String> getExternalReferences() {
		Collection<String> externalRefs = new LinkedHashSet<String>();
		//	iterate thru the lineage response and analyze its transformations

		Collection<String> requestedObjectRefs = getRequestedObjectRefs();
		Iterator<String> it = requestedObjectRefs.iterator();
		while (it.hasNext()) {
			String sObjId = it.next();
			LineageObject lineageObject = getObjects().get(sObjId);
			findExternalReferences(lineageObject, externalRefs);
		}

		return externalRefs;
	}

    /**
     * Depth-first: a source found in the map is followed through its own sources, and only
     * unresolved references are collected. The set removes repeats.
     */
    private void findExternalReferences(LineageObject lineageObject, Collection<String> externalRefs) {
	    Iterator<?> refs = lineageObject.getTransformation().getTransformationSourceList().iterator();
	    while (refs.hasNext()) {
	    	TransformationSource trSource = (TransformationSource)refs.next();
	    	String sObjectRef = trSource.getObjectRef();
	    	LineageObject lineageObjectRef = getObjects().get(sObjectRef);
	    	if (lineageObjectRef == null) {
	    		//	add this objectRef
	    		externalRefs.add(sObjectRef);
	    	} else {
	    		findExternalReferences(lineageObjectRef, externalRefs);
	    	}
	    }
    }

    public Collection<String> getRequestedObjectRefs() {
    	// One entry per distinct objectRef, in query result order.
    	Collection<String> requestedObjectRefs = new LinkedHashSet<String>();
		Iterator<QueryResult> qrIt = getQueryResults().iterator();
		while (qrIt.hasNext()) {
			QueryResult qr = qrIt.next();
			requestedObjectRefs.add(qr.getObjectRef());
		}
	    return requestedObjectRefs;
    }

}
