// Stand-in for the model engine (mfw4j.framework).
package com.norbevia.mfw4j.framework;

public class MFWQuerySpec
{
	public static MFWQuerySpec create(String path)
	{
		throw new UnsupportedOperationException("MFWQuerySpec.create");
	}
}
