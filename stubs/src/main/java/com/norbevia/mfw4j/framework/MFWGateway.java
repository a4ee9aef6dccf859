// Stand-in for the model engine (mfw4j.framework).
package com.norbevia.mfw4j.framework;

import com.norbevia.mfw4j.framework.engine.ModelSources;
import com.norbevia.mfw4j.framework.engine.ModelTree;
import com.norbevia.mfw4j.utilities.MFWCrnIDHelper;
import com.norbevia.mfw4j.utilities.MFWException;

import java.util.ArrayList;
import java.util.List;

// One opened model (see ModelSources for what a metadata source opens and ModelLoader for the
// model file). Every node has one handle; queries and child lists hand out those handles.
public class MFWGateway
{
	private final MFWRequestContext m_context;
	private ModelTree m_tree;

	private MFWGateway(MFWRequestContext context, ModelTree tree)
	{
		m_context = context;
		m_tree = tree;
	}

	public static MFWGateway open(String gatewayId, MFWRequestContext context, MFWMetadataSource source)
	{
		return new MFWGateway(context, ModelSources.open(source, context == null ? null : context.getProductLocale()));
	}

	// Queries fail once the gateway is closed; handles already given keep their nodes.
	public void close()
	{
		m_tree = null;
	}

	public MFWRequestContext getContext()
	{
		return m_context;
	}

	public MFWNodeHandle[] query(MFWQuerySpec spec)
	{
		if (!spec.getQuery().isAbsolute())
			throw new MFWException("MFWGateway.query needs an absolute path: " + spec.getQuery());
		return spec.getQuery().select(tree(), null, advanced());
	}

	public MFWNodeHandle[] queryObject(MFWNodeHandle context, MFWQuerySpec spec)
	{
		return spec.getQuery().select(tree(), context, advanced());
	}

	public MFWNodeHandle[] getObjectChildren(MFWNodeHandle node, short rid)
	{
		List<MFWNodeHandle> children = new ArrayList<MFWNodeHandle>();
		for (MFWNodeHandle child : node.getChildren())
			if (child.getInfo().getRID() == rid)
				children.add(child);
		return children.toArray(new MFWNodeHandle[children.size()]);
	}

	public MFWNodeHandle[] getAllObjectChildren(MFWNodeHandle node)
	{
		return node.getChildren().toArray(new MFWNodeHandle[node.getChildren().size()]);
	}

	// The children of type childRid whose subRid child has the value (a property child of type
	// childRid counts when subRid is _Value and its own text is the value).
	public MFWNodeHandle[] findChildObjects(MFWNodeHandle parent, short childRid, short subRid, String value)
	{
		List<MFWNodeHandle> found = new ArrayList<MFWNodeHandle>();
		for (MFWNodeHandle child : getObjectChildren(parent, childRid))
		{
			String childValue = child.isProperty() && subRid == MFWModelRes.RID__Value ? child.getValue() : getObjectPropertyValue(child, subRid);
			if (value.equals(childValue))
				found.add(child);
		}
		return found.toArray(new MFWNodeHandle[found.size()]);
	}

	// The objects that the entries of the ID name, outermost first and the object itself last; a
	// shortcut passed through is followed by its target ([S].[Short].[x]: S, Short, its target, x).
	// Empty when the ID names nothing.
	public MFWNodeHandle[] resolveCrnID(String id)
	{
		List<String> entries = new ArrayList<String>();
		MFWCrnIDHelper.parseID(id, entries);
		List<MFWNodeHandle> ancestry = new ArrayList<MFWNodeHandle>();
		String current = "";
		for (int i = 0; i < entries.size(); i++)
		{
			current = MFWCrnIDHelper.addEntryToID(current, entries.get(i));
			MFWNodeHandle node = tree().resolveId(current);
			if (node == null)
				return new MFWNodeHandle[0];
			ancestry.add(node);
			if (i < entries.size() - 1 && node.getName().equals("shortcut"))
			{
				MFWNodeHandle refobj = node.child("refobj");
				MFWNodeHandle target = refobj == null ? null : tree().resolveId(refobj.getValue().trim());
				if (target == null)
					return new MFWNodeHandle[0];
				ancestry.add(target);
				current = getObjectPropertyValue(target, MFWModelRes.RID_ID);
			}
		}
		return ancestry.toArray(new MFWNodeHandle[ancestry.size()]);
	}

	// A property's text, or the _Value of an object; "" when there is none.
	public String getPropertyValue(MFWNodeHandle propertyNode)
	{
		String value = ModelTree.valueOf(propertyNode);
		return value == null ? "" : value;
	}

	// The value of the first child of that type (its text, or its _Value), null if none. A node without
	// such a child answers with its custom property of that name (<property name="sourcePath">).
	public String getObjectPropertyValue(MFWNodeHandle node, short rid)
	{
		MFWNodeHandle[] children = getObjectChildren(node, rid);
		if (children.length == 0)
			children = findChildObjects(node, MFWModelRes.getInstance().getResourceID("property"), MFWModelRes.RID_name,
				String.valueOf(MFWModelRes.getInstance().getResource(rid)));
		return children.length == 0 ? null : ModelTree.valueOf(children[0]);
	}

	public List<String> getObjectPropertyValues(MFWNodeHandle node, short rid)
	{
		List<String> values = new ArrayList<String>();
		for (MFWNodeHandle child : getObjectChildren(node, rid))
			values.add(ModelTree.valueOf(child));
		return values;
	}

	// Only definitionType: 1 for a query subject defined by a data-source query (definition/dbQuery,
	// or without a definition a dataSourceRef of its own or in datasources), 2 for a model query
	// (definition/modelQuery, or neither); 0 for any other node.
	public int getObjectEnumPropertyValue(MFWNodeHandle node, short rid)
	{
		if (rid != MFWModelRes.RID_definitionType)
			throw new UnsupportedOperationException("MFWGateway.getObjectEnumPropertyValue(" + MFWModelRes.getInstance().getResource(rid) + ")");
		if (!node.getName().equals("querySubject"))
			return 0;
		MFWNodeHandle definition = node.child("definition");
		if (definition != null && definition.child("dbQuery") != null)
			return 1;
		if (definition != null && definition.child("modelQuery") != null)
			return 2;
		MFWNodeHandle sources = node.child("datasources");
		return node.child("dataSourceRef") != null || (sources != null && sources.child("dataSourceRef") != null) ? 1 : 2;
	}

	// The object that a reference property names by its ID (leftrefobj and rightrefobj: the refobj of
	// a relationship's left and right end); null when there is none or the ID names nothing.
	public MFWNodeHandle getObjectReferencePropertyValue(MFWNodeHandle node, short rid)
	{
		String id = getObjectPropertyValue(node, rid);
		if (id == null && (rid == MFWModelRes.RID_leftrefobj || rid == MFWModelRes.RID_rightrefobj))
		{
			MFWNodeHandle end = node.child(rid == MFWModelRes.RID_leftrefobj ? "left" : "right");
			id = end == null ? null : getObjectPropertyValue(end, MFWModelRes.RID_refobj);
		}
		return id == null ? null : tree().resolveId(id.trim());
	}

	// The source of the model the node was loaded from: for a report, a model mounted in it has its
	// own; every other node has the source the gateway was opened with.
	public MFWMetadataSource getAssociatedMetadataSource(MFWNodeHandle node)
	{
		for (MFWNodeHandle current = node; current != null; current = current.getParent())
			if (current.getSource() != null)
				return current.getSource();
		return null;
	}

	private ModelTree tree()
	{
		if (m_tree == null)
			throw new MFWException("The gateway is closed");
		return m_tree;
	}

	private boolean advanced()
	{
		return m_context != null && m_context.isAdvancedIDResolution();
	}
}
