/*
 * Holds the string keys for the three object query parameters.
 */
package com.norbevia.metadataService.command.lineage.api.mdsrv;

public class ObjectQueryParamType
{
	public  static final String MODELITEMREF = "modelItemRef";
	public static final String QUERYNAME = "queryName";
	public static final String DATAITEMNAME ="dataItemName";
}
