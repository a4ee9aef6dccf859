// Stand-in for the query-expression library (xqe).
package com.norbevia.xqe.ast.v5Exp.uniqueName;

import java.util.List;

public interface IV5UniqueNamePiece
{
	String referenceValue();

	List<IV5UniqueNamePart> nameParts();
}
