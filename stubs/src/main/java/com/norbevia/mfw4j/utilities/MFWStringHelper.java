// Stand-in for the model engine utilities (mfw4j.utilities).
package com.norbevia.mfw4j.utilities;

import java.util.ArrayList;

public class MFWStringHelper
{
	public static String replaceAll(String source, String token, String value)
	{
		throw new UnsupportedOperationException("MFWStringHelper.replaceAll");
	}

	public static String escapeXMLChars(String text)
	{
		throw new UnsupportedOperationException("MFWStringHelper.escapeXMLChars");
	}

	public static String makeUnique(String name, ArrayList<String> names, boolean option)
	{
		throw new UnsupportedOperationException("MFWStringHelper.makeUnique");
	}

	public static String cleanupFileName(String name)
	{
		throw new UnsupportedOperationException("MFWStringHelper.cleanupFileName");
	}
}
