// Stand-in for the query-expression library (xqe).
package com.norbevia.xqe.ast.v5Exp.uniqueName.adapters;

import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePart;

// A name part made from a plain (unbracketed) name.
public class V5UniqueNamePartNameValue implements IV5UniqueNamePart
{
	public V5UniqueNamePartNameValue(String name)
	{
		throw new UnsupportedOperationException("V5UniqueNamePartNameValue.<init>");
	}

	public String namePartValue()
	{
		throw new UnsupportedOperationException("V5UniqueNamePartNameValue.namePartValue");
	}
}
