/*
 * Holds one lineage request query, an id plus name/value parameters, that is read from and written
 * to an objectQuery element. It resolves those parameters to the id of the object being asked
 * about. convertToQueryResult pairs the request id with that resolved, report-prefixed object id.
 */
package com.norbevia.metadataService.command.lineage.api.client;

import com.norbevia.metadataService.command.api.IElementSerializable;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageRequestQuery;

import org.dom4j.Element;

public class RequestQuery implements IElementSerializable, ILineageRequestQuery
{
	private	String					m_id = null;
	private LineageParamList		m_params = null;

	public String getId()
	{
		return m_id;
	}

	public void setId(String id)
	{
		m_id = id;
	}

	public void addParam(String name, String value)
	{
		// The parameter list is created on first use, so a query that never had parameters dumps
		// none.
		if (m_params == null) {
			m_params = new LineageParamList();
		}
		m_params.addParam(name, value);
	}

	public String getParamValue(String name)
	{
		return (m_params == null) ? null : m_params.getParamValue(name);
	}

	public void buildFromInstanceElem(Element objectQueryElem)
	{
		setId(objectQueryElem.attributeValue("id"));
		// Reading an element replaces any parameters added earlier rather than merging with them.
		m_params = new LineageParamList();
		m_params.addObjectsForParentElem(objectQueryElem);
	}

	public Element dumpToParentElem(Element targetParentElem)
	{
		Element objectQueryElem = targetParentElem.addElement("objectQuery");

		String id = getId();
		if (id != null)
		{
			objectQueryElem.addAttribute("id", id);
		}

		if (m_params != null)
			m_params.dumpToParentElem(objectQueryElem);

		return objectQueryElem;
	}
	
	public String getItemId(boolean bAppendReportPrefix)
	{
		String	sModelItemName = m_params.getParamValue("modelItemRef");
		String	sItemRefId;
		// A modelItemRef parameter wins outright; otherwise the id is built from queryName and
		// dataItemName, with the report prefix only when asked.
		if (sModelItemName != null)
		{
			sItemRefId = sModelItemName;
		}
		else
		{
			String	sQueryName = m_params.getParamValue("queryName");
			String	sItemName = m_params.getParamValue("dataItemName");
			
			sItemRefId = QuerySetIDHelper.buildItemId(sQueryName, sItemName, bAppendReportPrefix);
		}
		
		return sItemRefId;
	}

	public QueryResult convertToQueryResult()
	{
		QueryResult queryResult = new QueryResult();

		queryResult.setObjectQueryRef(getId());
		queryResult.setObjectRef(getItemId(true));

		return queryResult;
	}
}
