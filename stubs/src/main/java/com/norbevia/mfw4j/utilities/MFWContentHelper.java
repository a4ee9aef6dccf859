// Stand-in for the model engine utilities (mfw4j.utilities).
package com.norbevia.mfw4j.utilities;

import com.norbevia.mfw4j.framework.MFWRequestContext;
import com.norbevia.pogo.contentmanager.store.ContentStore;
import com.norbevia.pogo.contentmanager.store.StoredObject;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MFWContentHelper
{
	// One option of a content-store object (entries of the "options" property).
	public static class Option
	{
		private final String m_name;
		private final String m_value;

		Option(String name, String value)
		{
			m_name = name;
			m_value = value;
		}
	}

	// Properties of a content-store object read for the model engine.
	public static class CMObjectInfo
	{
		private final String m_queryStack;

		CMObjectInfo(String queryStack)
		{
			m_queryStack = queryStack;
		}

		// The property queryStack of the object, or of the nearest enclosing object that has one (a
		// model takes its package's); null when none has it.
		public String getQueryStack()
		{
			return m_queryStack;
		}
	}

	// The helper reaches the content store in process, so it keeps neither locales nor passport.
	public static MFWContentHelper create(String productLocale, String contentLocale)
	{
		return new MFWContentHelper();
	}

	public static MFWContentHelper create(String passport, String productLocale, String contentLocale, BIBusEnvelope envelope)
	{
		return new MFWContentHelper();
	}

	// Sign-in: there is no user directory, so any credentials are accepted and get a new passport,
	// as the dispatcher's anonymous sign-on does.
	public String authenticateUser(String namespace, String userId, String password)
	{
		return UUID.randomUUID().toString();
	}

	// One entry per property asked, of the first object the path selects (MFWException when none).
	// Only "options" is known: a List<Option> holding the option queryStack (an option is kept as
	// the object's property of its name; a model takes its package's), empty when none is set.
	public List getObjectProperties(String searchPath, String[] properties)
	{
		List<Object> values = new ArrayList<Object>();
		for (String property : properties)
		{
			if (!"options".equals(property))
				throw new UnsupportedOperationException("MFWContentHelper.getObjectProperties(" + property + ")");
			List<Option> options = new ArrayList<Option>();
			String queryStack = getCMObjectProperties(searchPath, null).getQueryStack();
			if (queryStack != null)
				options.add(new Option("queryStack", queryStack));
			values.add(options);
		}
		return values;
	}

	// The value of the option queryStack, or null.
	public static String getQueryStack(List<Option> options)
	{
		for (Option option : options)
		{
			if ("queryStack".equals(option.m_name))
				return option.m_value;
		}
		return null;
	}

	// The first object the path selects; MFWException when it selects none.
	public CMObjectInfo getCMObjectProperties(String searchPath, MFWRequestContext context)
	{
		List<StoredObject> found = ContentStore.getInstance().find(searchPath);
		if (found.isEmpty())
			throw new MFWException("No object at " + searchPath);
		String queryStack = null;
		for (StoredObject object = found.get(0); object != null && queryStack == null; object = object.getParent())
			queryStack = object.getProperty("queryStack");
		return new CMObjectInfo(queryStack);
	}

	// The model XML (property "model", UTF-8) of the content-store model the path selects (the
	// last one if it selects several); MFWException when it selects no model.
	public InputStream queryPackage(String searchPath)
	{
		List<StoredObject> found = ContentStore.getInstance().find(searchPath);
		StoredObject model = found.isEmpty() ? null : found.get(found.size() - 1);
		if (model == null || !"model".equals(model.getObjectClass()) || model.getProperty("model") == null)
			throw new MFWException("No model at " + searchPath);
		return new ByteArrayInputStream(model.getProperty("model").getBytes(StandardCharsets.UTF_8));
	}
}
