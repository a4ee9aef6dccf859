// Stand-in for the query-expression library (xqe).
package com.norbevia.xqe.ast.v5Exp.uniqueName.adapters;

import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePart;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePiece;

import java.util.List;

// A piece made from a list of name parts.
public class V5UniqueNamePieceNamePartList implements IV5UniqueNamePiece
{
	public V5UniqueNamePieceNamePartList(List<IV5UniqueNamePart> nameParts)
	{
		throw new UnsupportedOperationException("V5UniqueNamePieceNamePartList.<init>");
	}

	public String referenceValue()
	{
		throw new UnsupportedOperationException("V5UniqueNamePieceNamePartList.referenceValue");
	}

	public List<IV5UniqueNamePart> nameParts()
	{
		throw new UnsupportedOperationException("V5UniqueNamePieceNamePartList.nameParts");
	}
}
