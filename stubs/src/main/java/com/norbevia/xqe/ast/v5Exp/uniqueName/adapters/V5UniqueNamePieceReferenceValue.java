// Stand-in for the query-expression library (xqe).
package com.norbevia.xqe.ast.v5Exp.uniqueName.adapters;

import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueName;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePart;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePiece;

import java.util.List;

// A piece, and a unique name, made from reference text such as [a].[b].
public class V5UniqueNamePieceReferenceValue implements IV5UniqueNamePiece, IV5UniqueName
{
	public V5UniqueNamePieceReferenceValue(String referenceValue)
	{
		throw new UnsupportedOperationException("V5UniqueNamePieceReferenceValue.<init>");
	}

	public String referenceValue()
	{
		throw new UnsupportedOperationException("V5UniqueNamePieceReferenceValue.referenceValue");
	}

	public List<IV5UniqueNamePart> nameParts()
	{
		throw new UnsupportedOperationException("V5UniqueNamePieceReferenceValue.nameParts");
	}

	public IV5UniqueNamePiece metadataPiece()
	{
		throw new UnsupportedOperationException("V5UniqueNamePieceReferenceValue.metadataPiece");
	}

	public IV5UniqueNamePiece logicalPiece()
	{
		throw new UnsupportedOperationException("V5UniqueNamePieceReferenceValue.logicalPiece");
	}

	public IV5UniqueNamePiece physicalPiece()
	{
		throw new UnsupportedOperationException("V5UniqueNamePieceReferenceValue.physicalPiece");
	}
}
