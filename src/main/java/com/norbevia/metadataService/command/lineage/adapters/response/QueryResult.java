/*
 * Holds one lineage query result as a pair: the lineage object that answered a query and the
 * reference string of the object query that produced it.
 */
package com.norbevia.metadataService.command.lineage.adapters.response;

import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageQueryResult;

/**
 * See ILineageQueryResult
 */
public class QueryResult implements ILineageQueryResult {
	/**
	 * May stay null; ResponseSerializer then leaves out the objectQueryRef element for this
	 * result.
	 */
	String m_objectQueryRef;
	ILineageObject m_lineageObject;

	@Override
	public ILineageObject getLineageObject() {
		return m_lineageObject;
	}

	@Override
	public String getObjectQueryRef() {
		return m_objectQueryRef;
	}

	@Override
	public void setLineageObject(ILineageObject lineageObj) {
		m_lineageObject = lineageObj;
	}

	@Override
	public void setObjectQuery(String objectQueryRef) {
		m_objectQueryRef = objectQueryRef;
	}

}
