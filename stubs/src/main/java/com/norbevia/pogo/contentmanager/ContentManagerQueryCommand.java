// Stand-in for the host dispatcher's content-store query command (pogo.contentmanager).
package com.norbevia.pogo.contentmanager;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.util.List;

import org.dom4j.Element;

public class ContentManagerQueryCommand
{
    public ContentManagerQueryCommand(String searchPath)
    {
    }

    public void setBIBusHeader(Element header)
    {
        throw new UnsupportedOperationException("ContentManagerQueryCommand.setBIBusHeader");
    }

    public void addQueryPropertyName(String name)
    {
        throw new UnsupportedOperationException("ContentManagerQueryCommand.addQueryPropertyName");
    }

    public void addRefPropName(String name)
    {
        throw new UnsupportedOperationException("ContentManagerQueryCommand.addRefPropName");
    }

    public void addQueryParentProperty(String name)
    {
        throw new UnsupportedOperationException("ContentManagerQueryCommand.addQueryParentProperty");
    }

    public void setDoTrustedRequest(boolean trusted)
    {
        throw new UnsupportedOperationException("ContentManagerQueryCommand.setDoTrustedRequest");
    }

    /** @throws CommandExecutionException a SoapFaultException when the store answers with a fault */
    public void execute() throws CommandExecutionException
    {
        throw new UnsupportedOperationException("ContentManagerQueryCommand.execute");
    }

    public Element getQueryResponseElement()
    {
        throw new UnsupportedOperationException("ContentManagerQueryCommand.getQueryResponseElement");
    }

    public boolean isResultEmpty()
    {
        throw new UnsupportedOperationException("ContentManagerQueryCommand.isResultEmpty");
    }

    public CMClass getFirstResultClass()
    {
        throw new UnsupportedOperationException("ContentManagerQueryCommand.getFirstResultClass");
    }

    public List<CMClass> getResultList()
    {
        throw new UnsupportedOperationException("ContentManagerQueryCommand.getResultList");
    }

    public BIBusEnvelope getRequestEnvelope()
    {
        throw new UnsupportedOperationException("ContentManagerQueryCommand.getRequestEnvelope");
    }

    public BIBusEnvelope getResponseEnvelope()
    {
        throw new UnsupportedOperationException("ContentManagerQueryCommand.getResponseEnvelope");
    }
}
