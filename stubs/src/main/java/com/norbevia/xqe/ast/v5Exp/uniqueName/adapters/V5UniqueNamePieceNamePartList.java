// Stand-in for the query-expression library (xqe).
package com.norbevia.xqe.ast.v5Exp.uniqueName.adapters;

import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePart;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePiece;

import java.util.ArrayList;
import java.util.List;

// A piece made from a list of name parts.
public class V5UniqueNamePieceNamePartList implements IV5UniqueNamePiece
{
	private final List<IV5UniqueNamePart> m_nameParts;

	// Copies the list: callers pass subLists and change the lists afterwards.
	public V5UniqueNamePieceNamePartList(List<IV5UniqueNamePart> nameParts)
	{
		m_nameParts = new ArrayList<IV5UniqueNamePart>(nameParts);
	}

	// The parts joined by '.': [a].[b].[c].
	public String referenceValue()
	{
		StringBuilder value = new StringBuilder();
		for (IV5UniqueNamePart part : m_nameParts)
		{
			if (value.length() > 0)
				value.append('.');
			value.append(part.namePartValue());
		}
		return value.toString();
	}

	// A fresh ArrayList each time (callers cast it to ArrayList and change it).
	public List<IV5UniqueNamePart> nameParts()
	{
		return new ArrayList<IV5UniqueNamePart>(m_nameParts);
	}
}
