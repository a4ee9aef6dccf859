// Stand-in for the query-expression library (xqe).
package com.norbevia.xqe.ast.v5Exp.uniqueName.adapters;

import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5ExpressionUniqueName;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueName;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePart;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePiece;
import com.norbevia.xqe.ast.v5Exp.uniqueName.parser.V5ExpressionUniqueNameListingParser;

import java.util.ArrayList;
import java.util.List;

// A piece, and a unique name, made from reference text such as [a].[b] or [a].[b]->[x].[y].
// Empty text has no parts; any other text must be exactly one unique name.
public class V5UniqueNamePieceReferenceValue implements IV5UniqueNamePiece, IV5UniqueName
{
	private final String m_referenceValue;
	private final IV5ExpressionUniqueName m_name;

	public V5UniqueNamePieceReferenceValue(String referenceValue)
	{
		m_referenceValue = referenceValue;
		List<IV5ExpressionUniqueName> names = new V5ExpressionUniqueNameListingParser().parse(referenceValue).uniqueNameList();
		if (names.size() == 1 && names.get(0).expressionValue().equals(referenceValue))
			m_name = names.get(0);
		else if (referenceValue.length() == 0)
			m_name = null;
		else
			throw new IllegalArgumentException("Not a unique name: " + referenceValue);
	}

	public String referenceValue()
	{
		return m_referenceValue;
	}

	// The parts of the metadata piece (the text before '->').
	public List<IV5UniqueNamePart> nameParts()
	{
		return m_name == null ? new ArrayList<IV5UniqueNamePart>() : m_name.metadataPiece().nameParts();
	}

	public IV5UniqueNamePiece metadataPiece()
	{
		return m_name == null ? this : m_name.metadataPiece();
	}

	public IV5UniqueNamePiece logicalPiece()
	{
		return m_name == null ? null : m_name.logicalPiece();
	}

	public IV5UniqueNamePiece physicalPiece()
	{
		return m_name == null ? null : m_name.physicalPiece();
	}
}
