package com.norbevia.metadataService.ui.util;

import com.norbevia.metadataService.util.misc.XMLHelper;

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
		return value == null ? "" : XMLHelper.escapeXMLCharacters(value);
	}

	/**
	 * Returns the value as an XPath string literal, quotes included: 'x' when it has no
	 * apostrophe, "x" when it has no double quote, else concat('a', "'", 'b') of the pieces.
	 */
	public static String encloseInQuotes(String value) {
		if (value.indexOf('\'') < 0) {
			return "'" + value + "'";
		}
		if (value.indexOf('"') < 0) {
			return "\"" + value + "\"";
		}
		StringBuffer buffer = new StringBuffer("concat(");
		int start = 0;
		int pos;
		while ((pos = value.indexOf('\'', start)) >= 0) {
			if (pos > start) {
				buffer.append("'").append(value.substring(start, pos)).append("', ");
			}
			buffer.append("\"'\", ");
			start = pos + 1;
		}
		if (start < value.length()) {
			buffer.append("'").append(value.substring(start)).append("'");
		} else {
			// drop the trailing separator
			buffer.setLength(buffer.length() - 2);
		}
		buffer.append(")");
		return buffer.toString();
	}
}
