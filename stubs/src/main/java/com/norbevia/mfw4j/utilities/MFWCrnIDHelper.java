// Stand-in for the model engine utilities (mfw4j.utilities).
package com.norbevia.mfw4j.utilities;

import java.util.List;

// Not final: own QuerySetIDHelper extends it and uses the static members.
public class MFWCrnIDHelper
{
	public static String addEntryToID(String id, String entry)
	{
		throw new UnsupportedOperationException("MFWCrnIDHelper.addEntryToID");
	}

	public static void parseID(String id, List<String> entries)
	{
		throw new UnsupportedOperationException("MFWCrnIDHelper.parseID");
	}

	public static String cleanIDEntry(String entry)
	{
		throw new UnsupportedOperationException("MFWCrnIDHelper.cleanIDEntry");
	}
}
