// Stand-in for the model engine (mfw4j.framework).
package com.norbevia.mfw4j.framework;

import java.util.ArrayList;
import java.util.List;

// One node of a loaded model: an object (with children) or a property (with a text value). The
// engine makes one handle per node, so handles compare by identity; toString is the node's path.
public class MFWNodeHandle
{
	private final String m_name;
	private final boolean m_property;
	private final String m_value;
	private final List<MFWNodeHandle> m_children = new ArrayList<MFWNodeHandle>();
	private MFWNodeHandle m_parent;
	private MFWInfo m_info;
	private MFWMetadataSource m_source;
	private String m_path;
	private int m_order;

	public MFWNodeHandle(String name, boolean property, String value)
	{
		m_name = name;
		m_property = property;
		m_value = value;
	}

	public MFWInfo getInfo()
	{
		return m_info;
	}

	public String getName()
	{
		return m_name;
	}

	public MFWNodeHandle getParent()
	{
		return m_parent;
	}

	public boolean isObject()
	{
		return !m_property;
	}

	public boolean isProperty()
	{
		return m_property;
	}

	@Override
	public String toString()
	{
		return m_path;
	}

	// The members below are the engine's (com.norbevia.mfw4j.framework.engine).

	public String getValue()
	{
		return m_value;
	}

	public List<MFWNodeHandle> getChildren()
	{
		return m_children;
	}

	// Appends a child, taking it from its former parent.
	public void adopt(MFWNodeHandle child)
	{
		if (child.m_parent != null)
			child.m_parent.m_children.remove(child);
		child.m_parent = this;
		m_children.add(child);
	}

	// Inserts a property child before the other children.
	public void adoptFirst(MFWNodeHandle child)
	{
		child.m_parent = this;
		m_children.add(0, child);
	}

	// The first child of that name, null if none.
	public MFWNodeHandle child(String name)
	{
		for (MFWNodeHandle child : m_children)
			if (child.m_name.equals(name))
				return child;
		return null;
	}

	public void setInfo(MFWInfo info)
	{
		m_info = info;
	}

	public MFWMetadataSource getSource()
	{
		return m_source;
	}

	public void setSource(MFWMetadataSource source)
	{
		m_source = source;
	}

	public void setPath(String path, int order)
	{
		m_path = path;
		m_order = order;
	}

	// Position in document order.
	public int getOrder()
	{
		return m_order;
	}
}
