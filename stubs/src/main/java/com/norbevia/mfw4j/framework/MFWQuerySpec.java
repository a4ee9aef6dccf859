// Stand-in for the model engine (mfw4j.framework).
package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.framework.engine.PathQuery;

// A query path (see PathQuery for the syntax); parsed when created.
public class MFWQuerySpec
{
	private final PathQuery m_query;

	private MFWQuerySpec(String path)
	{
		m_query = new PathQuery(path);
	}

	public static MFWQuerySpec create(String path)
	{
		return new MFWQuerySpec(path);
	}

	public PathQuery getQuery()
	{
		return m_query;
	}
}
