package com.norbevia.metadataService.command.lineage.api.interfaces;

//=============================================================================================
/**
 * Interface ILineageQueryResult.
 * ILineageQueryResult
 */
public interface ILineageQueryResult {

	/**
	 * Element names for a query result.
	 */
	public static final String QUERYRESULT = "queryResult";		//$NON-NLS-1$
	public static final String ID = "id";						//$NON-NLS-1$
	/**
	 * Same literal as TransformationSource.OBJECTREF, so both describe references in the same
	 * form.
	 */
	public static final String OBJECTREF = "objectRef";			//$NON-NLS-1$
	/**
	 * Holds the id of the object query this result answers, as set through setObjectQuery.
	 */
	public static final String OBJECTQUERYREF = "objectQueryRef";//$NON-NLS-1$
	
	/**
	 * Set unique identifier of the ILineage query object referred by this query result.
	 * @param objectQueryRef
	 */
	public void setObjectQuery(String objectQueryRef);
	
	/**
	 * Returns unique identifier of the ILineage query object referred by this query result.
	 * @return String
	 */
	public String getObjectQueryRef();
	
	/**
	 * Sets a reference to the ILineage object which corresponds to
	 * the issued ILineage query.
	 * @param lineageObject
	 */
	public void setLineageObject(ILineageObject lineageObject);
	
	/**
	 * Returns a reference to the ILineage object which corresponds to
	 * the issued ILineage query.
	 * @return ILineageObject
	 */
	public ILineageObject getLineageObject();
}
