// Stand-in for the model engine (mfw4j.framework).
package com.norbevia.mfw4j.framework;

public class MFWInfo
{
	public short getRID()
	{
		throw new UnsupportedOperationException("MFWInfo.getRID");
	}

	public String getName()
	{
		throw new UnsupportedOperationException("MFWInfo.getName");
	}

	public int getNodeType()
	{
		throw new UnsupportedOperationException("MFWInfo.getNodeType");
	}

	public MFWInfo findChildInfo(short rid)
	{
		throw new UnsupportedOperationException("MFWInfo.findChildInfo");
	}
}
