// Stand-in for the query-expression library (xqe).
package com.norbevia.xqe.ast.v5Exp.uniqueName;

public interface IV5ExpressionUniqueName extends IV5UniqueName
{
	String expressionValue();
}
