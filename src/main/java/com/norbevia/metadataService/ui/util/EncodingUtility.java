package com.norbevia.metadataService.ui.util;

import com.norbevia.ccl4j.util.CCLXMLUtils;

/**
 * Encodes text for the places the UI writes it: JavaScript string literals, HTML and XPath
 * string literals.
 */
public class EncodingUtility {

	/**
	 * Escapes text for a JavaScript string literal in single or double quotes. Angle brackets are
	 * written as unicode escapes so the text cannot close a script block. A null value gives "".
	 */
	public static String escapeString(String value) {
		if (value == null) {
			return "";
		}
		StringBuffer buffer = new StringBuffer(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				buffer.append("\\\\");
				break;
			case '\'':
				buffer.append("\\'");
				break;
			case '"':
				buffer.append("\\\"");
				break;
			case '\n':
				buffer.append("\\n");
				break;
			case '\r':
				buffer.append("\\r");
				break;
			case '\t':
				buffer.append("\\t");
				break;
			case '<':
				buffer.append("\\u003C");
				break;
			case '>':
				buffer.append("\\u003E");
				break;
			case '\u2028':
				buffer.append("\\u2028");
				break;
			case '\u2029':
				buffer.append("\\u2029");
				break;
			default:
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	/**
	 * Encodes &amp; &lt; &gt; &quot; and ' as entities. A null value gives "".
	 */
	public static String htmlencode(String value) {
		return CCLXMLUtils.xmlEncode(value);
	}

	/**
	 * Returns the value as an XPath string literal, quotes included: 'x' when it has no
	 * apostrophe, "x" when it has no double quote, else concat('a', "'", 'b') of the pieces
	 * (the form EditVariablesHelper.toXPathLiteral writes).
	 */
	public static String encloseInQuotes(String value) {
		if (value.indexOf('\'') < 0) {
			return "'" + value + "'";
		}
		if (value.indexOf('"') < 0) {
			return "\"" + value + "\"";
		}
		// -1 keeps the empty pieces around leading, trailing and adjacent apostrophes
		String[] pieces = value.split("'", -1);
		StringBuffer buffer = new StringBuffer("concat(");
		for (int i = 0; i < pieces.length; i++) {
			if (i > 0) {
				buffer.append(", \"'\", ");
			}
			buffer.append("'").append(pieces[i]).append("'");
		}
		buffer.append(")");
		return buffer.toString();
	}
}
