// Stand-in for the query-expression library (xqe).
package com.norbevia.xqe.ast.v5Exp.uniqueName.adapters;

import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePart;

// A name part made from part text that is already bracketed.
public class V5UniqueNamePartPartValue implements IV5UniqueNamePart
{
	private final String m_partValue;

	public V5UniqueNamePartPartValue(String partValue)
	{
		m_partValue = partValue;
	}

	public String namePartValue()
	{
		return m_partValue;
	}
}
