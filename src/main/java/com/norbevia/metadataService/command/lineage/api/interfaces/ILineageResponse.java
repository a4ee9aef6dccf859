package com.norbevia.metadataService.command.lineage.api.interfaces;

import java.util.Collection;
import java.util.Map;

//=============================================================================================
/**
 * Interface ILineageResponse.
 * ILineageResponse contains a single lineage response which corresponds to the lineage request.
 */
public interface ILineageResponse {

	/**
	 * Root element names: lineageResponse for a general response, reportLineageResponse for a
	 * report response.
	 */
	public static final String LINEAGERESPONSE = "lineageResponse";			//$NON-NLS-1$
	public static final String LINEAGERESPONSE_REPORT = "reportLineageResponse";			//$NON-NLS-1$
	
	/**
	 * Returns the list of the lineage query results.
	 */
	public Collection<ILineageQueryResult> getQueryResults();
	
	/**
	 * Returns the list of the lineage query results which correspond to the specific request query.
	 */
	public Collection<ILineageQueryResult> getQueryResults(ILineageObjectQuery objectQuery);
	
	/**
	 * Add lineage query result.
	 */
	public void addQueryResult(ILineageQueryResult queryResult);
	
	/**
	 * Returns a ILineageObject given its unique identifying string.
	 * @param id id of the ILineageObject we are searching for.
	 * @return null if not found
	 */
	public ILineageObject getLineageObject(String id);
	
	/**
	 * Returns the lineage objects.
	 * @return Collection of ILineageObject
	 */
	public Collection<ILineageObject> getLineageObjects();
	
	/**
	 * Adds a lineage object.
	 * @param lineageObject
	 */
	public void addLineageObject(ILineageObject lineageObject);
	
	/**
	 * Returns the map of lineage objects.
	 */
	public Map<String, ILineageObject> getObjects();
}
