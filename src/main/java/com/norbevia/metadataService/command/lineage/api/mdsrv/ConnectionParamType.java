/*
 * Holds string keys for the two connection parameters.
 */
package com.norbevia.metadataService.command.lineage.api.mdsrv;

public class ConnectionParamType
{
	public  static final String SEARCH_PATH = "searchPath";
	public static final String MODEL_PATH = "modelPath";

}
