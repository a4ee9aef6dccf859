/*
 * Models one report query for lineage: buildFromInstanceElem reads a query element into a name,
 * the raw source markup, an optional query operation or metadata path, and ordered sets of data
 * items, detail filters, summary filters and slicer member sets. As it reads each child, it hands
 * that child's lineage object to the parent QuerySetParser. Later, registerChildObjects registers
 * the filters and then the data items with that parser, first rewriting data item expressions when
 * the source is a union operation. convertToLineageObject builds and caches a lineage object that
 * lists the children as child references, and dumpToParentElem writes the query back in the
 * element layout it was read from.
 */
package com.norbevia.metadataService.command.lineage.api.client;

import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObjectBase;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageQuerySetObject;
import com.norbevia.metadataService.sources.mfw.LocalizedSchemaValues;
import com.norbevia.metadataService.ui.util.DOMUtil;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class ReportQueryObject implements ILineageQuerySetObject
{
	// Keys for captured properties

	private static final String	OBJECTSOURCE			= "objectSource";

	// Query Object data

	private String m_sSource;
	/**
	 * Parent reference given to this query's lineage object; nothing in this class changes it
	 * after construction.
	 */
	private String m_parentRef							= "[Report]";
	private String m_name;
	/**
	 * Starts empty, but the constructor replaces it with the parser's package path, and a
	 * non-empty metadataPath element under source may replace it again.
	 */
	private String m_metadataPath						= "";

	/**
	 * Children are kept in LinkedHashSets, so registration, child references and the dump all
	 * follow document order, and a child equal to one already present is dropped.
	 */
	private Collection<QuerySetObject>	m_dataItems			= new LinkedHashSet<QuerySetObject>();
	private Collection<QuerySetObject>	m_detailFilters		= new LinkedHashSet<QuerySetObject>();
	private Collection<QuerySetObject>	m_summaryFilters	= new LinkedHashSet<QuerySetObject>();
	private Collection<QuerySetObject>	m_slicerMemberSets	= new LinkedHashSet<QuerySetObject>();

	// Parent objects

	private QuerySetParser m_parentObject;

	// Containing Lineage object

	private	LineageObject	m_lineageObject;

	// Query operation
	
	private ReportQueryOperation m_QueryOperation = null;


	/**
	 * When true, buildFromInstanceElem prints the union's referenced query names to standard
	 * output; nothing in this class sets it.
	 */
	private boolean m_bDebug = false; // for development

	public ReportQueryObject(
		QuerySetParser			querySetParser
		)
	{
		// The parser is kept so children can be registered and their lineage objects added, and so
		// localized strings can be fetched when converting.
		m_parentObject = querySetParser;
		m_metadataPath = querySetParser.getPackagePath();
	}

	/*
	*	Verifies that source is a model query.
	*/
	public boolean isSourceModel()
	{
		boolean bModel = false;
		// Matches "model" anywhere in the stored source markup, including inside element names or
		// attribute values; a query that never read a source element is never a model query.
		bModel = (m_sSource!=null &&  m_sSource.indexOf("model")!=-1);
		return bModel;
	}

	@Override
	public boolean equals(
		Object		obj
		)
	{
		if (obj == this)
		{
			return true;
		}
		if ((obj == null) || (obj.getClass() != this.getClass()))
			return false;

		ReportQueryObject objQuery = (ReportQueryObject)obj;

		// Equality and hashing both use the report-prefixed id built from the name, so two queries
		// with the same name are equal and collapse in hashed collections.
		return getId().equals(objQuery.getId());
	}

	@Override
	public int hashCode()
	{
		return getId().hashCode();
	}

	public String getSource()
	{
		return m_sSource;
	}

	public Collection<QuerySetObject> getDataItems()
	{
		return m_dataItems;
	}

	public Collection<QuerySetObject> getDetailFilters()
	{
		return m_detailFilters;
	}

	public Collection<QuerySetObject> getSummaryFilters()
	{
		return m_summaryFilters;
	}

	public Collection<QuerySetObject> getSlicerMemberSets()
	{
		return m_slicerMemberSets;
	}

	public String getItemId(boolean bAppendReportPrefix)
	{
		// With bAppendReportPrefix true this is the id used for equality and child references;
		// false gives the unprefixed form stored as the objectId property.
		String	sItemRefId = QuerySetIDHelper.buildItemId(getName(), null, bAppendReportPrefix);
		return sItemRefId;
	}

	@Override
	public String getId()
	{
		return getItemId(true);
	}

	@Override
	public String getName()
	{
		return m_name;
	}

	public String getDispName()
	{
		// Queries have a display name that is the same as their name
		return getName();
	}

	@Override
	public String getType()
	{
		return "query";
	}

	public String getParentRef()
	{
		return m_parentRef;
	}

	public QuerySetParser getParent()
	{
		return m_parentObject;
	}

	/*
	*	Query objects have no expression
	*/
	@Override
	public String getExpression()
	{
		return null;
	}

	/*
	*	Query objects don't have referenced objects,
	*	but rather they have child references.
	*/
	@Override
	public Collection<String> getReferencedObjects()
	{
		return null;
	}
	
	public String getMetadataPath()
	{
		return m_metadataPath;
	}

	// Builder methods

	private void addDataItem(
		DataItemObject			obj
		)
	{
		m_dataItems.add(obj);
	}

	private void addDetailFilter(
		DetailFilterObject		obj
		)
	{
		m_detailFilters.add(obj);
	}

	private void addSummaryFilter(
		SummaryFilterObject		obj
		)
	{
		m_summaryFilters.add(obj);
	}

	private void addSlicerMemberSet(
		SlicerMemberSetObject	obj
		)
	{
		m_slicerMemberSets.add(obj);
	}

	/*
	*	Register all data items and filters with parent
	*/
	public void registerChildObjects()
	{
		// Filters of all three kinds are registered before any data item, each kind in insertion
		// order; the collections are filled by buildFromInstanceElem, so calling this before it
		// registers nothing.
		Iterator<QuerySetObject>	items = null;

		items = m_detailFilters.iterator();
		while (items.hasNext())
		{
			QuerySetObject obj = items.next();
			getParent().registerFilter(obj);
		}

		items = m_summaryFilters.iterator();
		while (items.hasNext())
		{
			QuerySetObject obj = items.next();
			getParent().registerFilter(obj);
		}

		items = m_slicerMemberSets.iterator();
		while (items.hasNext())
		{
			QuerySetObject obj = items.next();
			getParent().registerFilter(obj);
		}

		// If the query is a union query, then
		// the data items in the projection list need to
		// resolve to the items of its referenced queries
		
		if (m_QueryOperation != null && m_QueryOperation.isUnion())
		{
			// Each data item's expression is checked against every projection item before the item
			// is reparsed and registered; queries without a union operation take the else branch
			// and register items unchanged.
			items = m_dataItems.iterator();
			while (items.hasNext())
			{
				QuerySetObject dataItem = items.next();
				String sExpression = dataItem.getExpression();
				Iterator<String> projectionItems = m_QueryOperation.getProjectionList().iterator();
				while (projectionItems.hasNext())
				{
					String sProjectionItemName = projectionItems.next();
					
					// If the expression refers to a projection item
					// of the union query then replace all instances
					// of it with the matching items of the
					// referenced queries
					String sUnionItemID = QuerySetIDHelper.buildItemId(m_QueryOperation.getName(), sProjectionItemName, false);
					// Example: with operation U, projection item X and query refs Q1 and Q2, the
					// id for U.X becomes the id for Q1.X, then " + ", then the id for Q2.X, in
					// query-ref order; all ids come from buildItemId without the report prefix.
					if (sExpression.contains(sUnionItemID))
					{
						String m_sNewExpressionPart = "";
						Iterator<String> queryRefs = m_QueryOperation.getQueryRefs().iterator();
						while (queryRefs.hasNext())
						{
							String sQueryName = queryRefs.next();
							String sDataItemId = QuerySetIDHelper.buildItemId(sQueryName, sProjectionItemName, false);
							if (m_sNewExpressionPart.length() > 0)
								m_sNewExpressionPart += " + ";
							m_sNewExpressionPart += sDataItemId;
						}
						// With no query refs the joined string stays empty and the expression is
						// left as is; String.replace swaps every occurrence, not just the first.
						if (m_sNewExpressionPart.length() != 0)
							sExpression = sExpression.replace(sUnionItemID, m_sNewExpressionPart);
					}
				}
				// The rewritten text is stored and parsed again before the parent registers the
				// item, so the parsed form matches the rewritten expression.
				dataItem.setExpression(sExpression);
				dataItem.parseExpression(sExpression);
				getParent().registerDataItem(dataItem);
			}
		}
		else
		{
			items = m_dataItems.iterator();
			while (items.hasNext())
			{
				QuerySetObject obj = items.next();
				getParent().registerDataItem(obj);
			}
		}
	}

	@Override
	public void buildFromInstanceElem(
		Element		rootElem
		)
	{
		String rootElemName = rootElem.getName();
		// Any root other than a query element is rejected with an invalid-parameter
		// MDSRVException.
		if (!rootElemName.equals("query"))
		{
			throw new MDSRVException(
				MDSRVErrorType.SERVER,
				MDSRVErrorCode.MSR_API_InvalidParameter,
				"query"
				);
		}

		m_name = rootElem.attributeValue("name");

		List<Element>		childElems = rootElem.elements();
		ListIterator<Element> childElemsIter = childElems.listIterator();

		// Children are dispatched by tag name; tags other than source, selection, detailFilters,
		// summaryFilters and slicer are skipped.
		while ( childElemsIter.hasNext() )
		{
			Element childElem = childElemsIter.next();
			String childElemName = childElem.getName();
			if (childElemName.equals("source"))
			{
				// The source is stored as the inner markup of the source element: everything after
				// the first '>' of its serialized form up to the closing tag.
				String sTemp = childElem.asXML();
				int nBegin = sTemp.indexOf(">");
				int nEnd = sTemp.indexOf("</source");
				m_sSource = sTemp.substring(nBegin+1, nEnd);
				List<Element> operationPathElems = childElem.elements();
				ListIterator<Element> operationPathIter = operationPathElems.listIterator();
				// Only the first child element of source is examined; it is either a query
				// operation or a metadata path, and any other tag leaves both untouched.
				if (operationPathIter.hasNext())
				{
					Element operationPathElem = operationPathIter.next();
					String operationPathElemName = operationPathElem.getName();
					if (operationPathElemName.equals("queryOperation"))
					{
						// The operation is kept for registerChildObjects, which uses its
						// projection list and query references to rewrite union data item
						// expressions.
						m_QueryOperation = new ReportQueryOperation();
						m_QueryOperation.buildFromInstanceElem(operationPathElem);
						if (m_bDebug)
						{
							Iterator<String> queryRefs = m_QueryOperation.getQueryRefs().iterator();
							System.out.println("========================================================");
							System.out.println("Query References:");
							System.out.println("--------------------------------------------------------");
							while (queryRefs.hasNext())
							{
								String sObjRef = queryRefs.next();
								System.out.println("Object " + sObjRef);
							}
							System.out.println("--------------------------------------------------------");
						}
					}								
					else if (operationPathElemName.equals("metadataPath"))
					{
						String metadataPath = operationPathElem.attributeValue("path");
						if (!metadataPath.isEmpty())
						{
							// Keeps the path up to "/model[". For example, "a/b/model[x]" becomes
							// "a/b". A path with no model segment is kept whole. An empty path keeps
							// the parser's package path.
							int nModelPart = metadataPath.indexOf("/model[");
							m_metadataPath = (nModelPart != -1) ? metadataPath.substring(0, nModelPart) : metadataPath;
						}						
					}
				}
			}
			else if (childElemName.equals("selection"))
			{
				List<Element>	dataItemElems = childElem.elements();
				ListIterator<Element> dataElemsIter = dataItemElems.listIterator();
				while ( dataElemsIter.hasNext() )
				{
					Element elem = dataElemsIter.next();
					String dataItemName = elem.getName();
					// Every child of selection must be a dataItem; anything else aborts the build
					// with an MDSRVException, while children read before it stay in the
					// collections and in the parser.
					if (!dataItemName.equals("dataItem"))
					{
						throw new MDSRVException(
							MDSRVErrorType.SERVER,
							MDSRVErrorCode.MSR_API_InvalidParameter,
							"query"
							);
					}
					// Add data item
					DataItemObject	objDataItem = new DataItemObject( this );
					objDataItem.buildFromInstanceElem(elem);
					addDataItem(objDataItem);
					// Each data item's lineage object goes to the parser unconditionally, unlike
					// the filters below, which are added only when they reference other objects.
					LineageObject lo = objDataItem.convertToLineageObject();
					getParent().addObject(lo);
				}
			}
			else if (childElemName.equals("detailFilters"))
			{
				List<Element>	filterElems = childElem.elements();
				ListIterator<Element> filtersIter = filterElems.listIterator();
				while ( filtersIter.hasNext() )
				{
					Element elem = filtersIter.next();
					String elemName = elem.getName();
					if (!elemName.equals("detailFilter"))
					{
						throw new MDSRVException(
							MDSRVErrorType.SERVER,
							MDSRVErrorCode.MSR_API_InvalidParameter,
							"query"
							);
					}
					// Add detail filter
					DetailFilterObject	objFilter = new DetailFilterObject( this );
					objFilter.buildFromInstanceElem(elem);
					addDetailFilter(objFilter);
					// Filters with no referenced objects stay in the collection and are still
					// registered and dumped, but the parser gets no lineage object for them.
					if(objFilter.hasReferencedObjects()){
						LineageObject lo = objFilter.convertToLineageObject();
						getParent().addObject(lo);
					}
				}
			}
			else if (childElemName.equals("summaryFilters"))
			{
				List<Element>	filterElems = childElem.elements();
				ListIterator<Element> filtersIter = filterElems.listIterator();
				while ( filtersIter.hasNext() )
				{
					Element elem = filtersIter.next();
					String elemName = elem.getName();
					if (!elemName.equals("summaryFilter"))
					{
						throw new MDSRVException(
							MDSRVErrorType.SERVER,
							MDSRVErrorCode.MSR_API_InvalidParameter,
							"query"
							);
					}
					// Add summary filter
					SummaryFilterObject	objFilter = new SummaryFilterObject( this );
					objFilter.buildFromInstanceElem(elem);
					// The constructor read the collection size before this add, so summary filters
					// are numbered 1, 2, 3 in document order; adding each before constructing the
					// next keeps the numbers distinct.
					addSummaryFilter(objFilter);
					if(objFilter.hasReferencedObjects()){
						LineageObject lo = objFilter.convertToLineageObject();
						getParent().addObject(lo);
					}
				}
			}
			else if (childElemName.equals("slicer"))
			{
				List<Element>	filterElems = childElem.elements();
				ListIterator<Element> filtersIter = filterElems.listIterator();
				while ( filtersIter.hasNext() )
				{
					Element elem = filtersIter.next();
					String elemName = elem.getName();
					if (!elemName.equals("slicerMemberSet"))
					{
						throw new MDSRVException(
							MDSRVErrorType.SERVER,
							MDSRVErrorCode.MSR_API_InvalidParameter,
							"query"
							);
					}
					// Add slicer filter
					SlicerMemberSetObject	objFilter = new SlicerMemberSetObject( this );
					objFilter.buildFromInstanceElem(elem);
					addSlicerMemberSet(objFilter);
					if(objFilter.hasReferencedObjects()){
						LineageObject lo = objFilter.convertToLineageObject();
						getParent().addObject(lo);
					}
				}
			}
		}
	}

	@Override
	public LineageObject convertToLineageObject()
	{
		// Built once and cached; later calls return the same object unchanged even if children
		// were added since.
		if (m_lineageObject == null)
		{
			m_lineageObject = LineageObject.create(this);
			m_lineageObject.setParentRef(getParentRef());

			// Child references use each child's report-prefixed getId, in the order data items,
			// detail filters, summary filters, slicer member sets.
			addChildReferences(m_lineageObject, m_dataItems);
			addChildReferences(m_lineageObject, m_detailFilters);
			addChildReferences(m_lineageObject, m_summaryFilters);
			addChildReferences(m_lineageObject, m_slicerMemberSets);

			LocalizedSchemaValues	localizedValues = getParent().getLocalizedValues();

			// The type label is looked up under MSGPREFIX followed by "query".
			String sTypeDispName = localizedValues.getMdsrvStrings().getLocalizedValue(QuerySetParser.MSGPREFIX + getType());

			// objectId uses the unprefixed item id, while equality and child references use the
			// prefixed form.
			m_lineageObject.addProperty("objectId", localizedValues.getLocalizedObjectIDPropertyName(), getItemId(false), null);
			m_lineageObject.addProperty("objectName", localizedValues.getLocalizedObjectNamePropertyName(), getName(), null);
			m_lineageObject.addProperty("objectType", localizedValues.getLocalizedObjectTypePropertyName(), getType(), sTypeDispName);

			m_lineageObject.addProperty(
				OBJECTSOURCE,
				localizedValues.getMdsrvStrings().getLocalizedValue(QuerySetParser.MSGPREFIX+OBJECTSOURCE),
				getSource(),
				null
				);		
		}
		
		return m_lineageObject;
	}

	private void addChildReferences(
		LineageObject					lineageObject,
		Collection<QuerySetObject>		collChildRefs
		)
	{
		Iterator<QuerySetObject>	items = collChildRefs.iterator();
		while (items.hasNext())
		{
			ILineageObjectBase item = items.next();
			lineageObject.addChildRef(item.getId());
		}
	}

	@Override
	public Element dumpToParentElem(
		Element			targetParentElem
		)
	{
		// Writes elements with the same names buildFromInstanceElem reads, so a dumped query can
		// be read back.
		Element rootElem = targetParentElem.addElement("query");
		rootElem.addAttribute("name", getName());

		Element elemSource = rootElem.addElement("source");
		String sSource = this.getSource();
		// The stored source markup is parsed again into an element, and any xmlns attribute on it
		// is dropped before it is attached under source.
		Element elemSourceContents = DOMUtil.parse(sSource);
		Attribute attr = elemSourceContents.attribute("xmlns");
		if (attr != null)
			elemSourceContents.remove(attr);
		elemSource.add(elemSourceContents);

		dumpCollectionToParentElem( rootElem, m_dataItems, "selection" );
		dumpCollectionToParentElem( rootElem, m_detailFilters, "detailFilters" );
		dumpCollectionToParentElem( rootElem, m_summaryFilters, "summaryFilters" );
		dumpCollectionToParentElem( rootElem, m_slicerMemberSets, "slicer" );

		return rootElem;
	}

	private void dumpCollectionToParentElem(
		Element								targetParentElem,
		Collection<QuerySetObject>			collQuerySetObjects,
		String								sCollectionRoot
		)
	{
		// Empty collections write no wrapper element at all.
		if (collQuerySetObjects.size() > 0)
		{
			Element elemCollectionRoot = targetParentElem.addElement(sCollectionRoot);
			Iterator<QuerySetObject>	objects = collQuerySetObjects.iterator();
			while (objects.hasNext())
			{
				ILineageQuerySetObject obj = objects.next();
				obj.dumpToParentElem( elemCollectionRoot );
			}
		}
	}
}
