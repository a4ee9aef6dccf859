// Stand-in for the model engine (mfw4j.framework): turns a report specification into a model.
package com.norbevia.mfw4j.framework.engine;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

// A report specification holds, at any depth, a modelPath and a queries element shaped like the
// query set of QuerySetParser (local names; XML namespaces are ignored):
//   modelPath                      content-store path of the package's model
//   queries/query[@name]           source/metadataPath[@path] names another model for that query
//     selection/dataItem[@name]/expression
//     detailFilters/detailFilter/filterExpression
//     summaryFilters/summaryFilter/filterExpression
//     slicer/slicerMemberSet       (its text)
// The model made of it, in the model-file format, is
//   project/defaultLocale, namespace "Report"
//     querySubject per query: queryItem per data item (expression), filterDefinition per detail
//     filter and summaryFilter per summary filter (filterExpression), slicerMemberSet per slicer
// with every name in the given locale; ModelSources then mounts the models' namespaces under it.
public class ReportModelBuilder
{
	private final Element m_spec;

	public ReportModelBuilder(String specification)
	{
		m_spec = ModelLoader.parse(specification).getRootElement();
	}

	// The model paths the specification names: modelPath first, then each query's metadataPath.
	public List<String> getModelPaths()
	{
		List<String> paths = new ArrayList<String>();
		Element modelPath = find(m_spec, "modelPath");
		if (modelPath != null && modelPath.getTextTrim().length() > 0)
			paths.add(modelPath.getTextTrim());
		for (Element query : queries())
		{
			Element metadataPath = find(child(query, "source"), "metadataPath");
			if (metadataPath != null && metadataPath.attributeValue("path") != null && !paths.contains(metadataPath.attributeValue("path")))
				paths.add(metadataPath.attributeValue("path"));
		}
		return paths;
	}

	public Element build(String locale)
	{
		Document model = DocumentHelper.createDocument();
		Element project = model.addElement("project");
		project.addElement("defaultLocale").setText(locale);
		Element report = project.addElement("namespace");
		addName(report, "Report", locale);
		for (Element query : queries())
		{
			Element querySubject = report.addElement("querySubject");
			addName(querySubject, query.attributeValue("name", ""), locale);
			for (Element dataItem : children(child(query, "selection"), "dataItem"))
			{
				Element queryItem = querySubject.addElement("queryItem");
				addName(queryItem, dataItem.attributeValue("name", ""), locale);
				queryItem.addElement("expression").setText(text(child(dataItem, "expression")));
			}
			for (Element filter : children(child(query, "detailFilters"), "detailFilter"))
				querySubject.addElement("filterDefinition").addElement("filterExpression").setText(text(child(filter, "filterExpression")));
			for (Element filter : children(child(query, "summaryFilters"), "summaryFilter"))
				querySubject.addElement("summaryFilter").addElement("filterExpression").setText(text(child(filter, "filterExpression")));
			for (Element slicer : children(child(query, "slicer"), "slicerMemberSet"))
				querySubject.addElement("slicerMemberSet").setText(slicer.getText());
		}
		return project;
	}

	private List<Element> queries()
	{
		return children(find(m_spec, "queries"), "query");
	}

	private static void addName(Element object, String name, String locale)
	{
		object.addElement("name").addAttribute("locale", locale).setText(name);
	}

	private static String text(Element element)
	{
		return element == null ? "" : element.getText();
	}

	// The first element of that local name at or below the given one, in document order.
	private static Element find(Element element, String name)
	{
		if (element == null || element.getName().equals(name))
			return element;
		for (Element child : element.elements())
		{
			Element found = find(child, name);
			if (found != null)
				return found;
		}
		return null;
	}

	private static Element child(Element element, String name)
	{
		List<Element> found = children(element, name);
		return found.isEmpty() ? null : found.get(0);
	}

	private static List<Element> children(Element element, String name)
	{
		List<Element> found = new ArrayList<Element>();
		if (element != null)
			for (Element child : element.elements())
				if (child.getName().equals(name))
					found.add(child);
		return found;
	}
}
