// Stand-in for the host dispatcher's content-store delete command (pogo.contentmanager).
package com.norbevia.pogo.contentmanager;

import com.norbevia.pogo.bibus.CommandExecutionException;

import org.dom4j.Element;

public class ContentManagerDeleteCommand
{
    public ContentManagerDeleteCommand()
    {
    }

    public void addObject(String objectClass)
    {
        throw new UnsupportedOperationException("ContentManagerDeleteCommand.addObject");
    }

    public void setSearchPath(String searchPath)
    {
        throw new UnsupportedOperationException("ContentManagerDeleteCommand.setSearchPath");
    }

    public void setForce(boolean force)
    {
        throw new UnsupportedOperationException("ContentManagerDeleteCommand.setForce");
    }

    public void setRecursive(boolean recursive)
    {
        throw new UnsupportedOperationException("ContentManagerDeleteCommand.setRecursive");
    }

    public void setBIBusHeader(Element header)
    {
        throw new UnsupportedOperationException("ContentManagerDeleteCommand.setBIBusHeader");
    }

    public void execute() throws CommandExecutionException
    {
        throw new UnsupportedOperationException("ContentManagerDeleteCommand.execute");
    }

    public int getNumObjectsDeleted()
    {
        throw new UnsupportedOperationException("ContentManagerDeleteCommand.getNumObjectsDeleted");
    }
}
