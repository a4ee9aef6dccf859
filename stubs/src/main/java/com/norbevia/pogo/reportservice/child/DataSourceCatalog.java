// Stand-in for the metadata-provider program: the data sources it can reach, read from the catalog file the setting dataSourceCatalog names.
package com.norbevia.pogo.reportservice.child;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.impl.SettingsConfiguration;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Format: a root holding dataSource{name, type, interface} elements; each holds connection{name}
 * and language (text) elements, property elements (copied into a model's data source on import)
 * and a tree of nodes (catalog, schema, table, column, cube, ...) that each have a name. A node's element name is its Type; its other attributes go into browse
 * replies as they are.
 */
public class DataSourceCatalog
{
    private final Document m_catalog;

    /** Reads the file the setting names, relative to the install root. */
    public static DataSourceCatalog load() throws Exception
    {
        String setting = CCLConfigurationFactory.getInstance().getValue("dataSourceCatalog", false);
        if (setting == null)
        {
            throw new IllegalStateException("the setting dataSourceCatalog is missing");
        }
        File file = Paths.get(SettingsConfiguration.installRoot()).resolve(setting).toFile();
        return new DataSourceCatalog(ProviderModel.reader().read(file));
    }

    DataSourceCatalog(Document catalog)
    {
        m_catalog = catalog;
    }

    /** @return the data source of that name; a client fault when the catalog has none */
    public Element dataSource(String name)
    {
        Element ds = named(m_catalog.getRootElement(), "dataSource", name);
        if (ds == null)
        {
            throw new ProviderFault(true, "The data source \"" + name + "\" is not in the data-source catalog.");
        }
        return ds;
    }

    /** A client fault unless the data source has a connection of that name. */
    public void checkConnection(Element dataSource, String connection)
    {
        if (named(dataSource, "connection", connection) == null)
        {
            throw new ProviderFault(true, "The data source \"" + dataSource.attributeValue("name")
                    + "\" has no connection \"" + connection + "\".");
        }
    }

    public List<String> languages(Element dataSource)
    {
        List<String> languages = new ArrayList<String>();
        for (Element language : dataSource.elements("language"))
        {
            languages.add(language.getTextTrim());
        }
        return languages;
    }

    /** The nodes below a data source or node: its children other than connection, language and property. */
    public static List<Element> children(Element node)
    {
        List<Element> children = new ArrayList<Element>();
        for (Element child : node.elements())
        {
            if (!child.getName().equals("connection") && !child.getName().equals("language") && !child.getName().equals("property"))
            {
                children.add(child);
            }
        }
        return children;
    }

    /** @return the child node of that name and type (element name); a client fault when there is none */
    public static Element child(Element node, String name, String type)
    {
        Element child = named(node, type, name);
        if (child == null)
        {
            throw new ProviderFault(true, "\"" + node.attributeValue("name") + "\" has no " + type + " \"" + name + "\".");
        }
        return child;
    }

    /** [a].[b].[c]: the names from below the data source down to the node, with ] doubled. */
    public static String uniqueName(Element node)
    {
        String id = "";
        for (Element e = node; e != null && !e.getName().equals("dataSource"); e = e.getParent())
        {
            id = "[" + e.attributeValue("name").replace("]", "]]") + "]" + (id.isEmpty() ? "" : "." + id);
        }
        return id;
    }

    private static Element named(Element parent, String elementName, String name)
    {
        for (Element e : parent.elements(elementName))
        {
            if (name != null && name.equals(e.attributeValue("name")))
            {
                return e;
            }
        }
        return null;
    }
}
