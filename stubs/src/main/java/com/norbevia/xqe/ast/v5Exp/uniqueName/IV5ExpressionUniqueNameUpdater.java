// Stand-in for the query-expression library (xqe).
package com.norbevia.xqe.ast.v5Exp.uniqueName;

public interface IV5ExpressionUniqueNameUpdater
{
	IV5UniqueName update(IV5ExpressionUniqueName uniqueName);
}
