// Stand-in for the query-expression library (xqe).
package com.norbevia.xqe.ast.v5Exp.uniqueName.adapters;

import com.norbevia.mfw4j.utilities.MFWCrnIDHelper;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePart;

// A name part made from a plain (unbracketed) name.
public class V5UniqueNamePartNameValue implements IV5UniqueNamePart
{
	private final String m_name;

	public V5UniqueNamePartNameValue(String name)
	{
		m_name = name;
	}

	// The bracketed part, ']' doubled: "a]b" gives "[a]]b]".
	public String namePartValue()
	{
		return MFWCrnIDHelper.addEntryToID(null, m_name);
	}
}
