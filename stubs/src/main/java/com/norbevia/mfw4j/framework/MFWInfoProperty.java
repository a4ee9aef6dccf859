// Stand-in for the model engine (mfw4j.framework).
package com.norbevia.mfw4j.framework;

public class MFWInfoProperty extends MFWInfo
{
	public String getDefaultValue()
	{
		throw new UnsupportedOperationException("MFWInfoProperty.getDefaultValue");
	}

	public int getDataType()
	{
		throw new UnsupportedOperationException("MFWInfoProperty.getDataType");
	}
}
