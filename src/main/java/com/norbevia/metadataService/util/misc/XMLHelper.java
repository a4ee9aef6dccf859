package com.norbevia.metadataService.util.misc;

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
		if (value == null)
		{
			return null;
		}
		StringBuffer buffer = new StringBuffer(value.length() + 16);
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&':
					buffer.append("&amp;");
					break;
				case '<':
					buffer.append("&lt;");
					break;
				case '>':
					buffer.append("&gt;");
					break;
				case '"':
					buffer.append("&quot;");
					break;
				case '\'':
					buffer.append("&apos;");
					break;
				default:
					buffer.append(c);
			}
		}
		return buffer.toString();
	}
}
