package com.norbevia.metadataService.command.lineage.api.interfaces;

//=============================================================================================
/**
 * Interface ILineageRequest.
 */
public interface ILineageRequest 
extends ILineageRequestBase {
	
	/**
	 * Returns the data source connection.
	 * @return
	 */
	public ILineageConnection getConnection();
	
	/**
	 * Adds an ObjectQuery.
	 * @param objectQuery
	 */
	public void addObjectQuery(ILineageObjectQuery objectQuery);
	
	/**
	 * Return an ObjectQuery with specified ID.
	 * @param id
	 * @return
	 */
	public ILineageObjectQuery getObjectQuery(String id);
}
