// Stand-in for the host dispatcher's SOAP envelope over a dom4j document (pogo.pdk).
package com.norbevia.pogo.pdk;

import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * A SOAP 1.1 envelope: root Envelope with Header and Body. Header and Body are found by local name,
 * so a parsed request may use any prefix for the envelope namespace.
 */
public class SOAPEnvelope implements Cloneable
{
    public static final Namespace NS_SOAP_ENV = Namespace.get("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");
    public static final Namespace NS_SOAP_ENC = Namespace.get("SOAP-ENC", "http://schemas.xmlsoap.org/soap/encoding/");
    public static final Namespace NS_XSD = Namespace.get("xsd", "http://www.w3.org/2001/XMLSchema");
    public static final Namespace NS_XSI = Namespace.get("xsi", "http://www.w3.org/2001/XMLSchema-instance");

    public static final QName XSI_TYPE = QName.get("type", NS_XSI);
    public static final QName XSI_NIL = QName.get("nil", NS_XSI);
    public static final QName SOAP_ENC_ARRAYTYPE = QName.get("arrayType", NS_SOAP_ENC);

    public static final String SOAP_ENC_ARRAY = "SOAP-ENC:Array";
    public static final String XSD_INT = "xsd:int";
    public static final String XSD_STRING = "xsd:string";

    protected Document m_document;

    /** An empty envelope: root declaring SOAP-ENV, SOAP-ENC, xsd and xsi, an empty Header and Body. */
    protected SOAPEnvelope()
    {
        m_document = DocumentHelper.createDocument();
        Element root = m_document.addElement(QName.get("Envelope", NS_SOAP_ENV));
        root.add(NS_SOAP_ENC);
        root.add(NS_XSD);
        root.add(NS_XSI);
        root.addElement(QName.get("Header", NS_SOAP_ENV));
        root.addElement(QName.get("Body", NS_SOAP_ENV));
    }

    /** Wraps a parsed envelope document. */
    protected SOAPEnvelope(Document document)
    {
        m_document = document;
    }

    public Document getDocument()
    {
        return m_document;
    }

    public Element getEnvelope()
    {
        return m_document.getRootElement();
    }

    /** The Header element, created (before the Body) when missing. */
    protected Element getHeader()
    {
        Element root = getEnvelope();
        Element header = child(root, "Header");
        if (header == null)
        {
            header = DocumentHelper.createElement(QName.get("Header", NS_SOAP_ENV));
            root.content().add(0, header);
        }
        return header;
    }

    public Element getBody()
    {
        return child(getEnvelope(), "Body");
    }

    /** @return the faultcode text of Body/Fault, or null when the body holds no fault */
    public String getFaultCode()
    {
        return faultPart("faultcode");
    }

    /** @return the faultstring text of Body/Fault, or null when the body holds no fault */
    public String getFaultString()
    {
        return faultPart("faultstring");
    }

    private String faultPart(String name)
    {
        Element fault = child(getBody(), "Fault");
        if (fault == null)
        {
            return null;
        }
        Element part = child(fault, name);
        return part == null ? null : part.getText();
    }

    /** A deep copy over a copy of the document. */
    public Object clone()
    {
        try
        {
            SOAPEnvelope copy = (SOAPEnvelope) super.clone();
            copy.m_document = (Document) m_document.clone();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** First child element of parent with the given local name, or null. */
    protected static Element child(Element parent, String localName)
    {
        if (parent == null)
        {
            return null;
        }
        for (Iterator<Element> it = parent.elementIterator(); it.hasNext();)
        {
            Element e = it.next();
            if (localName.equals(e.getName()))
            {
                return e;
            }
        }
        return null;
    }

    /** Child element with the given local name, added (unqualified) when missing. */
    protected static Element childOrAdd(Element parent, String localName)
    {
        Element e = child(parent, localName);
        return e != null ? e : parent.addElement(QName.get(localName));
    }
}
