/*
 * Builds a lineage request from an XML element: the parameters of one connection, an optional
 * query-set text, and a list of object queries, each with an id and its own parameters. bind first
 * checks the searchPath parameter and the data sources behind it. It then binds the connection,
 * and only after that binds each object query to the bound connection. Lookups by id and data-item
 * tests walk the object queries in the order their elements appeared.
 */
package com.norbevia.metadataService.command.lineage.adapters.request;

import com.norbevia.metadataService.command.CommandFixtures;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageConnection;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObjectQuery;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageParam;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageParamContainer;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageRequest;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageRequestQuery;
import com.norbevia.metadataService.sources.contentmanager.CMQuery;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.dom4j.Element;

public class Request implements ILineageRequest
{

	private static String rolapDataType = "RO";
	/**
	 * Starts as an empty Connection, so getConnection and bind's searchPath lookup have an object
	 * to use even when the element has no connection child.
	 */
	private com.norbevia.metadataService.command.lineage.adapters.request.Connection m_connection = new com.norbevia.metadataService.command.lineage.adapters.request.Connection();
	private Collection<ILineageObjectQuery> m_objectQueryList = new Vector<ILineageObjectQuery>();
	/**
	 * Stays null when no V5QuerySet child is present.
	 */
	private String m_sQuerySet;
	
	public Request (Element requestElem)
		{
		// Only connection, V5QuerySet and objectQuery children are read; any other child element
		// is ignored.
		for (Iterator requestChildElemIter = requestElem.elementIterator(); requestChildElemIter.hasNext();)
			{
			Element requestChildElem = (Element) requestChildElemIter.next();
			String elemName = requestChildElem.getName();
			if (elemName.equals("connection"))
				{
				// A fresh Connection for each connection element, so a later connection element
				// discards the parameters of an earlier one rather than merging with them.
				m_connection = new com.norbevia.metadataService.command.lineage.adapters.request.Connection();
				deserializeParamContainer(requestChildElem, m_connection);
				}
			else if (elemName.equals("V5QuerySet"))
				{
				m_sQuerySet = requestChildElem.getText();
				}
			else if (elemName.equals("objectQuery"))
				{
				ObjectQuery objectQuery = new ObjectQuery();
				// A missing id attribute gives a null id, and getObjectQuery can never match that
				// query.
				objectQuery.setId(requestChildElem.attributeValue("id"));
				deserializeParamContainer(requestChildElem, objectQuery);
				addObjectQuery(objectQuery);
				}
			}
		}

	public String getQuerySet()
		{
		return m_sQuerySet;
		}
	public ILineageConnection getConnection()
		{
		return m_connection;
		}

	public void bind(CMQuery cmQuery, String passport, IMfwGatewayFactory mfwGatewayFactory, Element parametersElem, HashMap<CommandFixtures, Object> fixtures)
		{
		// A missing searchPath is a client error, raised before its value is used.
		ILineageParam searchPathParam = m_connection.getParam("searchPath");
		if (searchPathParam == null)
			throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "searchPath");

        // Inspects the data sources of the model at the searchPath value, using the caller's
        // passport.
        DataTypeAquisition dta = new DataTypeAquisition(searchPathParam.getValue(), passport);
		dta.testQueryModelDataSources();  
        // Only a model whose single data source is ROLAP is rejected; a ROLAP source mixed with
        // other sources passes.
        if(!dta.hasMultipleDatasources()&& dta.hasROLAPDatasource()){
        	throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_LIN_NoROLAPLineage, "objectQuery");
        }
        
		// The connection is bound before the loop because each object query binds against this
		// already-bound connection.
		m_connection.bind(cmQuery, mfwGatewayFactory, passport, parametersElem, fixtures);
		
		for (Iterator<ILineageObjectQuery> objectQueryIter = m_objectQueryList.iterator(); objectQueryIter.hasNext();)
			{
			// bind and containsDataItem cast every entry to ObjectQuery, so anything added through
			// addObjectQuery must be an ObjectQuery.
			ObjectQuery objectQuery = (ObjectQuery)objectQueryIter.next();
			objectQuery.bind(m_connection);
			}
		}
	/**
	 * The loop stops at the first query whose id equals the argument and returns null if none
	 * matches. The argument must not be null, since equals is called on it.
	 */
	public ILineageObjectQuery getObjectQuery(String id)
		{
		ILineageObjectQuery objectQuery = null;
		for (Iterator<ILineageObjectQuery> objectQueryListIter = m_objectQueryList.iterator(); objectQueryListIter.hasNext() && objectQuery == null;)
			{
			ILineageObjectQuery currentObjectQuery = objectQueryListIter.next();
			if (id.equals(currentObjectQuery.getId()))
				{
				objectQuery = currentObjectQuery;
				}
			}
		return objectQuery;
		}
	public Collection<ILineageObjectQuery> getObjectQueryList()
		{
		// Returns the internal list itself, so changes made through it alter this request.
		return m_objectQueryList;
		}
	public Collection<ILineageRequestQuery> getRequestQueryList()
		{
		// A new Vector each call, filled with the same object-query instances, so adding to or
		// removing from it leaves the request unchanged.
		Collection <ILineageRequestQuery> requestQueryList = new Vector<ILineageRequestQuery> ();
		for (Iterator<ILineageObjectQuery> objectQueryIter = m_objectQueryList.iterator(); objectQueryIter.hasNext();)
			{
			ILineageObjectQuery objectQuery = objectQueryIter.next();
			requestQueryList.add(objectQuery);
			}
		return requestQueryList;
		}
	public void addObjectQuery(ILineageObjectQuery objectQuery)
		{
		m_objectQueryList.add(objectQuery);
		}

	/**
	 * Reads only the direct param children. Each one becomes a Param whose name comes from the
	 * name attribute and whose value is the element text.
	 */
	private void deserializeParamContainer(Element requestChildElem, ILineageParamContainer paramContainer)
		{
		for (Iterator<Element> paramIter = requestChildElem.elementIterator("param"); paramIter.hasNext();)
			{
			Element paramElem = paramIter.next();
			Param param = new Param();
			String attributeValue = paramElem.attributeValue("name");
			param.setName(attributeValue);
			String text = paramElem.getText();
			param.setValue(text);
			
			paramContainer.addParam(param);
			}		
		}

	/**
	 * Returns true as soon as any object query reports the item; with no object queries it returns
	 * false.
	 */
	public boolean containsDataItem(String sQueryName, String sDataItemName)
		{
		for (Iterator<ILineageObjectQuery> objectQueryIter = m_objectQueryList.iterator(); objectQueryIter.hasNext();)
			{
			ObjectQuery objectQuery = (ObjectQuery)objectQueryIter.next();
			if (objectQuery.containsDataItem(sQueryName, sDataItemName))
				{
				return true;
				}
			}
		return false;
		}
	}
