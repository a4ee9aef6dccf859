// Stand-in for the model engine (mfw4j.framework).
package com.norbevia.mfw4j.framework;

import java.util.HashMap;
import java.util.Map;

// Where a model comes from: its type (modelFM, reportCRN) and connection items such as
// cmSearchPath or modelFilePath.
public class MFWMetadataSource
{
	private final String m_type;
	private final Map<String, String> m_items = new HashMap<String, String>();

	private MFWMetadataSource(String type)
	{
		m_type = type;
	}

	public static MFWMetadataSource create(String type)
	{
		return new MFWMetadataSource(type);
	}

	public String getType()
	{
		return m_type;
	}

	public void addConnectionItem(String name, String value)
	{
		m_items.put(name, value);
	}

	// The item's value, null when absent.
	public Object getConnectionItem(String name)
	{
		return m_items.get(name);
	}
}
