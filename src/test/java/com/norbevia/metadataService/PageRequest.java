/*
 * Test builder that collects form fields, cookies and upload parts in insertion order. Calling
 * `build` turns them into a servlet request the way the dispatcher and the JSP driver would. It
 * writes the values into a `BIBusEnvelope` header and parses that envelope back from text. It then
 * places the envelope, plus any upload parts, on a new `MessageContextImpl`. Finally it wraps
 * everything in a proxy `HttpServletRequest` and runs `UIJSPApplication.startRequest` against the
 * shared dispatcher's `metadataUIService` handler.
 */
package com.norbevia.metadataService;

import com.norbevia.metadataService.ui.UIHandler;
import com.norbevia.metadataService.ui.jsp.UIJSPApplication;
import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.util.NameValuePair;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The request a page of the metadata UI service gets, made in process as the dispatcher and the
 * JSP driver make it: the form fields, cookies, passport and SCRIPT_NAME in the request envelope's
 * biBusHeader, the envelope on a message context (with the multipart parts of an upload in
 * request.attachments), the fields as the request's parameters, and the attributes bibus.context
 * and producer (set by the application's startRequest).
 */
final class PageRequest
{
    /**
     * Insertion-ordered; setting a field name a second time replaces its value but keeps its first
     * position.
     */
    private final Map<String, String> m_fields = new LinkedHashMap<String, String>();
    private final Map<String, String> m_cookies = new LinkedHashMap<String, String>();
    /**
     * Each entry holds a name, a file name (possibly null) and the content.
     */
    private final List<String[]> m_parts = new ArrayList<String[]>();

    /**
     * The varargs are name and value pairs; an odd count throws `ArrayIndexOutOfBoundsException`.
     */
    static PageRequest fields(String... nameValues)
    {
        PageRequest request = new PageRequest();
        for (int i = 0; i < nameValues.length; i += 2)
        {
            request.m_fields.put(nameValues[i], nameValues[i + 1]);
        }
        return request;
    }

    PageRequest field(String name, String value)
    {
        m_fields.put(name, value);
        return this;
    }

    PageRequest cookie(String name, String value)
    {
        m_cookies.put(name, value);
        return this;
    }

    /** A part of a multipart/form-data upload; fileName may be null. */
    PageRequest part(String name, String fileName, String content)
    {
        m_parts.add(new String[] {name, fileName, content});
        return this;
    }

    HttpServletRequest build() throws Exception
    {
        BIBusEnvelope written = new BIBusEnvelope();
        // The fields, cookies and `SCRIPT_NAME` all go under `hdrSession` as name and value items.
        Element session = written.getBIBusHeader().addElement("hdrSession");
        Element fields = session.addElement("formFieldVars");
        for (Map.Entry<String, String> field : m_fields.entrySet())
        {
            item(fields, field.getKey(), field.getValue());
        }
        Element cookies = session.addElement("cookieVars");
        for (Map.Entry<String, String> cookie : m_cookies.entrySet())
        {
            item(cookies, cookie.getKey(), cookie.getValue());
        }
        // Every request carries the same fixed passport id.
        written.getBIBusHeader().addElement("CAM").addElement("CAMPassport").addElement("id").setText("p1");
        item(session.addElement("environmentVars"), "SCRIPT_NAME", "/p2pd/servlet/dispatch");
        // the values arrive as text decoded from the HTTP request, not as the test's own strings
        BIBusEnvelope envelope = new BIBusEnvelope(DocumentHelper.parseText(written.getDocument().asXML()));

        MessageContextImpl context = new MessageContextImpl();
        context.setProperty("request.envelope", envelope);
        // `request.attachments` is set only when there are parts, so a plain form request has no
        // attachments property.
        if (!m_parts.isEmpty())
        {
            List<InputStream> parts = new ArrayList<InputStream>();
            for (String[] part : m_parts)
            {
                // Each part is a header, a blank line, then the content, with no boundary between
                // parts. For example, `part("file", "a.txt", "x")` reads as `Content-Disposition:
                // form-data; name="file"; filename="a.txt"`, then CRLF CRLF, then x.
                String head = "Content-Disposition: form-data; name=\"" + part[0] + "\""
                        + (part[1] == null ? "" : "; filename=\"" + part[1] + "\"") + "\r\n\r\n";
                parts.add(new SequenceInputStream(new ByteArrayInputStream(head.getBytes(StandardCharsets.UTF_8)),
                        new ByteArrayInputStream(part[2].getBytes(StandardCharsets.UTF_8))));
            }
            // The iterator can be consumed only once, so each built request supports a single read
            // of its uploads.
            context.setProperty("request.attachments", parts.iterator());
        }

        Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<String, Object>());
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(PageRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName())
                    {
                    case "getParameter":
                        // read from the envelope at each call, as the driver does
                        for (NameValuePair field : envelope.getFormFieldValues())
                        {
                            if (field.getName().equals(args[0]))
                            {
                                // A field that is present but has no value reads as an empty
                                // string, while an absent field reads as null.
                                return field.getValue() == null ? "" : field.getValue();
                            }
                        }
                        return null;
                    case "getAttribute":
                        return attributes.get(args[0]);
                    case "setAttribute":
                        attributes.put((String) args[0], args[1]);
                        return null;
                    case "toString":
                        return "PageRequest" + m_fields.keySet();
                    default:
                        // Any other servlet method throws, so a page that needs more of the
                        // request fails with the method's name.
                        throw new UnsupportedOperationException("PageRequest." + method.getName());
                    }
                });
        request.setAttribute("bibus.context", context);
        // The application is built for each request with locale "en" and the handler's own
        // configuration, using the handler taken from the shared test dispatcher.
        UIHandler producer = (UIHandler) TestDispatcher.get().getHandler("metadataUIService");
        new UIJSPApplication(producer.getConfiguration(), "en", "", producer).startRequest(request);
        return request;
    }

    private static void item(Element vars, String name, String value)
    {
        Element item = vars.addElement("item");
        item.addElement("name").setText(name);
        item.addElement("value").setText(value);
    }
}
