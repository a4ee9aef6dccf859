// Stand-in for the model engine (mfw4j.framework).
package com.norbevia.mfw4j.framework;

import java.util.List;

public class MFWGateway
{
	public static MFWGateway open(String gatewayId, MFWRequestContext context, MFWMetadataSource source)
	{
		throw new UnsupportedOperationException("MFWGateway.open");
	}

	public void close()
	{
		throw new UnsupportedOperationException("MFWGateway.close");
	}

	public MFWRequestContext getContext()
	{
		throw new UnsupportedOperationException("MFWGateway.getContext");
	}

	public MFWNodeHandle[] query(MFWQuerySpec spec)
	{
		throw new UnsupportedOperationException("MFWGateway.query");
	}

	public MFWNodeHandle[] queryObject(MFWNodeHandle context, MFWQuerySpec spec)
	{
		throw new UnsupportedOperationException("MFWGateway.queryObject");
	}

	public MFWNodeHandle[] getObjectChildren(MFWNodeHandle node, short rid)
	{
		throw new UnsupportedOperationException("MFWGateway.getObjectChildren");
	}

	public MFWNodeHandle[] getAllObjectChildren(MFWNodeHandle node)
	{
		throw new UnsupportedOperationException("MFWGateway.getAllObjectChildren");
	}

	public MFWNodeHandle[] findChildObjects(MFWNodeHandle parent, short childRid, short subRid, String value)
	{
		throw new UnsupportedOperationException("MFWGateway.findChildObjects");
	}

	public MFWNodeHandle[] resolveCrnID(String id)
	{
		throw new UnsupportedOperationException("MFWGateway.resolveCrnID");
	}

	public String getPropertyValue(MFWNodeHandle propertyNode)
	{
		throw new UnsupportedOperationException("MFWGateway.getPropertyValue");
	}

	public String getObjectPropertyValue(MFWNodeHandle node, short rid)
	{
		throw new UnsupportedOperationException("MFWGateway.getObjectPropertyValue");
	}

	public List<String> getObjectPropertyValues(MFWNodeHandle node, short rid)
	{
		throw new UnsupportedOperationException("MFWGateway.getObjectPropertyValues");
	}

	public int getObjectEnumPropertyValue(MFWNodeHandle node, short rid)
	{
		throw new UnsupportedOperationException("MFWGateway.getObjectEnumPropertyValue");
	}

	public MFWNodeHandle getObjectReferencePropertyValue(MFWNodeHandle node, short rid)
	{
		throw new UnsupportedOperationException("MFWGateway.getObjectReferencePropertyValue");
	}

	public MFWMetadataSource getAssociatedMetadataSource(MFWNodeHandle node)
	{
		throw new UnsupportedOperationException("MFWGateway.getAssociatedMetadataSource");
	}
}
