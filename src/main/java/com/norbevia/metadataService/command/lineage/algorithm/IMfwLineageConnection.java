/*
 * Bundles the shared helpers used by the lineage algorithm. Mediator reads the object factory and
 * content-store access from it in its constructor. Colleagues read the gateway, access strategy
 * and localized values from it in initialize, through getGlobalHelpers.
 */
package com.norbevia.metadataService.command.lineage.algorithm;

import com.norbevia.metadataService.command.lineage.adapters.response.MfwLineageQuery;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageConnection;
import com.norbevia.metadataService.command.lineage.source.contentmanager.ICMAccess;
import com.norbevia.metadataService.sources.mfw.IModelRoots;
import com.norbevia.metadataService.sources.mfw.LocalizedSchemaValues;
import com.norbevia.metadataService.sources.mfw.MultilingualPropertyTranslater;
import com.norbevia.mfw4j.framework.MFWGateway;

/**
 * This interface provides global access to the helpers being shared by various
 * classes in the lineage framework.
 * 
 */
public interface IMfwLineageConnection extends ILineageConnection
{
	/**
	 * Mediator hands this out to colleagues through getObjectFactory.
	 */
	MfwLineageQuery getLineageObjectFactory();

	ICMAccess getCmAccessStrategy();

	MFWGateway getMfwGateway();

	LocalizedSchemaValues getLocalizedSchemaValues();

	MultilingualPropertyTranslater getMultilingualPropertyTranslater();

	IModelRoots getModelRoots();

	void close();
}
