/*
 * Starts one dispatcher for every test in the JVM and gives the tests a SOAP client for it.
 * Requests are built as text: envelope wraps a body with a fixed passport id and an optional
 * conversation id, runSpecification wraps an escaped command, and post sends the request and
 * checks the HTTP status. result drives a conversation to its end with wait and release. text
 * reads values by local names, so namespace prefixes in replies do not matter.
 */
package com.norbevia.metadataService;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.developer.schemas.bibus._3.ConversationContext;
import com.norbevia.developer.schemas.bibus._3.Tracking;
import com.norbevia.p2pd.host.Dispatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.ResourceBundle;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

/** One dispatcher stand-in for the tests, started on a free loopback port, and a SOAP client for it. */
public final class TestDispatcher
{
    /**
     * Created once by get and shared afterwards; get is synchronized on the class, so only that
     * lock ever writes this field.
     */
    private static Dispatcher dispatcher;

    private TestDispatcher()
    {
    }

    /**
     * synchronized so that tests running in parallel cannot start two dispatchers. Port 0 is
     * passed, so url reads the real port back from the dispatcher. The shutdown hook stops the
     * dispatcher when the JVM exits.
     */
    public static synchronized Dispatcher get() throws Exception
    {
        if (dispatcher == null)
        {
            dispatcher = new Dispatcher(new File("configuration/handlers.xml"), 0);
            dispatcher.start();
            Runtime.getRuntime().addShutdownHook(new Thread(dispatcher::stop));
        }
        return dispatcher;
    }

    public static String url() throws Exception
    {
        return "http://localhost:" + get().getPort() + Dispatcher.DISPATCH_PATH;
    }

    public static String envelope(String conversationId, String body)
    {
        // A null id gives an empty tracking element, which result uses for its first call; the id
        // from the reply is then sent with wait and release.
        String tracking = conversationId == null ? "<tracking/>"
                : "<tracking><conversationContext><id>" + conversationId + "</id></conversationContext></tracking>";
        return "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\"><SOAP-ENV:Header>"
                + "<bus:biBusHeader><CAM><CAMPassport><id>p1</id></CAMPassport></CAM>" + tracking
                + "</bus:biBusHeader></SOAP-ENV:Header><SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    public static String runSpecification(String command, int primaryWaitThreshold)
    {
        // The command is escaped so that it travels as text inside value, not as child elements.
        // The threshold is passed as given; the resume test passes 0 to get a working reply first.
        return "<bus:runSpecification><specification><value>" + escape(command)
                + "</value></specification><options><item><name>primaryWaitThreshold</name><value>"
                + primaryWaitThreshold + "</value></item></options></bus:runSpecification>";
    }

    /** XML text as element content: &amp; &lt; &gt; escaped. */
    public static String escape(String text)
    {
        // & is replaced first; replacing it last would turn the &lt; and &gt; just made into
        // &amp;lt; and &amp;gt;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static Document post(String envelope, int expectedStatus) throws Exception
    {
        // Posts to this dispatcher's own URL with an empty SOAPAction.
        return post(url(), "", envelope, expectedStatus);
    }

    /** Posts the envelope to a dispatcher's URL with the SOAPAction given. */
    public static Document post(String url, String soapAction, String envelope, int expectedStatus) throws Exception
    {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "text/xml; charset=UTF-8").header("SOAPAction", "\"" + soapAction + "\"")
                .POST(HttpRequest.BodyPublishers.ofString(envelope)).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // The body is the assertion message, so a wrong status shows the server's reply.
        assertEquals(expectedStatus, response.statusCode(), response.body());
        return DocumentHelper.parseText(response.body());
    }

    /** The command's result, sent as runSpecification and waited for while the service works. */
    public static Document result(String command) throws Exception
    {
        // With threshold 1 the first reply may come before the command completes. The loop then
        // sends wait on the same conversation up to 50 times until the status reads complete.
        Document reply = post(envelope(null, runSpecification(command, 1)), 200);
        String conversation = text(reply, "tracking/conversationContext/id");
        for (int i = 0; i < 50 && !"complete".equals(text(reply, "result/status")); i++)
        {
            reply = post(envelope(conversation, "<bus:wait/>"), 200);
        }
        String data = text(reply, "result/details/item/data");
        // release ends the conversation after its data has been read, before the data is decoded.
        post(envelope(conversation, "<bus:release/>"), 200);
        // The data item holds base64 of UTF-8 XML.
        return DocumentHelper.parseText(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8));
    }

    /** The tracking of a conversation, as a reply's biBusHeader carries it. */
    public static Tracking tracking(String conversationId)
    {
        ConversationContext context = new ConversationContext();
        context.setId(conversationId);
        Tracking tracking = new Tracking();
        tracking.setConversationContext(context);
        return tracking;
    }

    /** The token a page posts back to resume a conversation: the value Java-serialized, base64. */
    public static String token(Object value) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before the bytes are read, so everything it buffered has been
        // written.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(value);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** A message of the bundle mdsrv with its arguments. */
    public static String message(String key, Object... args)
    {
        // The bundle mdsrv is looked up on every call, and MessageFormat fills its placeholders
        // with args in order.
        return MessageFormat.format(ResourceBundle.getBundle("mdsrv").getString(key), args);
    }

    /** The text at a path of local names, e.g. "Fault/faultstring", found anywhere in the document. */
    public static String text(Document doc, String localPath)
    {
        return doc.valueOf("//*[local-name()='" + localPath.replace("/", "']/*[local-name()='") + "']");
    }
}
