// Stand-in for the query-expression library (xqe).
package com.norbevia.xqe.ast.v5Exp.uniqueName;

public interface IV5UniqueName
{
	String referenceValue();

	IV5UniqueNamePiece metadataPiece();

	IV5UniqueNamePiece logicalPiece();

	IV5UniqueNamePiece physicalPiece();
}
