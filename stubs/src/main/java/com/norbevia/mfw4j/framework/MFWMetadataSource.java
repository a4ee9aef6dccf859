// Stand-in for the model engine (mfw4j.framework).
package com.norbevia.mfw4j.framework;

public class MFWMetadataSource
{
	public static MFWMetadataSource create(String type)
	{
		throw new UnsupportedOperationException("MFWMetadataSource.create");
	}

	public void addConnectionItem(String name, String value)
	{
		throw new UnsupportedOperationException("MFWMetadataSource.addConnectionItem");
	}

	public Object getConnectionItem(String name)
	{
		throw new UnsupportedOperationException("MFWMetadataSource.getConnectionItem");
	}
}
