// Stand-in for the query-expression library (xqe).
package com.norbevia.xqe.ast.v5Exp.uniqueName.adapters;

import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueName;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePiece;

// A unique name made from its metadata, logical and physical pieces (the last two may be null).
public class V5UniqueNamePieces implements IV5UniqueName
{
	private final IV5UniqueNamePiece m_metadataPiece;
	private final IV5UniqueNamePiece m_logicalPiece;
	private final IV5UniqueNamePiece m_physicalPiece;

	public V5UniqueNamePieces(IV5UniqueNamePiece metadataPiece, IV5UniqueNamePiece logicalPiece, IV5UniqueNamePiece physicalPiece)
	{
		m_metadataPiece = metadataPiece;
		m_logicalPiece = logicalPiece;
		m_physicalPiece = physicalPiece;
	}

	// meta, meta->logical, meta->:physical or meta->logical:physical.
	public String referenceValue()
	{
		String value = m_metadataPiece.referenceValue();
		if (m_logicalPiece != null || m_physicalPiece != null)
			value += "->";
		if (m_logicalPiece != null)
			value += m_logicalPiece.referenceValue();
		if (m_physicalPiece != null)
			value += ":" + m_physicalPiece.referenceValue();
		return value;
	}

	public IV5UniqueNamePiece metadataPiece()
	{
		return m_metadataPiece;
	}

	public IV5UniqueNamePiece logicalPiece()
	{
		return m_logicalPiece;
	}

	public IV5UniqueNamePiece physicalPiece()
	{
		return m_physicalPiece;
	}
}
