package com.norbevia.metadataService.command.lineage.api.interfaces;

import java.util.Collection;

//=============================================================================================
/**
 * Interface ILineageRequestBase.
 * ILineageRequestBase is the base interface of a lineage request.
 */
public interface ILineageRequestBase {
	
	//---------------------------------------------------
	// Constants
	
	public static final String REQUEST = "lineageRequest";	//$NON-NLS-1$
	
	/**
	 * Names for the request's version and service values.
	 */
	public static final String VERSION = "version";		//$NON-NLS-1$
	public static final String SERVICE = "service";		//$NON-NLS-1$
	
	/**
	 * Request type values: a base report or a package.
	 */
	public static final String TYPE_BASEREPORT = "baseReport";	//$NON-NLS-1$
	public static final String TYPE_PACKAGE = "package";		//$NON-NLS-1$
	/**
	 * Fixed id literal that includes the square brackets; compare it exactly as written.
	 */
	public static final String ID_REPORT = "[Report]";			//$NON-NLS-1$
	//---------------------------------------------------
	
	/**
	 * Returns the query set reference.
	 * @return
	 */
	public String getQuerySet();

	/**
	 * Returns the query list.
	 * @return Collection of ILineageRequestQuery
	 */
	public Collection<ILineageRequestQuery> getRequestQueryList();
}
