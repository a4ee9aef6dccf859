// Stand-in for the host dispatcher's request routing (the dispatch servlet).
package com.norbevia.p2pd.host;

import com.norbevia.dispatcherJSP.api.DispatcherJSPDriver;
import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.async.AsyncService;
import com.norbevia.pogo.async.AsyncServiceBase;
import com.norbevia.pogo.async.AsyncState;
import com.norbevia.pogo.async.Asyncable;
import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.InternetHeaders;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

/**
 * Routing rule: the path after /p2pd/servlet/dispatch names the handler (none = metadataService).
 * A SOAP request whose conversation context names a live conversation and whose body is wait,
 * cancel or release goes to that conversation; any other request asks the handler's
 * getAsyncRequest and runs the conversation it returns, or calls invokeImpl.
 * A GET, or a POST of a form, is a page request: its query and form fields become the form fields
 * of a request envelope (hdrSession/formFieldVars), the cam_passport cookie its passport (a new
 * one when missing), the handler's invokeImpl writes the page into the HTTP response, and a fault
 * becomes an HTML error response that shows its message. The parts of a multipart form are the
 * context's request.attachments.
 */
public class DispatchServlet extends HttpServlet
{
    static final String DEFAULT_HANDLER = "metadataService";

    private final Dispatcher                      m_dispatcher;
    private final Map<String, AsyncContext>       m_conversations = new ConcurrentHashMap<String, AsyncContext>();
    private final ExecutorService                 m_workers = Executors.newCachedThreadPool();
    private volatile boolean                      m_ready = false;

    private final ScheduledExecutorService        m_expiry = Executors.newSingleThreadScheduledExecutor();

    /** @param timeout milliseconds an unused conversation is kept before it is abandoned */
    DispatchServlet(Dispatcher dispatcher, long timeout)
    {
        m_dispatcher = dispatcher;
        m_expiry.scheduleWithFixedDelay(() -> {
            for (AsyncContext ac : m_conversations.values())
            {
                if (System.currentTimeMillis() - ac.getLastUsed() > timeout)
                {
                    abandon(ac);
                }
            }
        }, 10, 10, TimeUnit.SECONDS);
    }

    void setReady(boolean ready)
    {
        m_ready = ready;
    }

    void shutdown()
    {
        m_expiry.shutdownNow();
        for (AsyncContext ac : m_conversations.values())
        {
            abandon(ac);
        }
        m_workers.shutdownNow();
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        page(req, resp);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        String type = req.getContentType() == null ? "" : req.getContentType().toLowerCase();
        if (type.startsWith("application/x-www-form-urlencoded") || type.startsWith("multipart/form-data"))
        {
            page(req, resp);
            return;
        }
        String name = handlerName(req);
        BasicHandler handler = handler(name, resp);
        if (handler == null)
        {
            return;
        }
        BIBusEnvelope request;
        try
        {
            request = new BIBusEnvelope(new SAXReader().read(req.getInputStream()));
        }
        catch (Exception e)
        {
            Fault fault = new Fault("The request is not a SOAP envelope: " + e.getMessage());
            fault.setClientFault(true);
            writeFault(fault, resp);
            return;
        }
        MessageContextImpl mc = newContext(request, req, name);
        List<Element> body = request.getBody().elements();
        Element command = body.isEmpty() ? null : body.get(0);
        String commandName = command == null ? "" : command.getName();
        String id = request.getConversationContextID();
        AsyncContext conversation = id == null ? null : m_conversations.get(id.trim());

        if (conversation != null && ("wait".equals(commandName) || "cancel".equals(commandName) || "release".equals(commandName)))
        {
            conversation.touch();
            secondary(commandName, command, mc, conversation);
        }
        else
        {
            AsyncService service = handler instanceof Asyncable ? ((Asyncable) handler).getAsyncRequest(mc) : null;
            if (service == null)
            {
                handler.invokeImpl(mc);
                clean(mc);
            }
            else if ("runSpecification".equals(commandName))
            {
                primary(service, request, mc, newContext(request, req, name));
            }
            else
            {
                // cancel or release of a conversation that is over
                AsyncContext over = new AsyncContext(null, mc, service);
                if ("cancel".equals(commandName))
                {
                    service.cancel(mc, over);
                }
                else
                {
                    service.releaseImpl(mc);
                }
                service.closeContext();
                acknowledge(command, mc);
            }
        }
        writeResponse(mc, resp);
    }

    private static String handlerName(HttpServletRequest req)
    {
        return req.getPathInfo() == null || req.getPathInfo().length() < 2 ? DEFAULT_HANDLER : req.getPathInfo().substring(1);
    }

    /** @return the deployed handler of that name, or null once the error response is sent */
    private BasicHandler handler(String name, HttpServletResponse resp) throws IOException
    {
        BasicHandler handler = m_dispatcher.getHandler(name);
        if (!m_ready || handler == null)
        {
            resp.sendError(m_ready ? HttpServletResponse.SC_NOT_FOUND : HttpServletResponse.SC_SERVICE_UNAVAILABLE, "No handler " + name);
            return null;
        }
        return handler;
    }

    /**
     * The envelope carries the fields in hdrSession/formFieldVars, the cookies in cookieVars and
     * SCRIPT_NAME (the dispatch path) in environmentVars; the driver finds the HTTP exchange on
     * the context.
     */
    private void page(HttpServletRequest req, HttpServletResponse resp) throws IOException
    {
        String name = handlerName(req);
        BasicHandler handler = handler(name, resp);
        if (handler == null)
        {
            return;
        }
        if (req.getCharacterEncoding() == null)
        {
            req.setCharacterEncoding("UTF-8");
        }
        BIBusEnvelope request = new BIBusEnvelope();
        Element session = request.getBIBusHeader().addElement("hdrSession");
        Element fields = session.addElement("formFieldVars");
        for (Map.Entry<String, String[]> field : req.getParameterMap().entrySet())
        {
            for (String value : field.getValue())
            {
                addItem(fields, field.getKey(), value);
            }
        }
        Element cookies = session.addElement("cookieVars");
        String passport = null;
        if (req.getCookies() != null)
        {
            for (Cookie cookie : req.getCookies())
            {
                addItem(cookies, cookie.getName(), cookie.getValue());
                passport = "cam_passport".equals(cookie.getName()) ? cookie.getValue() : passport;
            }
        }
        if (passport == null)
        {
            // a new visitor signs on anonymously: a passport of its own, kept in a cookie
            passport = UUID.randomUUID().toString();
            Cookie cookie = new Cookie("cam_passport", passport);
            cookie.setPath(req.getContextPath());
            cookie.setHttpOnly(true);
            resp.addCookie(cookie);
        }
        request.getBIBusHeader().addElement("CAM").addElement("CAMPassport").addElement("id").setText(passport);
        addItem(session.addElement("environmentVars"), "SCRIPT_NAME", req.getContextPath() + req.getServletPath());
        MessageContextImpl mc = newContext(request, req, name);
        mc.setProperty(DispatcherJSPDriver.HTTP_REQUEST, req);
        mc.setProperty(DispatcherJSPDriver.HTTP_RESPONSE, resp);
        if (req.getContentType() != null && req.getContentType().toLowerCase().startsWith("multipart/form-data"))
        {
            mc.setProperty("request.attachments", parts(req));
        }
        handler.invokeImpl(mc);
        clean(mc);
        if (mc.isFaulted() && !resp.isCommitted())
        {
            Fault fault = mc.getFault();
            String message = fault.prepareMessage(Locale.getDefault());
            resp.reset();
            resp.setStatus(fault.isClientFault() ? HttpServletResponse.SC_BAD_REQUEST : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resp.setContentType("text/html; charset=UTF-8");
            resp.getWriter().write("<html><head><title>Error</title></head><body><h1>Error</h1><p id=\"message\">"
                + escape(message == null ? "" : message) + "</p></body></html>");
        }
    }

    /** The parts of a multipart form, each a stream of its MIME headers, a blank line and its content. */
    private static Iterator<InputStream> parts(HttpServletRequest req) throws IOException
    {
        List<InputStream> parts = new ArrayList<InputStream>();
        try
        {
            for (Part part : req.getParts())
            {
                StringBuilder headers = new StringBuilder();
                for (String header : part.getHeaderNames())
                {
                    headers.append(header).append(": ").append(part.getHeader(header)).append("\r\n");
                }
                byte[] head = headers.append("\r\n").toString().getBytes(StandardCharsets.UTF_8);
                parts.add(new SequenceInputStream(new ByteArrayInputStream(head), part.getInputStream()));
            }
        }
        catch (ServletException e)
        {
            throw new IOException("The multipart form cannot be read: " + e.getMessage(), e);
        }
        return parts.iterator();
    }

    private static void addItem(Element vars, String name, String value)
    {
        Element item = vars.addElement("item");
        item.addElement("name").setText(name);
        item.addElement("value").setText(value);
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private MessageContextImpl newContext(BIBusEnvelope request, HttpServletRequest req, String handlerName)
    {
        MessageContextImpl mc = new MessageContextImpl();
        mc.setProperty("request.envelope", request);
        String action = req.getHeader("SOAPAction");
        mc.setProperty("request.soapaction", action == null ? "" : action.replace("\"", ""));
        InternetHeaders headers = new InternetHeaders();
        for (Enumeration<String> names = req.getHeaderNames(); names.hasMoreElements();)
        {
            String header = names.nextElement();
            headers.addHeader(header, req.getHeader(header));
        }
        mc.setProperty("request.headers", headers);
        mc.setProperty(cleanupListName(handlerName), new ArrayList<Object>());
        mc.setProperty("host.cleanupList", cleanupListName(handlerName));
        return mc;
    }

    private String cleanupListName(String handlerName)
    {
        String name = m_dispatcher.getHandlerConfig(handlerName).attributeValue("cn_cleanup_list");
        return name == null ? "cleanup" : name;
    }

    /** The job runs on a context of its own; the reply collects its response. */
    private void primary(AsyncService service, BIBusEnvelope request, MessageContextImpl mc, MessageContextImpl job)
    {
        String id = UUID.randomUUID().toString();
        request.setConversationContextID(id);
        if (request.getTrackingRequestContext() == null)
        {
            // the request context names the conversation where the client gave none
            request.getTracking().addElement("requestContext").setText(id);
        }
        AsyncContext ac = new AsyncContext(id, job, service);
        m_conversations.put(id, ac);
        m_workers.submit(() -> {
            try
            {
                service.invoke(ac);
            }
            catch (Throwable t)
            {
                if (!job.isFaulted())
                {
                    job.setFault(new Fault(String.valueOf(t), t));
                }
            }
            finally
            {
                if (ac.getState() == AsyncState.WORKING)
                {
                    ac.setState(AsyncState.OUTPUTREADY);
                }
            }
        });
        answer(mc, ac, true);
    }

    private void secondary(String commandName, Element command, MessageContextImpl mc, AsyncContext ac)
    {
        AsyncService service = ac.getService();
        if ("wait".equals(commandName))
        {
            service.waitReceived(mc, ac);
            answer(mc, ac, false);
            return;
        }
        if ("cancel".equals(commandName))
        {
            service.cancel(mc, ac);
            ac.setState(AsyncState.CANCELLED);
        }
        else
        {
            service.releaseImpl(mc);
        }
        end(ac);
        acknowledge(command, mc);
    }

    /** Waits the service's threshold for the output, then answers with it or with working. */
    private void answer(MessageContextImpl mc, AsyncContext ac, boolean primary)
    {
        AsyncService service = ac.getService();
        boolean ready;
        try
        {
            // a threshold of 0 asks for no wait: the answer is working
            ready = service.getAsyncThreshold() > 0 && ac.awaitOutput(service.getAsyncThreshold() * 1000L);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            ready = false;
        }
        if (ready)
        {
            service.responseReadyImpl(mc, ac);
        }
        else if (primary)
        {
            service.workingImpl(mc, ac);
        }
        else
        {
            service.stillWorkingImpl(mc, ac);
        }
    }

    private void abandon(AsyncContext ac)
    {
        if (ac.getState() == AsyncState.WORKING)
        {
            ac.getService().abandonImpl(ac);
        }
        end(ac);
    }

    private void end(AsyncContext ac)
    {
        m_conversations.remove(ac.getId());
        ac.getService().closeContext();
        clean(ac.getMessageContext());
    }

    private static void clean(MessageContext mc)
    {
        List<?> list = (List<?>) mc.getProperty((String) mc.getProperty("host.cleanupList"));
        for (Object item : list)
        {
            if (item instanceof Cleanable)
            {
                ((Cleanable) item).clean(mc);
            }
        }
        list.clear();
    }

    /** The answer to cancel and release: an empty <name>Response element. */
    private static void acknowledge(Element command, MessageContext mc)
    {
        BIBusEnvelope request = (BIBusEnvelope) mc.getProperty("request.envelope");
        BIBusEnvelope response = AsyncServiceBase.prepareSkeletalResponse(request, mc, null);
        response.getBody().addElement(new QName(command.getName() + "Response", command.getNamespace()));
    }

    private static void writeResponse(MessageContext mc, HttpServletResponse resp) throws IOException
    {
        BIBusEnvelope response = (BIBusEnvelope) mc.getProperty("response.envelope");
        if (mc.isFaulted() || response == null)
        {
            writeFault(mc.isFaulted() ? mc.getFault() : new Fault("The handler gave no response"), resp);
            return;
        }
        byte[] xml = response.getDocument().asXML().getBytes(StandardCharsets.UTF_8);
        Object attachments = mc.getProperty("response.attachments");
        if (!Boolean.TRUE.equals(mc.getProperty("multipart")) || !(attachments instanceof Iterator))
        {
            resp.setContentType("text/xml; charset=UTF-8");
            resp.getOutputStream().write(xml);
            return;
        }
        String boundary = (String) mc.getProperty("response.boundary");
        resp.setContentType("multipart/related; type=\"text/xml\"; boundary=\"" + boundary + "\"");
        OutputStream out = resp.getOutputStream();
        out.write(("--" + boundary + "\r\nContent-Type: text/xml; charset=UTF-8\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(xml);
        for (Iterator<?> it = (Iterator<?>) attachments; it.hasNext();)
        {
            // each attachment stream carries its own part headers
            out.write(("\r\n--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
            ((InputStream) it.next()).transferTo(out);
        }
        out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void writeFault(Fault fault, HttpServletResponse resp) throws IOException
    {
        BIBusEnvelope envelope = fault.generateEnvelope();
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        resp.setContentType("text/xml; charset=UTF-8");
        resp.getOutputStream().write(envelope.getDocument().asXML().getBytes(StandardCharsets.UTF_8));
    }
}
