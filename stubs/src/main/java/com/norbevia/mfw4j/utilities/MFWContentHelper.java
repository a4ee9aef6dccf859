// Stand-in for the model engine utilities (mfw4j.utilities).
package com.norbevia.mfw4j.utilities;

import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.io.InputStream;
import java.util.List;

public class MFWContentHelper
{
	// One option of a content-store object (entries of the "options" property).
	public static class Option
	{
	}

	// Properties of a content-store object read for the model engine.
	public static class CMObjectInfo
	{
		public String getQueryStack()
		{
			throw new UnsupportedOperationException("MFWContentHelper.CMObjectInfo.getQueryStack");
		}
	}

	public static MFWContentHelper create(String productLocale, String contentLocale)
	{
		throw new UnsupportedOperationException("MFWContentHelper.create");
	}

	public static MFWContentHelper create(String passport, String productLocale, String contentLocale, BIBusEnvelope envelope)
	{
		throw new UnsupportedOperationException("MFWContentHelper.create");
	}

	public String authenticateUser(String namespace, String userId, String password)
	{
		throw new UnsupportedOperationException("MFWContentHelper.authenticateUser");
	}

	public List getObjectProperties(String searchPath, String[] properties)
	{
		throw new UnsupportedOperationException("MFWContentHelper.getObjectProperties");
	}

	public static String getQueryStack(List<Option> options)
	{
		throw new UnsupportedOperationException("MFWContentHelper.getQueryStack");
	}

	public CMObjectInfo getCMObjectProperties(String searchPath, MFWRequestContext context)
	{
		throw new UnsupportedOperationException("MFWContentHelper.getCMObjectProperties");
	}

	public InputStream queryPackage(String searchPath)
	{
		throw new UnsupportedOperationException("MFWContentHelper.queryPackage");
	}
}
