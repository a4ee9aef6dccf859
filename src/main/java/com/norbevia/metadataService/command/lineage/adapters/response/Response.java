/*
 * Collects the output of a lineage request: query results kept in the order they were added, and
 * lineage objects kept in a map keyed by their ids. ResponseSerializer reads both collections to
 * write the response, results first and objects second.
 */
package com.norbevia.metadataService.command.lineage.adapters.response;

import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObjectQuery;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageQueryResult;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageResponse;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * See ILineageResponse
 * 
 */
public class Response implements ILineageResponse {

	private Collection<ILineageQueryResult> m_queryResults = new Vector<ILineageQueryResult>();
	/**
	 * LinkedHashMap keeps insertion order, so objects are serialized in the order they were first
	 * added; adding a second object with the same id replaces the value but keeps the key's first
	 * position.
	 */
	private LinkedHashMap<String, ILineageObject> m_objectsMap = new LinkedHashMap<String, ILineageObject>();

	@Override
	public Collection<ILineageQueryResult> getQueryResults() {
		return m_queryResults;
	}

	@Override
	public void addQueryResult(ILineageQueryResult queryResult) {
		m_queryResults.add(queryResult);
	}

	@Override
	public Collection<ILineageQueryResult> getQueryResults(
			ILineageObjectQuery objectQuery) {
		Vector<ILineageQueryResult> foundQueryResults = new Vector<ILineageQueryResult>();

		Iterator<ILineageQueryResult> m_queryResultsIter = m_queryResults
				.iterator();
		while (m_queryResultsIter.hasNext()) {
			ILineageQueryResult queryResult = m_queryResultsIter.next();
			// A result matches when its reference equals the query id, so results whose reference
			// is null are never returned here.
			String objectQueryId = objectQuery.getId();
			String objectQueryRef = queryResult.getObjectQueryRef();
			if (objectQueryId.equals(objectQueryRef)) {
				foundQueryResults.add(queryResult);
			}
		}
		return foundQueryResults;
	}

	@Override
	public Collection<ILineageObject> getLineageObjects() {
		// Returns the map's live values view, so objects added later also appear in it.
		return m_objectsMap.values();
	}

	@Override
	public Map<String, ILineageObject> getObjects() {
		// The map itself is returned, not a copy, so callers that change it change this response.
		return m_objectsMap;
	}

	@Override
	public ILineageObject getLineageObject(String id) {
		ILineageObject lineageObject = m_objectsMap.get(id);
		return lineageObject;
	}

	@Override
	public void addLineageObject(ILineageObject lineageObject) {
		String lineageObjectId = lineageObject.getId();
		m_objectsMap.put(lineageObjectId, lineageObject);
	}
}
