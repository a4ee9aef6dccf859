// Stand-in for the metadata-provider program: the model a conversation builds, and the transaction actions run on it.
package com.norbevia.pogo.reportservice.child;

import com.norbevia.pogo.contentmanager.store.ContentStore;
import com.norbevia.pogo.contentmanager.store.StoredObject;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

/**
 * A model document in the form the service writes (project, namespace, querySubject, queryItem,
 * dataSources, securityViews, packages; names per locale). Object IDs: [] is the project,
 * [].[packages].[P] (also securityViews, dataSources) an object of a collection, [N] a namespace
 * of that name anywhere and [N].[O] an object below it. A handle /O/prop[0]/O/ID names a property
 * (or /O/@attr/O/ID an attribute) of an object.
 */
class ProviderModel
{
    static final String BMT_NS = "http://www.developer.norbevia.com/schemas/bmt/60/2";

    private final Document          m_model;
    private final String            m_ns;
    private final DataSourceCatalog m_catalog;
    private String m_activeLocale;

    private ProviderModel(Document model, DataSourceCatalog catalog)
    {
        m_model = model;
        m_ns = model.getRootElement().getNamespaceURI();
        m_catalog = catalog;
    }

    /** A new model: a project with the namespace Model and empty collections. */
    static ProviderModel create(DataSourceCatalog catalog)
    {
        Document model = DocumentHelper.createDocument();
        model.addElement("project", BMT_NS);
        ProviderModel created = new ProviderModel(model, catalog);
        Element project = model.getRootElement();
        for (String part : new String[] {"name", "locales", "defaultLocale", "namespace", "dataSources", "securityViews", "packages"})
        {
            created.add(project, part);
        }
        created.add(project.element("namespace"), "name").setText("Model");
        return created;
    }

    static ProviderModel read(File file, DataSourceCatalog catalog)
    {
        try
        {
            return new ProviderModel(reader().read(file), catalog);
        }
        catch (Exception e)
        {
            throw new ProviderFault(false, "Cannot read the model " + file + ": " + e.getMessage());
        }
    }

    /** @return the root of the XML text, detached; a client fault when it is not XML */
    static Element parse(String xml)
    {
        try
        {
            Element root = reader().read(new StringReader(xml)).getRootElement();
            root.detach();
            return root;
        }
        catch (Exception e)
        {
            throw new ProviderFault(true, "The request holds text that is not XML: " + e.getMessage());
        }
    }

    /** A reader that refuses DOCTYPE declarations. */
    static SAXReader reader() throws Exception
    {
        SAXReader reader = new SAXReader();
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return reader;
    }

    /** Runs each action of the request's transactions; each answers in its result, without its input params. */
    void execute(Element mdprovider)
    {
        for (Element transaction : mdprovider.elements("transaction"))
        {
            for (Element action : transaction.elements("action"))
            {
                String[] output = perform(action);
                Element inputs = action.element("inputparams");
                if (inputs != null)
                {
                    action.remove(inputs);
                }
                Element result = childOrAdd(action, "result", null);
                result.addAttribute("success", "t");
                Element outputs = childOrAdd(result, "outputparams", null);
                if (output != null)
                {
                    Element param = null;
                    for (Element p : outputs.elements("param"))
                    {
                        param = "0".equals(p.attributeValue("seq")) ? p : param;
                    }
                    if (param == null)
                    {
                        param = outputs.addElement("param").addAttribute("seq", "0").addAttribute("type", output[0]);
                    }
                    childOrAdd(param, "value", null).setText(output[1]);
                }
            }
        }
    }

    /** @return the output {type, value}, or null when the action has none */
    private String[] perform(Element action)
    {
        String type = String.valueOf(action.attributeValue("type"));
        Element root = m_model.getRootElement();
        switch (type)
        {
        case "TestDataSourceConnection":
            testConnection(value(action, 1));
            return null;
        case "SelectDataSourceConnection":
        case "SelectDataSourceCredentials":
            Element source = m_catalog.dataSource(value(action, 1));
            if (value(action, 2) != null && value(action, 2).length() > 0)
            {
                m_catalog.checkConnection(source, value(action, 2));
            }
            return null;
        case "DBBrowse":
            return new String[] {"cclnode", browse(parse(value(action, 1)))};
        case "DBRelease":
            return null;
        case "GetProviderLanguages":
            Element languages = DocumentHelper.createElement("stringCollection");
            for (String language : m_catalog.languages(m_catalog.dataSource(value(action, 1))))
            {
                languages.addElement("item").setText(language);
            }
            // a string collection travels as escaped XML text
            return new String[] {"stringCollection", escape(languages.asXML())};
        case "Modify":
            modify(value(action, 1), value(action, 2));
            return null;
        case "ModifyComplex":
            object(value(action, 1)).add(adopt(parse(value(action, 2))));
            return null;
        case "SetDefaultLocale":
            childOrAdd(root, "defaultLocale", m_ns).setText(value(action, 1));
            Element locales = childOrAdd(root, "locales", m_ns);
            if (named(locales, "locale", value(action, 1)) == null)
            {
                add(locales, "locale").setText(value(action, 1));
            }
            return null;
        case "SetActiveLocale":
            m_activeLocale = value(action, 1);
            return null;
        case "Create":
            create(value(action, 2), value(action, 3));
            return null;
        case "CreateDynamicPackage":
            Element view = create("[].[securityViews]", value(action, 1));
            define(view, values(action, 2));
            setAccess(view, value(action, 6));
            Element pkg = create("[].[packages]", value(action, 1));
            setLocalized(pkg, "description", value(action, 3));
            setLocalized(pkg, "screenTip", value(action, 4));
            define(pkg, List.of("[].[securityViews].[" + value(action, 1).replace("]", "]]") + "]"));
            setAccess(pkg, value(action, 5));
            return null;
        case "SetSecurityViewDefinition":
            define(object(value(action, 1)), List.of(value(action, 2)));
            return null;
        case "SetSecurityViewAccess":
            setAccess(object(value(action, 1)), value(action, 3));
            return null;
        case "SetPackageLocales":
            Element target = object(value(action, 1));
            Element old = target.element("locales");
            if (old != null)
            {
                target.remove(old);
            }
            Element packageLocales = add(target, "locales");
            for (Element param : action.element("inputparams").elements("param"))
            {
                if (!"1".equals(param.attributeValue("seq")))
                {
                    add(packageLocales, "locale").setText(param.elementText("value"));
                }
            }
            return null;
        case "UpdateObject":
            updateObject(object(value(action, 1)), parse(value(action, 2)));
            return null;
        case "DBImport":
            Element spec = parse(value(action, 2));
            Element imported = m_catalog.dataSource(spec.attributeValue("Name"));
            addDataSource(imported);
            importItems(object(value(action, 1)), imported, spec);
            keepSpec(object(value(action, 1)), spec);
            return null;
        case "DynamicImport":
            dynamicImport(value(action, 1), object(value(action, 2)), parse(value(action, 3)));
            keepSpec(object(value(action, 2)), parse(value(action, 3)));
            return null;
        case "Publish":
            publish(object(value(action, 1)), value(action, 3), value(action, 4));
            return null;
        default:
            throw new ProviderFault(true, "The metadata provider does not know the action \"" + type + "\".");
        }
    }

    /** A connection names a data source: its name, or /dataSource[@name='d'] with an optional dataSourceConnection[@name='c']. */
    private void testConnection(String connection)
    {
        String marker = "dataSourceConnection[@name='";
        if (connection != null && connection.startsWith("/dataSource[@name='"))
        {
            Element source = m_catalog.dataSource(between(connection, "/dataSource[@name='"));
            if (connection.contains(marker))
            {
                m_catalog.checkConnection(source, between(connection.substring(connection.indexOf(marker)), marker));
            }
        }
        else
        {
            m_catalog.dataSource(connection);
        }
    }

    private static String between(String text, String start)
    {
        int end = text.indexOf("']", start.length());
        return end < 0 ? text.substring(start.length()) : text.substring(start.length(), end);
    }

    /** The items of the spec are the path from the data source to the node; its children and their children are the reply. */
    private String browse(Element importSpec)
    {
        List<Element> path = new ArrayList<Element>();
        items(importSpec, path);
        if (path.isEmpty())
        {
            throw new ProviderFault(true, "The browse request names no data source.");
        }
        Element node = m_catalog.dataSource(path.get(0).attributeValue("Name"));
        for (Element item : path.subList(1, path.size()))
        {
            node = DataSourceCatalog.child(node, item.attributeValue("Name"), item.attributeValue("Type"));
        }
        Element reply = DocumentHelper.createElement("importSpec");
        Element selected = reply.addElement("item");
        for (Attribute attribute : path.get(path.size() - 1).attributes())
        {
            selected.addAttribute(attribute.getName(), attribute.getValue());
        }
        addChildItems(selected, node, 2);
        return reply.asXML();
    }

    /** An item per child node, each holding the items of its own children, down to levels levels. */
    private static void addChildItems(Element parent, Element node, int levels)
    {
        for (Element child : DataSourceCatalog.children(node))
        {
            Element item = parent.addElement("item");
            item.addAttribute("Name", child.attributeValue("name"));
            item.addAttribute("Type", child.getName());
            item.addAttribute("uniqueName", DataSourceCatalog.uniqueName(child));
            for (Attribute attribute : child.attributes())
            {
                if (!attribute.getName().equals("name"))
                {
                    item.addAttribute(attribute.getName(), attribute.getValue());
                }
            }
            if (levels > 1)
            {
                addChildItems(item, child, levels - 1);
            }
        }
    }

    private static void items(Element parent, List<Element> items)
    {
        for (Element item : parent.elements("item"))
        {
            items.add(item);
            items(item, items);
        }
    }

    private void modify(String handle, String value)
    {
        int end = handle == null || !handle.startsWith("/O/") ? -1 : handle.indexOf("/O/", 3);
        if (end < 0)
        {
            throw new ProviderFault(true, "Modify needs a property handle /O/property/O/object, not " + handle + ".");
        }
        String property = handle.substring(3, end);
        Element object = object(handle.substring(end + 3));
        if (property.startsWith("@"))
        {
            object.addAttribute(property.substring(1), value);
            return;
        }
        property = property.indexOf('[') < 0 ? property : property.substring(0, property.indexOf('['));
        if (object == m_model.getRootElement() || !(property.equals("name") || property.equals("description") || property.equals("screenTip")))
        {
            childOrAdd(object, property, m_ns).setText(value);
        }
        else
        {
            setLocalized(object, property, value);
        }
    }

    /** Adds an object named name to the collection (packages, securityViews, ...) the ID names. */
    private Element create(String collectionID, String name)
    {
        Element collection = object(collectionID);
        String kind = collection.getName();
        if (!kind.endsWith("s") || collection.getParent() != m_model.getRootElement())
        {
            throw new ProviderFault(true, "No object can be created in " + collectionID + ".");
        }
        Element created = add(collection, kind.substring(0, kind.length() - 1));
        setLocalized(created, "name", name);
        return created;
    }

    /** A package's definition names its security view; a security view's includes the objects. */
    private void define(Element target, List<String> references)
    {
        for (String reference : references)
        {
            object(reference);
        }
        Element old = target.element("definition");
        if (old != null)
        {
            target.remove(old);
        }
        Element definition = add(target, "definition");
        if (target.getName().equals("package"))
        {
            add(definition, "viewref").setText(references.get(0));
            return;
        }
        Element set = add(definition, "set");
        set.addAttribute("includeRule", "include");
        for (String reference : references)
        {
            add(set, "refobj").setText(reference);
        }
    }

    private void setAccess(Element target, String securityObjects)
    {
        Element old = target.element("access");
        if (old != null)
        {
            target.remove(old);
        }
        Element access = add(target, "access");
        if (securityObjects != null && securityObjects.trim().length() > 0)
        {
            access.add(adopt(parse(securityObjects)));
        }
    }

    /** Each addProperty task sets the property it names to its value. */
    private void updateObject(Element target, Element request)
    {
        Element tasks = request.element("tasks");
        for (Element task : tasks == null ? new ArrayList<Element>() : tasks.elements("task"))
        {
            if (!"addProperty".equals(task.attributeValue("name")))
            {
                throw new ProviderFault(true, "UpdateObject does not know the task \"" + task.attributeValue("name") + "\".");
            }
            Map<String, String> params = new HashMap<String, String>();
            Element parameters = task.element("parameters");
            for (Element param : parameters == null ? new ArrayList<Element>() : parameters.elements("param"))
            {
                params.put(param.attributeValue("name"), param.attributeValue("value"));
            }
            childOrAdd(target, params.get("propertyType"), m_ns).setText(String.valueOf(params.get("propertyValue")));
        }
    }

    /** Imports the spec's items whose Value is true (the whole node) or partial (the items below). */
    private void importItems(Element target, Element node, Element item)
    {
        for (Element sub : item.elements("item"))
        {
            String value = sub.attributeValue("Value");
            if (!"true".equals(value) && !"partial".equals(value))
            {
                continue;
            }
            Element child = DataSourceCatalog.child(node, sub.attributeValue("Name"), sub.attributeValue("Type"));
            if (child.getName().equals("table"))
            {
                querySubject(target, child, "true".equals(value) ? null : sub);
            }
            else if (child.getName().equals("cube"))
            {
                cube(target, child, child.attributeValue("name"));
            }
            else if ("true".equals(value))
            {
                importAll(target, child);
            }
            else
            {
                importItems(target, child, sub);
            }
        }
    }

    private void importAll(Element target, Element node)
    {
        for (Element child : DataSourceCatalog.children(node))
        {
            if (child.getName().equals("table"))
            {
                querySubject(target, child, null);
            }
            else if (child.getName().equals("cube"))
            {
                cube(target, child, child.attributeValue("name"));
            }
            else
            {
                importAll(target, child);
            }
        }
    }

    /** A query subject of the table with its columns (those the selection marks true, when given). */
    private void querySubject(Element target, Element table, Element selection)
    {
        Element subject = add(target, "querySubject");
        subject.addAttribute("status", "valid");
        setLocalized(subject, "name", table.attributeValue("name"));
        Element query = add(add(subject, "definition"), "dbQuery");
        add(add(query, "sources"), "dataSourceRef").setText("[].[dataSources].[" + dataSourceOf(table).attributeValue("name").replace("]", "]]") + "]");
        add(query, "tableType").setText("table");
        for (Element column : table.elements("column"))
        {
            if (selection != null && !isSelected(selection, column.attributeValue("name")))
            {
                continue;
            }
            Element item = add(subject, "queryItem");
            setLocalized(item, "name", column.attributeValue("name"));
            add(item, "externalName").setText(column.attributeValue("name"));
            for (Attribute attribute : column.attributes())
            {
                if (!attribute.getName().equals("name"))
                {
                    add(item, attribute.getName()).setText(attribute.getValue());
                }
            }
        }
    }

    private static boolean isSelected(Element selection, String column)
    {
        for (Element item : selection.elements("item"))
        {
            if (column.equals(item.attributeValue("Name")) && "true".equals(item.attributeValue("Value")))
            {
                return true;
            }
        }
        return false;
    }

    /** The spec's innermost item must be a cube; it becomes a cube namespace named name. */
    private void dynamicImport(String name, Element target, Element spec)
    {
        Element source = m_catalog.dataSource(spec.attributeValue("Name"));
        Element node = source;
        for (Element item = spec.element("item"); item != null; item = item.element("item"))
        {
            node = DataSourceCatalog.child(node, item.attributeValue("Name"), item.attributeValue("Type"));
        }
        if (!node.getName().equals("cube"))
        {
            throw new ProviderFault(true, "DynamicImport needs a cube, not the " + node.getName() + " \"" + node.attributeValue("name") + "\".");
        }
        addDataSource(source);
        cube(target, node, name);
    }

    private void cube(Element target, Element cube, String name)
    {
        Element source = dataSourceOf(cube);
        Element namespace = add(target, "namespace");
        setLocalized(namespace, "name", name);
        add(namespace, "isCube").setText("true");
        add(namespace, "cubeCMDataSource").setText(source.attributeValue("name"));
        add(namespace, "cubeType").setText(String.valueOf(source.attributeValue("interface")));
        add(namespace, "cubePath").setText(DataSourceCatalog.uniqueName(cube));
        addDataSource(source);
    }

    /** A spec marked storeSpec="true" is kept on the namespace it imported into, as its property importSpec. */
    private void keepSpec(Element target, Element spec)
    {
        if ("true".equals(spec.attributeValue("storeSpec")))
        {
            Element property = add(target, "property");
            property.addAttribute("name", "importSpec");
            property.setText(spec.asXML());
        }
    }

    /** The model's data source of that name, made from the catalog's (with the catalog's property elements) when missing. */
    private void addDataSource(Element source)
    {
        Element sources = childOrAdd(m_model.getRootElement(), "dataSources", m_ns);
        String name = source.attributeValue("name");
        if (named(sources, "dataSource", name) != null)
        {
            return;
        }
        Element dataSource = add(sources, "dataSource");
        add(dataSource, "name").setText(name);
        add(dataSource, "cmDataSource").setText(name);
        Element type = add(dataSource, "type");
        add(type, "queryType").setText(String.valueOf(source.attributeValue("type")));
        add(type, "interface").setText(String.valueOf(source.attributeValue("interface")));
        for (Element property : source.elements("property"))
        {
            dataSource.add(adopt(property));
        }
    }

    private static Element dataSourceOf(Element node)
    {
        Element e = node;
        while (!e.getName().equals("dataSource"))
        {
            e = e.getParent();
        }
        return e;
    }

    /** The package goes into the content store at location under name, with this model as its model. */
    private void publish(Element pkg, String location, String name)
    {
        if (!pkg.getName().equals("package"))
        {
            throw new ProviderFault(true, "Only a package can be published, not a " + pkg.getName() + ".");
        }
        // a bracketed name is the package's ID
        String packageName = name.startsWith("[") && name.endsWith("]") ? ids(name).get(0) : name;
        ContentStore store = ContentStore.getInstance();
        StoredObject stored = store.add(location, "package", packageName, new HashMap<String, String>());
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("model", m_model.asXML());
        store.add(stored.getSearchPath(), "model", "model", properties);
    }

    /** @return the object the ID names; a client fault when the model has none */
    private Element object(String id)
    {
        List<String> parts = ids(id);
        Element root = m_model.getRootElement();
        Element found;
        if (parts.get(0).isEmpty())
        {
            found = parts.size() == 1 ? root : root.element(parts.get(1));
            for (int i = 2; found != null && i < parts.size(); i++)
            {
                found = named(found, null, parts.get(i));
            }
        }
        else
        {
            found = namespace(root, parts.get(0));
            for (int i = 1; found != null && i < parts.size(); i++)
            {
                found = named(found, null, parts.get(i));
            }
        }
        if (found == null)
        {
            throw new ProviderFault(true, "The model has no object " + id + ".");
        }
        return found;
    }

    /** The names of an ID [a].[b], with ]] read as ]. */
    private static List<String> ids(String id)
    {
        List<String> parts = new ArrayList<String>();
        int i = 0;
        while (id != null && i < id.length() && id.charAt(i) == '[')
        {
            StringBuilder part = new StringBuilder();
            i++;
            while (i < id.length() && !(id.charAt(i) == ']' && (i + 1 == id.length() || id.charAt(i + 1) != ']')))
            {
                part.append(id.charAt(i));
                i += id.charAt(i) == ']' ? 2 : 1;
            }
            parts.add(part.toString());
            i += 2;
        }
        if (parts.isEmpty() || i != id.length() + 1)
        {
            throw new ProviderFault(true, "\"" + id + "\" is not an object ID.");
        }
        return parts;
    }

    private static Element namespace(Element parent, String name)
    {
        for (Element child : parent.elements())
        {
            if (child.getName().equals("namespace") && hasName(child, name))
            {
                return child;
            }
            Element found = namespace(child, name);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /** The child (of that element name, or any when null) whose name is name. */
    private static Element named(Element parent, String elementName, String name)
    {
        for (Element child : parent.elements())
        {
            if ((elementName == null || child.getName().equals(elementName))
                && (hasName(child, name) || (child.elements().isEmpty() && name.equals(child.getText()))))
            {
                return child;
            }
        }
        return null;
    }

    private static boolean hasName(Element object, String name)
    {
        for (Element e : object.elements("name"))
        {
            if (name.equals(e.getText()))
            {
                return true;
            }
        }
        return false;
    }

    /** Sets the property's text for the active locale. */
    private void setLocalized(Element object, String property, String value)
    {
        String locale = activeLocale();
        Element target = null;
        for (Element e : object.elements(property))
        {
            String l = e.attributeValue("locale");
            if (locale.equals(l))
            {
                target = e;
                break;
            }
            if ((l == null || l.isEmpty()) && target == null)
            {
                target = e;
            }
        }
        if (target == null)
        {
            target = add(object, property);
        }
        target.addAttribute("locale", locale);
        target.setText(value == null ? "" : value);
    }

    private String activeLocale()
    {
        if (m_activeLocale != null)
        {
            return m_activeLocale;
        }
        String design = m_model.getRootElement().elementText("defaultLocale");
        return design != null && design.length() > 0 ? design : "en";
    }

    /** A copy of the element with every element in the model's namespace. */
    private Element adopt(Element e)
    {
        Element copy = DocumentHelper.createElement(QName.get(e.getName(), m_ns));
        for (Attribute attribute : e.attributes())
        {
            copy.addAttribute(attribute.getQName(), attribute.getValue());
        }
        for (Node node : e.content())
        {
            if (node instanceof Element)
            {
                copy.add(adopt((Element) node));
            }
            else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
            {
                copy.addText(node.getText());
            }
        }
        return copy;
    }

    private Element add(Element parent, String name)
    {
        return parent.addElement(QName.get(name, m_ns));
    }

    private static Element childOrAdd(Element parent, String name, String ns)
    {
        Element child = parent.element(name);
        return child != null ? child : parent.addElement(ns == null ? QName.get(name) : QName.get(name, ns));
    }

    /** The text of the first value of the param with that seq, or null. */
    private static String value(Element action, int seq)
    {
        List<String> values = values(action, seq);
        return values.isEmpty() ? null : values.get(0);
    }

    private static List<String> values(Element action, int seq)
    {
        List<String> values = new ArrayList<String>();
        Element inputs = action.element("inputparams");
        for (Element param : inputs == null ? new ArrayList<Element>() : inputs.elements("param"))
        {
            if (Integer.toString(seq).equals(param.attributeValue("seq")))
            {
                values.add(param.elementText("value"));
            }
        }
        return values;
    }

    private static String escape(String xml)
    {
        return xml.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
