// Stand-in for the model engine (mfw4j.framework).
package com.norbevia.mfw4j.framework;

public class MFWNodeHandle
{
	public MFWInfo getInfo()
	{
		throw new UnsupportedOperationException("MFWNodeHandle.getInfo");
	}

	public String getName()
	{
		throw new UnsupportedOperationException("MFWNodeHandle.getName");
	}

	public MFWNodeHandle getParent()
	{
		throw new UnsupportedOperationException("MFWNodeHandle.getParent");
	}

	public boolean isObject()
	{
		throw new UnsupportedOperationException("MFWNodeHandle.isObject");
	}

	public boolean isProperty()
	{
		throw new UnsupportedOperationException("MFWNodeHandle.isProperty");
	}
}
