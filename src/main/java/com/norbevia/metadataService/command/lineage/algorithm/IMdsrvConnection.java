/*
 * Declares, beyond ILineageConnection, getters for the query object, content-manager access, MFW
 * gateway, localized schema values, property translator and model roots that a lineage traversal
 * draws on, plus a close method to end the connection.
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
 * Represents the connection to all needed (global) resources to
 * complete the lineage traversal.
 *
 */
public interface IMdsrvConnection extends ILineageConnection
{
    public abstract MfwLineageQuery getLineageObjectFactory ();

    public abstract ICMAccess getCmAccessStrategy ();

    public abstract MFWGateway getMfwGateway ();

    public abstract LocalizedSchemaValues getLocalizedSchemaValues ();
    
    public abstract MultilingualPropertyTranslater getMultilingualPropertyTranslater();

    public abstract IModelRoots getModelRoots ();

    /**
     * Call this once the traversal no longer needs the resources handed out by the getters above.
     */
    public abstract void close();

}
