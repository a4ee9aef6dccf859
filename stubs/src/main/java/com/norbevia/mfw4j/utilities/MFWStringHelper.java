// Stand-in for the model engine utilities (mfw4j.utilities).
package com.norbevia.mfw4j.utilities;

import com.norbevia.ccl4j.util.CCLXMLUtils;

import java.util.ArrayList;

public class MFWStringHelper
{
	// Every occurrence of token, replaced literally ($ and \ in value are plain characters).
	public static String replaceAll(String source, String token, String value)
	{
		return source.replace(token, value);
	}

	// Escapes & < > " ' for element text and quoted attribute values (text must not be null).
	public static String escapeXMLChars(String text)
	{
		StringBuffer out = new StringBuffer(text.length() + 16);
		CCLXMLUtils.attributeEncode(text, out);
		return out.toString();
	}

	// The name followed by the smallest number from 1 up that is not in names (Text, Text1, Text2, ...).
	// The flag is taken and not used.
	public static String makeUnique(String name, ArrayList<String> names, boolean option)
	{
		int number = 1;
		while (names.contains(name + number))
			number++;
		return name + number;
	}

	// The name with each character that a file name cannot hold (\ / : * ? " < > | and controls) as _.
	public static String cleanupFileName(String name)
	{
		StringBuilder out = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			out.append(c < ' ' || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
		}
		return out.toString();
	}
}
