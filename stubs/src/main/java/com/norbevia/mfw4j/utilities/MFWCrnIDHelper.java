// Stand-in for the model engine utilities (mfw4j.utilities).
package com.norbevia.mfw4j.utilities;

import java.util.List;

// Not final: own QuerySetIDHelper extends it and uses the static members.
// IDs are bracketed entries joined by ".", e.g. [Sales].[Products]; "]" inside an entry is doubled.
public class MFWCrnIDHelper
{
	// [entry] for an empty id, else id.[entry].
	public static String addEntryToID(String id, String entry)
	{
		String part = "[" + entry.replace("]", "]]") + "]";
		return id == null || id.length() == 0 ? part : id + "." + part;
	}

	// Appends the entries of the id, without brackets and with "]]" read as "]".
	public static void parseID(String id, List<String> entries)
	{
		int pos = id.indexOf('[');
		while (pos >= 0)
		{
			StringBuilder entry = new StringBuilder();
			int i = pos + 1;
			while (i < id.length() && !(id.charAt(i) == ']' && !id.startsWith("]]", i)))
			{
				entry.append(id.charAt(i));
				i += id.startsWith("]]", i) ? 2 : 1;
			}
			entries.add(entry.toString());
			pos = id.indexOf('[', i);
		}
	}

	// The entry as a name: trimmed, each run of white space or control characters (line breaks in a
	// spreadsheet header) made one space; "" when nothing is left.
	public static String cleanIDEntry(String entry)
	{
		return entry.replaceAll("[\\s\\p{Cntrl}]+", " ").trim();
	}
}
