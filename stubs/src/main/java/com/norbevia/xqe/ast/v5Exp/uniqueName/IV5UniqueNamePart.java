// Stand-in for the query-expression library (xqe).
package com.norbevia.xqe.ast.v5Exp.uniqueName;

public interface IV5UniqueNamePart
{
	String namePartValue();
}
