/*
 * Models a lineage request: version, service name, optional query set text, connection parameters
 * and a list of object queries. buildFromInstanceElem fills it from a lineageRequest element, and
 * dumpToParentElem writes the same element names back, either under a given parent or as a new
 * detached root. The connection parameters start as an empty list. Each build first clears them
 * through reset and recreates them only when a connection child is present. Code reading them must
 * therefore allow for null, as getConnectionParam and dumpToParentElem do.
 */
package com.norbevia.metadataService.command.lineage.api.client;

import com.norbevia.metadataService.command.api.IElementSerializable;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageRequestBase;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageRequestQuery;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class LineageRequest implements ILineageRequestBase, IElementSerializable 
{
	private String	m_version;
	private String	m_service;
	private String	m_sQuerySet;
	
	private LineageParamList	m_listParams     = new LineageParamList();
	private Collection<RequestQuery> 	m_objectQueryList = new Vector<RequestQuery>();
	
	public LineageParamList getLineageParamList()
	{
		return m_listParams;
	}
	
	public boolean addObjectQuery(RequestQuery objectQuery) 
	{
		return m_objectQueryList.add(objectQuery);
	}
	
	public Collection<RequestQuery> getObjectQueryList() 
	{
		return m_objectQueryList;
	}
	
	/**
	 * Builds a new collection on each call holding the same RequestQuery objects, so adding to or
	 * removing from it leaves the request unchanged.
	 */
	public Collection<ILineageRequestQuery> getRequestQueryList() 
	{
		Collection<ILineageRequestQuery> requestQueryList = new Vector<ILineageRequestQuery>();
		
		Iterator<RequestQuery> objectQueryIter = m_objectQueryList.iterator();
		while ( objectQueryIter.hasNext() )
		{
			RequestQuery objectQuery = objectQueryIter.next();
			requestQueryList.add(objectQuery);
		}
		
		return requestQueryList;
	}	

	public String getService() {
		return m_service;
	}

	public void setService(String service) {
		m_service = service;
	}

	public String getVersion() {
		return m_version;
	}

	public void setVersion(String version) {
		m_version = version;
	}
	
	public String getQuerySet() 
	{
		return m_sQuerySet;
	}

	public void setQuerySet(String sQuerySet) 
	{
		m_sQuerySet = sQuerySet;
	}	
	
	/**
	 * @return true if using querySet in request
	 */
	public boolean isUsingQuerySet()
	{
		// Any non-null query set counts, including an empty string.
		return getQuerySet() != null;
	}

	public void addConnectionParam(String name, String value)
	{
		// buildFromInstanceElem leaves m_listParams null when the element has no connection
		// child, so a new list is created here when needed.
		if ( m_listParams == null )
			m_listParams = new LineageParamList();
		m_listParams.addParam(name, value);
	}
	
	public String getConnectionParam(String name)
	{
		String value = null;
		
		if ( m_listParams != null )
		{
			// Null when no list exists or the name is absent.
			Object paramValueObj = m_listParams.getParamValue(name);
			if (paramValueObj != null)
				value = paramValueObj.toString();
		}
		
		return value;
	}
	
	public void buildFromInstanceElem(Element requestRootElem)
	{
		// Clears earlier values first, so a service, query set or connection missing from this
		// element reads back as null.
		reset();
		
		m_version = requestRootElem.attributeValue("version");		
		if ( m_version != null && m_version.length() == 0 )
		{
		}
		
		List<Element> childElems = requestRootElem.elements();
		ListIterator<Element> childElemsIter = childElems.listIterator();
		while (childElemsIter.hasNext())
		{
			Element currentChildElem = childElemsIter.next();
			
			String elemName = currentChildElem.getName();
			if (elemName.equals("service"))
			{
				m_service =  currentChildElem.getText();
			}
			else if (elemName.equals("connection"))
			{
				// A second connection element replaces the list from the first rather than merging
				// with it.
				m_listParams = new LineageParamList();
				m_listParams.addObjectsForParentElem(currentChildElem);
			}
			else if (elemName.equals("V5QuerySet"))
			{
				m_sQuerySet =  currentChildElem.getText();
			}
			else if (elemName.equals("objectQuery"))
			{
				// Each objectQuery child becomes its own RequestQuery, appended in document order.
				RequestQuery objectQuery = new RequestQuery(); 
				objectQuery.buildFromInstanceElem(currentChildElem);
				addObjectQuery(objectQuery);
			}
		}		
	}
	
	public Element dumpToParentElem(Element targetParentElem)
	{
		Element rootElem;
		// With a null parent, a detached element is created and returned.
		if (targetParentElem == null)
		{
			//	no parent element specified, create the root element 
			rootElem = DocumentHelper.createElement("lineageRequest");
		}
		else
		{
			//	parent element specified, use it to add
			rootElem = targetParentElem.addElement("lineageRequest");
		}
		
		rootElem.addAttribute("version", getVersion());
		if (getService() != null)
		{
			rootElem.addElement("service").addText( getService() );
		}
		if (isUsingQuerySet() )
		{
			rootElem.addElement("V5QuerySet").addText( getQuerySet() );
		}
				
		// A connection element is written only when at least one parameter exists, so an empty
		// list and a null list dump the same.
		if (m_listParams != null && m_listParams.getEntriesCollection().size() > 0)
		{
			//	connection parameters are written as <param> children of <connection>
			Element connectionElement = rootElem.addElement(new String("connection"));
			m_listParams.dumpToParentElem(connectionElement);
		}
	
		if (m_objectQueryList != null)
		{
			Iterator<RequestQuery> objectQueryListIter = m_objectQueryList.iterator();
			while (objectQueryListIter.hasNext())
			{
				RequestQuery objectQuery = objectQueryListIter.next();
				objectQuery.dumpToParentElem(rootElem);
			}
		}
		
		return rootElem;
	}		

	/**
	 * reset the lineage request to it's default state
	 *
	 */
	void reset()
	{
		m_version = null;
		m_service = null;
		m_listParams = null;
		m_sQuerySet = null;
	}

}
