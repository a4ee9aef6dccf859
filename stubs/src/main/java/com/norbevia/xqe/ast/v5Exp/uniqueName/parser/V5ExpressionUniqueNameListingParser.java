// Stand-in for the query-expression library (xqe).
package com.norbevia.xqe.ast.v5Exp.uniqueName.parser;

import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5ExpressionUniqueNameListing;

public class V5ExpressionUniqueNameListingParser
{
	public IV5ExpressionUniqueNameListing parse(String expression)
	{
		throw new UnsupportedOperationException("V5ExpressionUniqueNameListingParser.parse");
	}
}
