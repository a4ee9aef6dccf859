// Stand-in for the model engine (mfw4j.framework): reads a model file into nodes and computes IDs.
package com.norbevia.mfw4j.framework.engine;

import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.utilities.MFWCrnIDHelper;
import com.norbevia.mfw4j.utilities.MFWException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

// Element names are node names; XML namespaces are ignored. An element without attributes and
// child elements is a property whose value is its text. Any other element is an object: its
// attributes become property children (first, in order), then its child elements, then a _Value
// property holding its text when that is not blank. Elements named in EXPRESSIONS are always
// properties; when they hold markup their value is the element written out without namespaces.
// Elements named in CONTAINERS, and a data source's type, are not nodes: their children belong to
// the enclosing node. A query subject's definition/dbQuery/sources is its datasources child.
// Objects of the types in IDENTIFIABLE that have a name get an ID property (first child), unless
// they carry one: a namespace's ID is [name], any other's is the ID of the nearest enclosing
// identifiable object that is not a folder, followed by .[name] ([name] alone if there is none;
// a data source whose [name] an object met before it has is [].[dataSources].[name]).
// The name is the one in the project's defaultLocale (a name object with a locale property), else
// the first name; "]" in a name is doubled.
public class ModelLoader
{
	private static final Set<String> EXPRESSIONS = new HashSet<String>(Arrays.asList("expression", "sql",
		"filterExpression", "refobj", "leftrefobj", "rightrefobj", "dataSourceRef", "slicerMemberSet"));
	private static final Set<String> CONTAINERS = new HashSet<String>(Arrays.asList("dataSources", "locales"));
	private static final Set<String> IDENTIFIABLE = new HashSet<String>(Arrays.asList("namespace", "folder",
		"querySubject", "queryItem", "queryItemFolder", "measureFolder", "dimension", "hierarchy", "level", "measure",
		"shortcut", "filter", "calculation", "dataSource", "relationship", "relationshipShortcut", "scopeRelationship",
		"parameterMap"));
	private static final Set<String> FOLDERS = new HashSet<String>(Arrays.asList("folder", "queryItemFolder", "measureFolder"));

	public static Document parse(String xml)
	{
		try
		{
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return reader.read(new StringReader(xml));
		}
		catch (DocumentException e)
		{
			throw new MFWException("Cannot read the model: " + e.getMessage());
		}
		catch (SAXException e)
		{
			throw new MFWException("Cannot read the model: " + e.getMessage());
		}
	}

	// The nodes of a model whose root element is project, with their IDs.
	public static MFWNodeHandle load(Element project)
	{
		if (!project.getName().equals("project"))
			throw new MFWException("A model's root element must be project, not " + project.getName());
		MFWNodeHandle root = new MFWNodeHandle("project", false, null);
		addContent(root, project);
		MFWNodeHandle defaultLocale = root.child("defaultLocale");
		addIds(root, null, defaultLocale == null ? null : defaultLocale.getValue(), new HashSet<String>());
		return root;
	}

	private static MFWNodeHandle node(Element element)
	{
		if (EXPRESSIONS.contains(element.getName()))
			return new MFWNodeHandle(element.getName(), true, element.elements().isEmpty() ? element.getText() : plainXml(element));
		if (element.attributeCount() == 0 && element.elements().isEmpty())
			return new MFWNodeHandle(element.getName(), true, element.getText());
		MFWNodeHandle object = new MFWNodeHandle(element.getName(), false, null);
		addContent(object, element);
		return object;
	}

	private static void addContent(MFWNodeHandle object, Element element)
	{
		for (Attribute attribute : element.attributes())
			if (attribute.getNamespaceURI().length() == 0)
				object.adopt(new MFWNodeHandle(attribute.getName(), true, attribute.getValue()));
		for (Element child : element.elements())
		{
			if (CONTAINERS.contains(child.getName()) || (child.getName().equals("type") && element.getName().equals("dataSource")))
				addContent(object, child);
			else if (!(child.getName().equals("sources") && element.getName().equals("dbQuery")))
				object.adopt(node(child));
		}
		Element definition = element.getName().equals("querySubject") ? element.element("definition") : null;
		Element query = definition == null ? null : definition.element("dbQuery");
		if (query != null && query.element("sources") != null)
		{
			MFWNodeHandle datasources = new MFWNodeHandle("datasources", false, null);
			addContent(datasources, query.element("sources"));
			object.adopt(datasources);
		}
		String text = element.elements().isEmpty() ? element.getText() : element.getTextTrim();
		if (text.trim().length() > 0)
			object.adopt(new MFWNodeHandle("_Value", true, text));
	}

	// The element as text, without namespace declarations or prefixes.
	private static String plainXml(Element element)
	{
		StringBuilder text = new StringBuilder("<").append(element.getName());
		for (Attribute attribute : element.attributes())
			text.append(' ').append(attribute.getName()).append("=\"").append(escape(attribute.getValue())).append('"');
		text.append('>');
		for (Node node : element.content())
		{
			if (node instanceof Element)
				text.append(plainXml((Element)node));
			else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(escape(node.getText()));
		}
		return text.append("</").append(element.getName()).append('>').toString();
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void addIds(MFWNodeHandle node, String containerId, String designLocale, Set<String> ids)
	{
		String childContainerId = containerId;
		if (node.isObject() && IDENTIFIABLE.contains(node.getName()) && node.child("name") != null)
		{
			MFWNodeHandle idNode = node.child("ID");
			String id = idNode != null ? idNode.getValue()
				: MFWCrnIDHelper.addEntryToID(node.getName().equals("namespace") ? null : containerId, designName(node, designLocale));
			if (!ids.add(id) && idNode == null && node.getName().equals("dataSource"))
				id = "[].[dataSources]." + id;
			if (idNode == null)
				node.adoptFirst(new MFWNodeHandle("ID", true, id));
			if (!FOLDERS.contains(node.getName()))
				childContainerId = id;
		}
		for (MFWNodeHandle child : new ArrayList<MFWNodeHandle>(node.getChildren()))
			addIds(child, childContainerId, designLocale, ids);
	}

	private static String designName(MFWNodeHandle node, String designLocale)
	{
		MFWNodeHandle first = null;
		for (MFWNodeHandle child : node.getChildren())
		{
			if (child.getName().equals("name"))
			{
				if (first == null)
					first = child;
				MFWNodeHandle locale = child.isObject() ? child.child("locale") : null;
				if (locale != null && locale.getValue().equals(designLocale))
					return valueOrEmpty(child);
			}
		}
		return valueOrEmpty(first);
	}

	private static String valueOrEmpty(MFWNodeHandle name)
	{
		String value = ModelTree.valueOf(name);
		return value == null ? "" : value;
	}

	public static List<String> splitId(String id)
	{
		List<String> parts = new ArrayList<String>();
		MFWCrnIDHelper.parseID(id, parts);
		return parts;
	}

	public static String joinId(List<String> parts)
	{
		String id = "";
		for (String part : parts)
			id = MFWCrnIDHelper.addEntryToID(id, part);
		return id;
	}
}
