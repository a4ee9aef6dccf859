package com.norbevia.metadataService.command.lineage.api.interfaces;

import com.norbevia.metadataService.command.lineage.api.client.QueryResult;

//=============================================================================================
/**
 * Interface ILineageRequestQuery.
 * ILineageRequestQuery holds a single query of a lineage request.
 */
public interface ILineageRequestQuery {
	
	//---------------------------------------------------
	// Constants
	
	public static final String OBJECTQUERY = "objectQuery";		//$NON-NLS-1$
	/**
	 * Element name for the query id. Results are tied back to a query through this id, so each id
	 * should be unique within a request.
	 */
	public static final String ID = "id";						//$NON-NLS-1$
	
	//---------------------------------------------------
	
	/**
	 * Set the id of this query object.
	 */
	public void setId(String id);
	
	/**
	 * Get the id of this query object.
	 */
	public String getId();

	/**
	 * Convert this request query object to a query result	
	 * produced when lineage request is processed.
	 * @return QueryResult
	 */
	public QueryResult convertToQueryResult();	
}
