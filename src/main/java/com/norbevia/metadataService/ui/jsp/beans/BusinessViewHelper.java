/*
 * Wraps a lineage response held as a dom4j element and answers the questions a lineage page asks
 * about it: root report details, packages, query-result items, ancestor paths, icons, and which
 * package items or data sources an item traces back to. The constructor parses the response once
 * through LineageResponse and caches the items, the root and the package list. Later calls
 * navigate parent references and transformation sources in that response. An object counts as a
 * package item when one of its ancestors has type package, and the recursive traversals keep a
 * visited set so cyclic references end.
 */
package com.norbevia.metadataService.ui.jsp.beans;

import com.norbevia.metadataService.ui.MessageHelper;
import com.norbevia.metadataService.ui.jsp.beans.response.LineageResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;

public class BusinessViewHelper {
	private LineageResponse m_lineageResponse;
	private List<Element> m_packageElements = new ArrayList<Element>();
	private Element m_rootElement;
	private Vector m_items;
	
	public BusinessViewHelper(Element lineageResponse, MessageHelper responseHelper) {
		m_lineageResponse = new LineageResponse(lineageResponse, responseHelper);
		initialize();
	}

	/**
	 * The root element is read only when at least one query result exists, so with no results
	 * m_rootElement stays null for the root getters.
	 */
	private void initialize() {
		m_items = new Vector();
		Iterator queryResults = m_lineageResponse.getQueryResults();
		
		boolean firstTime = true;
		while (queryResults.hasNext()) {
			Element result = (Element) queryResults.next();
			if (firstTime) {
				m_rootElement = m_lineageResponse.getRoot();
			}
			firstTime = false;
			m_items.addElement(result);
		}
		m_packageElements = m_lineageResponse.getPackages();
	}

	public List<Element> getPackages() {
		return m_packageElements;
	}

	public String getPackageName(Element packageElement) {
		return LineageResponse.getName(packageElement);
	}

	public String getPackageDescription(Element packageElement) {
		String descr = LineageResponse.getPropertyValue(packageElement, "description");
		if (descr == null)
			return "";
		return descr;
	}

	public boolean isRootReport() {
		return "baseReport".equals(LineageResponse.getType(m_rootElement));
	}

	public String getRootTitle() {
		return LineageResponse.getName(m_rootElement);
	}

	public String getRootContact() {
		String contact = LineageResponse.getPropertyValue(m_rootElement, "contact");
		if (contact == null) {
			contact = LineageResponse.getPropertyValue(m_rootElement, "contactEMail");
			if (contact == null)
			return "";
		}
		return contact;
	}

	public String getRootDescription() {
		String descr = LineageResponse.getPropertyValue(m_rootElement, "description");
		if (descr == null)
			return "";
		return descr;
	}

	public String getRootOwner() {
		String owner = LineageResponse.getPropertyValue(m_rootElement, "owner");
		if (owner == null) 
			return "";
		return owner;
	}

	/**
	 * Collects names from the element up through its parents, then writes them root first joined
	 * by " > ". For example, Revenue under Sales under Pkg gives "Pkg > Sales > Revenue".
	 */
	public String getPath(Element elem) {
		ArrayList l = new ArrayList();
		StringBuffer b = new StringBuffer();
		for (Element p=elem;p!=null;p=m_lineageResponse.getParentRef(p)) {
			l.add(getName(p));
		}
		for (int i=l.size()-1;i>=0;i--) {
			String t = (String) l.get(i);
			b.append(t);
			if (i-1 >= 0) {
				b.append(" > ");
			}
		}
		return b.toString();
	}

	/**
	 * Maps the lineage type to an icon file name, defaulting to unknown.gif; a calculation whose
	 * calcType is namedSet gets its own icon.
	 */
	public String getIconImageName(Element elem) {
		String type = LineageResponse.getType(elem);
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
			String sCalcType = LineageResponse.getPropertyValue(elem, "calcType");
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
	 * Returns the package items an item traces to. A report item is replaced by its first
	 * transformation source, but only when that source passes isObjectReferenceToFMObject;
	 * otherwise the result is empty. Any other item is used directly.
	 */
	public Iterator getPackageItemsForItem(Element item) {
		Element lineageObject = null;
		String sObjType = LineageResponse.getType(item);
		if ("reportItem".equals(sObjType)) {
			//Use the first transformation source of the reportItem as the
			//lineage object it points to
			
			Element objRef = null;
			Iterator refObjs = m_lineageResponse.getTransformationSources(item);
			if (refObjs.hasNext()) {
				objRef = (Element) refObjs.next();
				if (isObjectReferenceToFMObject(objRef) == true) {
					lineageObject = objRef;
				}
			}

		} else {	
			lineageObject = item;
		}		


		Vector vec = new Vector();			
		if (lineageObject != null) {
			getPackageItemsForItemImpl(lineageObject,vec);
			
			String sTransType = LineageResponse.getTransformationType(lineageObject);
			
			//If its an objectReference and the query item returns multiple items, look up the
			//query item via the expression
			if ("objectReference".equals(sTransType) && vec.size() > 1)
			{
				// The expression text is used as a key into the response; when it resolves, that
				// single object replaces all matches, so three matching sources become one.
				String expression = LineageResponse.getPropertyValue(lineageObject, "expression");
				Element objRef = m_lineageResponse.getLineageObject(expression);
				if (objRef != null)
				{
					vec.clear();
					vec.add(objRef);
				}
			}
		}
		return vec.iterator();
	}

	public Iterator getDataSourcesForItem(Element elem) {
		HashSet dataSources = new HashSet();
		HashSet encountered = new HashSet();
		getDataSourcesForItem(elem,dataSources, encountered);
		return dataSources.iterator();
	}
	
	/**
	 * True only for the objectReference or transformation types whose first transformation source
	 * has a package ancestor. Later sources are not examined, unlike isObjectReferencesFMObjects,
	 * which accepts any source.
	 */
	public boolean isObjectReferenceToFMObject(Element lineageObject) {
		if ("objectReference".equals(LineageResponse.getTransformationType(lineageObject) ) ) {
			Iterator ts = m_lineageResponse.getTransformationSources(lineageObject);
		 	if (ts.hasNext() == true) {
				return isFMObject((Element)ts.next());
			}
		} else if ("transformation".equals(LineageResponse.getTransformationType(lineageObject))) {
			Iterator ts = m_lineageResponse.getTransformationSources(lineageObject);
			if(ts.hasNext() == true) {
				return isFMObject((Element)ts.next());
			}
		}
		return false;
	}

	public boolean isObjectReferencesFMObjects(Element lineageObject) {
		Iterator ts = m_lineageResponse.getTransformationSources(lineageObject);
		while (ts.hasNext() == true) {
			if (isFMObject((Element)ts.next()) == true) {
				return true;
			}
		}

		return false;
	}

	public String getName(Element elem) {
		return LineageResponse.getName(elem);
	}
	
	public String getExpression(Element elem) {
		String expr = LineageResponse.getPropertyValue(elem, "expression");
		if (expr == null)
			return expr;
		return expr;
	}

	public String getLastUpdated(Element dataSource) {
		String lastUpdated = LineageResponse.getPropertyValue(dataSource, "lastUpdated");
		return lastUpdated;
	}

	public String getDescription(Element elem) {		
		HashSet set = new HashSet();
		String descr = getDescription(elem,set);
		return descr;
	}

	/**
	 * An object's own description wins; otherwise the first source of an objectReference is
	 * followed. The visited check comes after the own-description check, so a cycle ends with ""
	 * only when no object on it has a description.
	 */
	private String getDescription(Element lineageObj,HashSet encountered) {		
		String descr = LineageResponse.getPropertyValue(lineageObj, "description");
		if (descr != null) {
			return descr;
		}		
		
		if (encountered.contains(lineageObj)) {
			//Already visited, stop to avoid a cycle
		} else {		
			encountered.add(lineageObj);
			String tType = LineageResponse.getTransformationType(lineageObj);
			
			if ("objectReference".equals(tType)) {
				Iterator it = m_lineageResponse.getTransformationSources(lineageObj);
				if (it.hasNext()) {
					return getDescription((Element)it.next(),encountered);
				}
			}


		} 
		return "";
	}

	private void getPackageItemsForItemImpl(Element elem, Vector vecResults) {
		Iterator transSources = m_lineageResponse.getTransformationSources(elem);
		while (transSources.hasNext()) {
			Element refObj = (Element) transSources.next();
			if (isFMObject(refObj)) {
				vecResults.addElement(refObj);
			}
		}
	}
	
	/**
	 * Walks ancestors starting at the direct parent and returns true at the first one typed
	 * package; reaching an object with no parent gives false.
	 */
	private boolean isFMObject(Element obj) {
		Element parent = m_lineageResponse.getParentRef(obj);
		while (parent!=null) {
			Element parent2 = m_lineageResponse.getParentRef(parent);
			if ("package".equals(LineageResponse.getType(parent))) {
				return true;
			}
			if (parent2 == null) {
				//End of the line.. Terminate
				break;
			}
			parent = parent2;			
		}
		return false;
	}
	
	/**
	 * Depth-first walk: a dataSource is recorded, then each object is expanded once. Expansion
	 * goes through its transformation sources when it has any, and through its child references
	 * only when it has none. The result set absorbs duplicates reached by different paths.
	 */
	private void getDataSourcesForItem(Element obj,HashSet dataSources, HashSet encountered) {
		String type = LineageResponse.getType(obj);
		
		if (type!=null && "dataSource".equals(type)) {
			dataSources.add(obj);
		}
		
		if (encountered.contains(obj) == false) {
			encountered.add(obj);
			Iterator transSources = m_lineageResponse.getTransformationSources(obj);
			if (!transSources.hasNext()) {
				Iterator children = m_lineageResponse.getChildRefs(obj);	
				while (children.hasNext()) {
					Element child = (Element) children.next();
					getDataSourcesForItem(child,dataSources, encountered);	
				}
			} else {
				while (transSources.hasNext()) {
					Element dep = (Element) transSources.next();
					getDataSourcesForItem(dep, dataSources, encountered);
				}
			}
		}
	}
    
}
