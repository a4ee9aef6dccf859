// Stand-in for the query-expression library (xqe): a scanner for the unique names and macros of an expression.
package com.norbevia.xqe.ast.v5Exp.uniqueName.parser;

import com.norbevia.xqe.ast.macro.MacroException;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5ExpressionUniqueName;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5ExpressionUniqueNameListing;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5ExpressionUniqueNameUpdater;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueName;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePart;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePiece;
import com.norbevia.xqe.ast.v5Exp.uniqueName.adapters.V5UniqueNamePartPartValue;
import com.norbevia.xqe.ast.v5Exp.uniqueName.adapters.V5UniqueNamePieceNamePartList;

import java.util.ArrayList;
import java.util.List;

// Finds unique names [a].[b] (']]' escapes ']'), member names [a].[b]->[l].[m] / ->:[p] / ->[l]:[p],
// and macros #...#; skips '...' and "..." literals (a doubled quote escapes it). Everything else is left
// alone. Unterminated brackets, literals and macros throw MacroException, the one parse error callers catch.
public class V5ExpressionUniqueNameListingParser
{
	public IV5ExpressionUniqueNameListing parse(String expression)
	{
		List<IV5ExpressionUniqueName> names = new ArrayList<IV5ExpressionUniqueName>();
		List<String> macros = new ArrayList<String>();
		int pos = 0;
		while (pos < expression.length())
		{
			char c = expression.charAt(pos);
			if (c == '\'' || c == '"')
			{
				pos = skipQuoted(expression, pos, c);
			}
			else if (c == '#')
			{
				int end = expression.indexOf('#', pos + 1);
				if (end < 0)
					throw new MacroException("Unterminated macro at position " + pos + ": " + expression);
				macros.add(expression.substring(pos, end + 1));
				pos = end + 1;
			}
			else if (c == '[')
			{
				Name name = scanName(expression, pos);
				names.add(name);
				pos = name.m_end;
			}
			else
			{
				pos++;
			}
		}
		return new Listing(expression, names, macros);
	}

	private static int skipQuoted(String text, int start, char quote)
	{
		int pos = start + 1;
		while (true)
		{
			int end = text.indexOf(quote, pos);
			if (end < 0)
				throw new MacroException("Unterminated literal at position " + start + ": " + text);
			if (end + 1 < text.length() && text.charAt(end + 1) == quote)
				pos = end + 2;
			else
				return end + 1;
		}
	}

	private static Name scanName(String text, int start)
	{
		List<IV5UniqueNamePart> metadata = new ArrayList<IV5UniqueNamePart>();
		int end = scanChain(text, start, metadata);
		List<IV5UniqueNamePart> logical = new ArrayList<IV5UniqueNamePart>();
		List<IV5UniqueNamePart> physical = new ArrayList<IV5UniqueNamePart>();
		if (text.startsWith("->", end))
		{
			int pos = end + 2;
			if (text.startsWith("[", pos))
				pos = scanChain(text, pos, logical);
			if (text.startsWith(":[", pos))
				pos = scanChain(text, pos + 1, physical);
			// a '->' with no member part after it is not part of the name
			if (pos > end + 2)
				end = pos;
		}
		return new Name(text.substring(start, end), end, piece(metadata), piece(logical), piece(physical));
	}

	private static IV5UniqueNamePiece piece(List<IV5UniqueNamePart> parts)
	{
		return parts.isEmpty() ? null : new V5UniqueNamePieceNamePartList(parts);
	}

	// Reads [..](.[..])* from start (a '['); adds each bracketed part; returns the position after it.
	private static int scanChain(String text, int start, List<IV5UniqueNamePart> parts)
	{
		int pos = start;
		while (true)
		{
			int end = pos + 1;
			while (true)
			{
				end = text.indexOf(']', end);
				if (end < 0)
					throw new MacroException("Unterminated name at position " + pos + ": " + text);
				if (end + 1 < text.length() && text.charAt(end + 1) == ']')
					end += 2;
				else
					break;
			}
			parts.add(new V5UniqueNamePartPartValue(text.substring(pos, end + 1)));
			pos = end + 1;
			if (!text.startsWith(".[", pos))
				return pos;
			pos++;
		}
	}

	// One unique name found in an expression, with the end of its source span.
	private static class Name implements IV5ExpressionUniqueName
	{
		private final String m_text;
		private final int m_end;
		private final IV5UniqueNamePiece m_metadata;
		private final IV5UniqueNamePiece m_logical;
		private final IV5UniqueNamePiece m_physical;

		Name(String text, int end, IV5UniqueNamePiece metadata, IV5UniqueNamePiece logical, IV5UniqueNamePiece physical)
		{
			m_text = text;
			m_end = end;
			m_metadata = metadata;
			m_logical = logical;
			m_physical = physical;
		}

		public String expressionValue()
		{
			return m_text;
		}

		public String referenceValue()
		{
			return m_text;
		}

		public IV5UniqueNamePiece metadataPiece()
		{
			return m_metadata;
		}

		public IV5UniqueNamePiece logicalPiece()
		{
			return m_logical;
		}

		public IV5UniqueNamePiece physicalPiece()
		{
			return m_physical;
		}
	}

	private static class Listing implements IV5ExpressionUniqueNameListing
	{
		private final String m_expression;
		private final List<IV5ExpressionUniqueName> m_names;
		private final List<String> m_macros;

		Listing(String expression, List<IV5ExpressionUniqueName> names, List<String> macros)
		{
			m_expression = expression;
			m_names = names;
			m_macros = macros;
		}

		public List<IV5ExpressionUniqueName> uniqueNameList()
		{
			return new ArrayList<IV5ExpressionUniqueName>(m_names);
		}

		public List macroList()
		{
			return new ArrayList<String>(m_macros);
		}

		public String expression()
		{
			return m_expression;
		}

		// Asks the updater about every name in order; a non-null answer replaces that name's span by its
		// referenceValue(). The new text is scanned again.
		public IV5ExpressionUniqueNameListing updateUniqueNames(IV5ExpressionUniqueNameUpdater updater)
		{
			StringBuilder text = new StringBuilder();
			int last = 0;
			for (IV5ExpressionUniqueName element : m_names)
			{
				Name name = (Name) element;
				IV5UniqueName replacement = updater.update(name);
				int start = name.m_end - name.m_text.length();
				text.append(m_expression, last, start);
				text.append(replacement == null ? name.m_text : replacement.referenceValue());
				last = name.m_end;
			}
			text.append(m_expression.substring(last));
			return new V5ExpressionUniqueNameListingParser().parse(text.toString());
		}
	}
}
