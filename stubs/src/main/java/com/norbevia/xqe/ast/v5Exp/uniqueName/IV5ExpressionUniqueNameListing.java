// Stand-in for the query-expression library (xqe).
package com.norbevia.xqe.ast.v5Exp.uniqueName;

import java.util.List;

public interface IV5ExpressionUniqueNameListing
{
	List<IV5ExpressionUniqueName> uniqueNameList();

	List macroList();

	IV5ExpressionUniqueNameListing updateUniqueNames(IV5ExpressionUniqueNameUpdater updater);

	String expression();
}
