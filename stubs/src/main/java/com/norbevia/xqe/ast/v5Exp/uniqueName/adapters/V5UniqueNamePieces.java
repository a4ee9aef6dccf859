// Stand-in for the query-expression library (xqe).
package com.norbevia.xqe.ast.v5Exp.uniqueName.adapters;

import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueName;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePiece;

// A unique name made from its metadata, logical and physical pieces.
public class V5UniqueNamePieces implements IV5UniqueName
{
	public V5UniqueNamePieces(IV5UniqueNamePiece metadataPiece, IV5UniqueNamePiece logicalPiece, IV5UniqueNamePiece physicalPiece)
	{
		throw new UnsupportedOperationException("V5UniqueNamePieces.<init>");
	}

	public String referenceValue()
	{
		throw new UnsupportedOperationException("V5UniqueNamePieces.referenceValue");
	}

	public IV5UniqueNamePiece metadataPiece()
	{
		throw new UnsupportedOperationException("V5UniqueNamePieces.metadataPiece");
	}

	public IV5UniqueNamePiece logicalPiece()
	{
		throw new UnsupportedOperationException("V5UniqueNamePieces.logicalPiece");
	}

	public IV5UniqueNamePiece physicalPiece()
	{
		throw new UnsupportedOperationException("V5UniqueNamePieces.physicalPiece");
	}
}
