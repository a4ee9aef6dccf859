package com.norbevia.metadataService.command.lineage.source.contentmanager;

import com.norbevia.metadataService.sources.contentmanager.CMQuery;

/**
 * Class gives access to Content Manager objects and properties in the context of
 * a "Package" as the starting point. The strategy is to access the 
 * latest package model.
 * 
 * 
 */
public class CMAccessStrategyPackage extends CMAccessStrategyModel
{
	public CMAccessStrategyPackage(String packageSearchPath, CMQuery cmQueryHelper)
	{
		// Selects the last model under the package; for example, path P becomes P/model[last()].
		super (packageSearchPath + "/model[last()]", cmQueryHelper);
	}
}
