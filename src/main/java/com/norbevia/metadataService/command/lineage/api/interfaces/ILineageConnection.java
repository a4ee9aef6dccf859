package com.norbevia.metadataService.command.lineage.api.interfaces;

/**
 * Interface ILineageConnection.
 * ILineageConnection provides information about a data server
 */
public interface ILineageConnection 
extends ILineageParamContainer {
	/**
	 * Element name for the data server connection.
	 */
	public static final String CONNECTION = "connection";		//$NON-NLS-1$	
}
