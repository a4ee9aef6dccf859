// Stand-in for the host dispatcher's SOAP fault (pogo.pdk).
package com.norbevia.pogo.pdk;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

/**
 * A fault set on a message context. The host answers it with generateEnvelope(request): a Body
 * holding SOAP-ENV:Fault{faultcode SOAP-ENV:Client|Server, faultstring prepareMessage(default
 * locale), detail with the added details}. A fault built around an envelope answers a copy of that
 * envelope taken when the fault was made.
 */
public class Fault
{
    private final String        m_messageCode;
    private final Throwable     m_cause;
    private final BIBusEnvelope m_envelope;
    private final List<String>  m_details = new ArrayList<String>();
    private boolean             m_clientFault = false;

    public Fault(String messageCode)
    {
        this(messageCode, null, null);
    }

    public Fault(String messageCode, Throwable cause)
    {
        this(messageCode, cause, null);
    }

    public Fault(String messageCode, BIBusEnvelope envelope)
    {
        this(messageCode, null, envelope);
    }

    private Fault(String messageCode, Throwable cause, BIBusEnvelope envelope)
    {
        m_messageCode = messageCode;
        m_cause = cause;
        // a copy: the envelope as it is when the fault is set, whatever later becomes of the original
        m_envelope = envelope == null ? null : (BIBusEnvelope) envelope.clone();
    }

    public String getMessageCode()
    {
        return m_messageCode;
    }

    public Throwable getCause()
    {
        return m_cause;
    }

    /** The faultstring for the locale; by default the message code given. */
    public String prepareMessage(Locale locale)
    {
        return getMessageCode();
    }

    public void setClientFault(boolean clientFault)
    {
        m_clientFault = clientFault;
    }

    public boolean isClientFault()
    {
        return m_clientFault;
    }

    /** A detail: an XML element text is added as that element, any other text as text. */
    public void addDetail(String detail)
    {
        m_details.add(detail);
    }

    public BIBusEnvelope generateEnvelope()
    {
        return generateEnvelope(null);
    }

    /** @param request the request answered; its biBusHeader is copied into the fault envelope */
    public BIBusEnvelope generateEnvelope(BIBusEnvelope request)
    {
        if (m_envelope != null)
        {
            return m_envelope;
        }
        BIBusEnvelope response = new BIBusEnvelope();
        if (request != null && request.getBIBusHeader() != null)
        {
            response.setBIBusHeader((Element) request.getBIBusHeader().clone());
        }
        Element fault = response.getBody().addElement(QName.get("Fault", SOAPEnvelope.NS_SOAP_ENV));
        fault.addElement("faultcode").setText(
            SOAPEnvelope.NS_SOAP_ENV.getPrefix() + (m_clientFault ? ":Client" : ":Server"));
        String message = prepareMessage(Locale.getDefault());
        fault.addElement("faultstring").setText(message == null ? "" : message);
        if (!m_details.isEmpty())
        {
            Element detail = fault.addElement("detail");
            for (String text : m_details)
            {
                addDetailContent(detail, text);
            }
        }
        return response;
    }

    private static void addDetailContent(Element detail, String text)
    {
        if (text != null && text.trim().startsWith("<"))
        {
            try
            {
                SAXReader reader = new SAXReader();
                reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                detail.add(reader.read(new StringReader(text.trim())).getRootElement().detach());
                return;
            }
            catch (Exception notXml)
            {
                // not an element: kept as text below
            }
        }
        detail.addText(text == null ? "" : text);
    }
}
