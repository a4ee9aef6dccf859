// Stand-in for the content store server: one stored object.
package com.norbevia.pogo.contentmanager.store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An object of the store. Its properties are texts; a model keeps its model XML in the property
 * "model", a report its specification in "specification".
 * Every member locks the store, so readers see whole changes.
 */
public class StoredObject
{
    private final ContentStore m_store;
    private final String m_objectClass;
    private final String m_name;
    private final String m_storeID;
    // Null for the store's hidden root.
    private StoredObject m_parent;
    private final List<StoredObject> m_children = new ArrayList<StoredObject>();
    private final Map<String, String> m_properties = new LinkedHashMap<String, String>();

    StoredObject(ContentStore store, StoredObject parent, String objectClass, String name, String storeID)
    {
        m_store = store;
        m_parent = parent;
        m_objectClass = objectClass;
        m_name = name;
        m_storeID = storeID;
    }

    public String getObjectClass()
    {
        return m_objectClass;
    }

    /** @return the name, or null for an object without one (such as /content) */
    public String getName()
    {
        return m_name;
    }

    /** @return the canonical path: one step class[@name='..'] per level, e.g. /content/folder[@name='Samples'] */
    public String getSearchPath()
    {
        synchronized (m_store)
        {
            String step = m_name == null ? m_objectClass : m_objectClass + "[@name='" + m_name.replace("'", "''") + "']";
            StoredObject parent = getParent();
            return (parent == null ? "" : parent.getSearchPath()) + "/" + step;
        }
    }

    public String getStoreID()
    {
        return m_storeID;
    }

    /** @return the parent, or null for a top-level object */
    public StoredObject getParent()
    {
        synchronized (m_store)
        {
            return m_parent == null || m_parent.m_parent == null ? null : m_parent;
        }
    }

    public List<StoredObject> getChildren()
    {
        synchronized (m_store)
        {
            return new ArrayList<StoredObject>(m_children);
        }
    }

    public String getProperty(String name)
    {
        synchronized (m_store)
        {
            return m_properties.get(name);
        }
    }

    /** A null value removes the property. */
    public void setProperty(String name, String value)
    {
        synchronized (m_store)
        {
            if (value == null)
            {
                m_properties.remove(name);
            }
            else
            {
                m_properties.put(name, value);
            }
        }
    }

    // The store's own access to the tree; callers hold the store's lock.

    ContentStore store()
    {
        return m_store;
    }

    List<StoredObject> children()
    {
        return m_children;
    }

    Map<String, String> properties()
    {
        return m_properties;
    }

    void detach()
    {
        m_parent.m_children.remove(this);
    }
}
