package com.norbevia.metadataService.util.misc;

import com.norbevia.ccl4j.util.CCLXMLUtils;

/**
 * XML text helpers.
 */
public final class XMLHelper
{
	private XMLHelper()
	{
	}

	/**
	 * Escapes the five XML special characters (&amp; &lt; &gt; &quot; &apos;), so the result can
	 * be placed in element text, in an attribute value of either quote style, or inside a quoted
	 * literal. A null value gives null.
	 */
	public static String escapeXMLCharacters(String value)
	{
		return value == null ? null : CCLXMLUtils.xmlEncode(value);
	}
}
