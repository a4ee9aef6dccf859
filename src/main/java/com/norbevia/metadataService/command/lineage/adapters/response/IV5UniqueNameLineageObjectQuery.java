package com.norbevia.metadataService.command.lineage.adapters.response;

import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePiece;

/**
 * Resolves a V5 unique-name piece to the lineage object it identifies.
 */
public interface IV5UniqueNameLineageObjectQuery
	{
	IMfwLineageObject query(IV5UniqueNamePiece id);
	}
