// Stand-in for the content store server: one stored object.
package com.norbevia.pogo.contentmanager.store;

import java.util.List;
import java.util.Map;

/**
 * An object of the store. Its properties are texts; a model keeps its model XML in the property
 * "model", a report its specification in "specification".
 */
public class StoredObject
{
    public String getObjectClass()
    {
        throw new UnsupportedOperationException("StoredObject.getObjectClass");
    }

    public String getName()
    {
        throw new UnsupportedOperationException("StoredObject.getName");
    }

    public String getSearchPath()
    {
        throw new UnsupportedOperationException("StoredObject.getSearchPath");
    }

    public String getStoreID()
    {
        throw new UnsupportedOperationException("StoredObject.getStoreID");
    }

    public StoredObject getParent()
    {
        throw new UnsupportedOperationException("StoredObject.getParent");
    }

    public List<StoredObject> getChildren()
    {
        throw new UnsupportedOperationException("StoredObject.getChildren");
    }

    public String getProperty(String name)
    {
        throw new UnsupportedOperationException("StoredObject.getProperty");
    }

    public void setProperty(String name, String value)
    {
        throw new UnsupportedOperationException("StoredObject.setProperty");
    }

    public Map<String, String> getProperties()
    {
        throw new UnsupportedOperationException("StoredObject.getProperties");
    }
}
