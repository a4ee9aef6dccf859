// Stand-in for the host dispatcher's content-store delete command (pogo.contentmanager).
package com.norbevia.pogo.contentmanager;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.contentmanager.store.ContentStore;
import com.norbevia.pogo.contentmanager.store.StoredObject;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * Deletes from the content store, in process: each addObject(class) starts a target whose path the
 * next setSearchPath gives; a target deletes the objects of that class its path selects, with their
 * children.
 */
public class ContentManagerDeleteCommand
{
    private final List<String> m_classes = new ArrayList<String>();
    private final List<String> m_searchPaths = new ArrayList<String>();
    private int m_deleted = 0;

    public ContentManagerDeleteCommand()
    {
    }

    public void addObject(String objectClass)
    {
        m_classes.add(objectClass);
        m_searchPaths.add(null);
    }

    public void setSearchPath(String searchPath)
    {
        m_searchPaths.set(m_searchPaths.size() - 1, searchPath);
    }

    // The store always deletes with force and with children.
    public void setForce(boolean force)
    {
    }

    public void setRecursive(boolean recursive)
    {
    }

    public void setBIBusHeader(Element header)
    {
    }

    public void execute() throws CommandExecutionException
    {
        ContentStore store = ContentStore.getInstance();
        try
        {
            for (int i = 0; i < m_classes.size(); i++)
            {
                for (StoredObject object : store.find(m_searchPaths.get(i)))
                {
                    if (object.getObjectClass().equals(m_classes.get(i)))
                    {
                        store.delete(object);
                        m_deleted++;
                    }
                }
            }
        }
        catch (IllegalArgumentException e)
        {
            throw new SoapFaultException(e.getMessage());
        }
    }

    public int getNumObjectsDeleted()
    {
        return m_deleted;
    }
}
