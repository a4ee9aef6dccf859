// Stand-in for the model engine (mfw4j.framework): one loaded model, its schema and its ID index.
package com.norbevia.mfw4j.framework.engine;

import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWInfoProperty;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// The schema is what the tree shows: one MFWInfo per object type and one MFWInfoProperty per
// property type, each knowing the child types seen under its nodes. Property types listed in
// ENUMERATIONS have data type 2; sourceType defaults to "regular".
public class ModelTree
{
	private static final Set<String> ENUMERATIONS = new HashSet<String>(Arrays.asList("sourceType", "usage",
		"aggregateRule", "aggregationRule", "semiAggregate", "applyAggregate", "regularAggregate", "rollupAggregate",
		"visible", "definitionType", "generateSQL", "targetType"));

	private final MFWNodeHandle m_root;
	private final Map<String, MFWInfo> m_infos = new HashMap<String, MFWInfo>();
	private final Map<String, MFWNodeHandle> m_ids = new HashMap<String, MFWNodeHandle>();
	private int m_order;

	// Takes the finished tree: gives every node its info, path and order, and indexes the IDs.
	public ModelTree(MFWNodeHandle root)
	{
		m_root = root;
		finish(root, "/" + root.getName());
	}

	public MFWNodeHandle getRoot()
	{
		return m_root;
	}

	private void finish(MFWNodeHandle node, String path)
	{
		node.setPath(path, m_order++);
		node.setInfo(info(node));
		Map<String, Integer> positions = new HashMap<String, Integer>();
		for (MFWNodeHandle child : node.getChildren())
		{
			Integer position = positions.get(child.getName());
			position = position == null ? 0 : position + 1;
			positions.put(child.getName(), position);
			finish(child, path + "/" + child.getName() + "[" + position + "]");
			node.getInfo().addChildInfo(child.getInfo());
			if (child.getName().equals("ID") && child.isProperty() && !m_ids.containsKey(child.getValue()))
				m_ids.put(child.getValue(), node);
			// a data source of the project is also [].[dataSources].[name], as the model's references name it
			if (child.getName().equals("ID") && node.getName().equals("dataSource") && !child.getValue().startsWith("[]."))
				m_ids.putIfAbsent("[].[dataSources]." + child.getValue(), node);
		}
	}

	private MFWInfo info(MFWNodeHandle node)
	{
		String key = (node.isProperty() ? "p:" : "o:") + node.getName();
		MFWInfo info = m_infos.get(key);
		if (info == null)
		{
			short rid = MFWModelRes.getInstance().register(node.getName());
			if (node.isProperty())
				info = new MFWInfoProperty(node.getName(), rid,
					ENUMERATIONS.contains(node.getName()) ? MFWInfoProperty.ENUMERATION : MFWInfoProperty.TEXT,
					node.getName().equals("sourceType") ? "regular" : null);
			else
				info = new MFWInfo(node.getName(), rid);
			m_infos.put(key, info);
		}
		return info;
	}

	// A property's text, or the _Value of an object (null if it has none).
	public static String valueOf(MFWNodeHandle node)
	{
		if (node.isProperty())
			return node.getValue();
		MFWNodeHandle value = node.child("_Value");
		return value == null ? null : value.getValue();
	}

	// The node with that ID; when none has it, the node reached by following the shortcuts whose
	// IDs begin the given one ([S].[x] with shortcut [S] -> [T] is [T].[x]). Null if none.
	public MFWNodeHandle resolveId(String id)
	{
		return resolveId(id, 0);
	}

	private MFWNodeHandle resolveId(String id, int depth)
	{
		MFWNodeHandle node = m_ids.get(id);
		if (node != null || depth > 10)
			return node;
		List<String> parts = ModelLoader.splitId(id);
		for (int count = parts.size() - 1; count > 0; count--)
		{
			MFWNodeHandle prefix = m_ids.get(ModelLoader.joinId(parts.subList(0, count)));
			if (prefix != null && prefix.getName().equals("shortcut") && prefix.child("refobj") != null)
			{
				List<String> rest = new ArrayList<String>(ModelLoader.splitId(prefix.child("refobj").getValue()));
				rest.addAll(parts.subList(count, parts.size()));
				return resolveId(ModelLoader.joinId(rest), depth + 1);
			}
		}
		return null;
	}
}
