// Stand-in for the model engine (mfw4j.framework).
package com.norbevia.mfw4j.framework;

import java.util.HashMap;
import java.util.Map;

// Schema of one node type: its name, resource id, kind, and the child types seen under nodes of it.
public class MFWInfo
{
	public static final int OBJECT = 0;
	public static final int PROPERTY = 1;

	private final String m_name;
	private final short m_rid;
	private final Map<Short, MFWInfo> m_children = new HashMap<Short, MFWInfo>();

	public MFWInfo(String name, short rid)
	{
		m_name = name;
		m_rid = rid;
	}

	public short getRID()
	{
		return m_rid;
	}

	public String getName()
	{
		return m_name;
	}

	public int getNodeType()
	{
		return OBJECT;
	}

	// The info of a child type nodes of this type may have, null if none.
	public MFWInfo findChildInfo(short rid)
	{
		return m_children.get(rid);
	}

	// Records a child type; an object type wins over a property type of the same name.
	public void addChildInfo(MFWInfo child)
	{
		MFWInfo known = m_children.get(child.getRID());
		if (known == null || (known.getNodeType() == PROPERTY && child.getNodeType() == OBJECT))
			m_children.put(child.getRID(), child);
	}
}
