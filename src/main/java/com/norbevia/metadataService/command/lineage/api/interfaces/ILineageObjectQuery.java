package com.norbevia.metadataService.command.lineage.api.interfaces;

//=============================================================================================
/**
 * Interface ILineageObjectQuery.
 * ILineageObjectQuery is a request query that also holds a set of parameters.
 */
public interface ILineageObjectQuery
extends ILineageParamContainer, ILineageRequestQuery {
}
