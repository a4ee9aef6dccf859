/*
 * Reads a queryOperation element into the operation's name, its set-operation type and two ordered
 * sets: the names of the queries it combines and the names in its projection list.
 * ReportQueryObject builds one from the first child of a query's source. When isUnion holds,
 * ReportQueryObject uses the projection names and query references to rewrite data item
 * expressions. A missing setOperation attribute is treated as a union.
 */
package com.norbevia.metadataService.command.lineage.api.client;

import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Element;

public class ReportQueryOperation
{
	public final static String QUERY_OPERATION_TYPE_ATTR				= "setOperation";
	
	public static final String QUERY_OPERATION_TYPE_UNION   			= "UNION";
	
	public final static String QUERY_OPERATION_TAG         				= "queryOperation";
	public final static String QUERY_OPERATION_QUERYREFS    			= "queryRefs";
	public final static String QUERY_OPERATION_QUERYREF    				= "queryRef";
	public final static String QUERY_OPERATION_QUERYREF_REFQUERY    	= "refQuery";
	public final static String QUERY_OPERATION_PROJECTIONLIST			= "projectionList";

	// Query operation data

	private	String		m_sType;
	private String		m_sName;
	
	/**
	 * Both sets keep first-seen order and drop repeats, so a query named twice in queryRefs
	 * appears once and is joined once in rewritten expressions.
	 */
	private Collection<String>    m_queryRefs          = new LinkedHashSet<String>();
	private Collection<String>    m_queryItems         = new LinkedHashSet<String>();


	// Public methods

	
	public String getName()
	{
		return m_sName;
	}
	
	public String getType()
	{
		return m_sType;
	}
	

	/**
	 * Returns the internal set itself, not a copy.
	 */
	public Collection<String> getQueryRefs()
	{
		return m_queryRefs;
	}
	
	public Collection<String> getProjectionList()
	{
		return m_queryItems;
	}
	
	public boolean isUnion()
	{
		// Case-insensitive, so "union" and "Union" both count; after buildFromInstanceElem an
		// element with no type attribute also counts, through the default.
		return (m_sType.equalsIgnoreCase(QUERY_OPERATION_TYPE_UNION)) ? true : false;
	}

	public void buildFromInstanceElem(
		Element		rootElem
		)
	{
		String rootElemName = rootElem.getName();
		if (!rootElemName.equals(QUERY_OPERATION_TAG))
		{
			throw new MDSRVException(
				MDSRVErrorType.SERVER,
				MDSRVErrorCode.MSR_API_InvalidParameter,
				QUERY_OPERATION_TAG
				);
		}

		m_sName = rootElem.attributeValue("name");
		m_sType = rootElem.attributeValue(QUERY_OPERATION_TYPE_ATTR);
		if (m_sType == null)
		{
			m_sType = QUERY_OPERATION_TYPE_UNION;
		}

		List<Element>		childElems = rootElem.elements();
		ListIterator<Element> childElemsIter = childElems.listIterator();

		while ( childElemsIter.hasNext() )
		{
			Element childElem = childElemsIter.next();
			String childElemName = childElem.getName();
			if (childElemName.equals(QUERY_OPERATION_QUERYREFS))
			{
				List<Element>	queryRefElems = childElem.elements();
				ListIterator<Element> queryRefIter = queryRefElems.listIterator();
				while ( queryRefIter.hasNext() )
				{
					Element queryRefElem = queryRefIter.next();
					String queryRefName = queryRefElem.getName();
					// Every child of queryRefs must be a queryRef element; its refQuery attribute
					// names a query that feeds the operation.
					if (!queryRefName.equals(QUERY_OPERATION_QUERYREF))
					{
						throw new MDSRVException(
								MDSRVErrorType.SERVER,
								MDSRVErrorCode.MSR_API_InvalidParameter,
								QUERY_OPERATION_QUERYREF
								);
					}
					String queryRefAttr = queryRefElem.attributeValue(QUERY_OPERATION_QUERYREF_REFQUERY);
					m_queryRefs.add(queryRefAttr);
				}
			}
			else if (childElemName.equals(QUERY_OPERATION_PROJECTIONLIST))
			{
				List<Element> projectionListItems = childElem.elements();
				for (Element elQueryItem: projectionListItems)
				{
					// Any child of projectionList is accepted whatever its tag; only children with
					// a name attribute contribute, and only that name is kept.
					if (elQueryItem.attributeValue("name") != null)
						m_queryItems.add(elQueryItem.attributeValue("name"));
				}
			}
		}
	}
}
