// Stand-in for the host dispatcher's bus envelope: a SOAP envelope with a biBusHeader (pogo.pdk).
package com.norbevia.pogo.pdk;

import com.norbevia.pogo.util.NameValuePair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Header layout (unqualified elements, found by local name):
 * biBusHeader/{CAM/CAMPassport/id, hdrSession/{cookieVars,formFieldVars,environmentVars,userPreferenceVars}/item{name,value},
 * tracking/{requestContext,sessionContext,conversationContext/{id,processID,status}}, routing/serverGroup}.
 */
public class BIBusEnvelope extends SOAPEnvelope
{
    public static final Namespace NS_BUS = Namespace.get("bus", "http://developer.norbevia.com/schemas/bibus/3/");
    public static final QName BUS_REQUEST_CONTEXT = QName.get("requestContext", NS_BUS);

    private static final String HEADER = "biBusHeader";
    private static final String TRACKING = "tracking";
    private static final String CONVERSATION = "conversationContext";
    private static final String SESSION = "hdrSession";

    /** An empty envelope: Header/biBusHeader/tracking and an empty Body. */
    public BIBusEnvelope()
    {
        super();
        getEnvelope().add(NS_BUS);
        Element header = getHeader().addElement(HEADER);
        header.addAttribute(XSI_TYPE, NS_BUS.getPrefix() + ":" + HEADER);
        header.addElement(TRACKING);
    }

    /** Wraps a parsed request; the root gets the bus prefix declaration when it lacks it. */
    public BIBusEnvelope(Document document)
    {
        super(document);
        Element root = getEnvelope();
        if (root.getNamespaceForPrefix(NS_BUS.getPrefix()) == null)
        {
            root.add(NS_BUS);
        }
    }

    /** @return the biBusHeader, or null when the envelope has none */
    public Element getBIBusHeader()
    {
        return child(child(getEnvelope(), "Header"), HEADER);
    }

    /** The biBusHeader, added when the envelope has none. */
    private Element biBusHeader()
    {
        Element header = getBIBusHeader();
        return header != null ? header : getHeader().addElement(HEADER);
    }

    /** Replaces the biBusHeader with the given element, detaching it first if it has an owner. */
    public void setBIBusHeader(Element header)
    {
        Element parent = getHeader();
        Element old = child(parent, HEADER);
        if (old != null)
        {
            parent.remove(old);
        }
        if (header.getParent() != null || header.getDocument() != null)
        {
            header.detach();
        }
        parent.add(header);
    }

    /** @return the header's tracking, added when the header lacks one; null when there is no biBusHeader */
    public Element getTracking()
    {
        Element header = getBIBusHeader();
        return header == null ? null : childOrAdd(header, TRACKING);
    }

    public Element getCAM()
    {
        return child(getBIBusHeader(), "CAM");
    }

    /** @return the text of CAM/CAMPassport/id, or null */
    public String getPassportID()
    {
        return text(child(child(getCAM(), "CAMPassport"), "id"));
    }

    /** @return the text of tracking/requestContext, or null */
    public String getTrackingRequestContext()
    {
        return text(child(getTracking(), "requestContext"));
    }

    // ---- conversation context: tracking/conversationContext/{id,processID,status}

    public String getConversationContextID()
    {
        return text(child(child(getTracking(), CONVERSATION), "id"));
    }

    public void setConversationContextID(String id)
    {
        setConversationPart("id", id);
    }

    /** @return the processID, or -1 when there is none */
    public int getConversationContextProcessID()
    {
        String pid = text(child(child(getTracking(), CONVERSATION), "processID"));
        if (pid == null || pid.trim().length() == 0)
        {
            return -1;
        }
        return Integer.parseInt(pid.trim());
    }

    public void setConversationContextProcessID(int processID)
    {
        setConversationPart("processID", Integer.toString(processID));
    }

    public String getConversationContextStatus()
    {
        return text(child(child(getTracking(), CONVERSATION), "status"));
    }

    public void setConversationContextStatus(String status)
    {
        setConversationPart("status", status);
    }

    /** Sets tracking/conversationContext/name, creating the path; null removes the part. */
    private void setConversationPart(String name, String value)
    {
        Element context = childOrAdd(childOrAdd(biBusHeader(), TRACKING), CONVERSATION);
        if (value == null)
        {
            Element part = child(context, name);
            if (part != null)
            {
                context.remove(part);
            }
            return;
        }
        childOrAdd(context, name).setText(value);
    }

    // ---- header variables: hdrSession/<vars>/item{name,value}

    public String getCookieValue(String name)
    {
        return itemValue("cookieVars", name);
    }

    public String getEnvironmentValue(String name)
    {
        return itemValue("environmentVars", name);
    }

    public String getUserPreferenceValue(String name)
    {
        return itemValue("userPreferenceVars", name);
    }

    public Element getFormFieldVars()
    {
        return child(child(getBIBusHeader(), SESSION), "formFieldVars");
    }

    public String getFormValue(String name)
    {
        return itemValue("formFieldVars", name);
    }

    /** @return the form fields in document order */
    public List<NameValuePair> getFormFieldValues()
    {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        Element vars = getFormFieldVars();
        if (vars != null)
        {
            for (Iterator<Element> it = vars.elementIterator(); it.hasNext();)
            {
                Element item = it.next();
                Element name = child(item, "name");
                if (name != null)
                {
                    pairs.add(new NameValuePair(name.getText(), text(child(item, "value"))));
                }
            }
        }
        return pairs;
    }

    /** Sets the value of the named form field, adding the field when missing. */
    public void setFormField(String name, String value)
    {
        Element item = item("formFieldVars", name);
        if (item == null)
        {
            item = childOrAdd(childOrAdd(biBusHeader(), SESSION), "formFieldVars").addElement("item");
            item.addElement("name").setText(name);
        }
        childOrAdd(item, "value").setText(value == null ? "" : value);
    }

    // ---- routing: biBusHeader/routing/serverGroup

    public String getRoutingServerGroup()
    {
        return text(child(child(getBIBusHeader(), "routing"), "serverGroup"));
    }

    public void setRoutingServerGroup(String serverGroup)
    {
        childOrAdd(childOrAdd(biBusHeader(), "routing"), "serverGroup").setText(serverGroup == null ? "" : serverGroup);
    }

    private String itemValue(String vars, String name)
    {
        return text(child(item(vars, name), "value"));
    }

    /** The item of hdrSession/vars whose name is the given one, or null. */
    private Element item(String vars, String name)
    {
        Element list = child(child(getBIBusHeader(), SESSION), vars);
        if (list == null)
        {
            return null;
        }
        for (Iterator<Element> it = list.elementIterator(); it.hasNext();)
        {
            Element item = it.next();
            if (name.equals(text(child(item, "name"))))
            {
                return item;
            }
        }
        return null;
    }

    private static String text(Element e)
    {
        return e == null ? null : e.getText();
    }
}
