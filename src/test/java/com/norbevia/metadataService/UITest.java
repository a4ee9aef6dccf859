/*
 * Drives the metadata UI over HTTP: each test posts a URL-encoded form to /metadataUIService at
 * TestDispatcher.url() and checks the returned HTML. page() follows "working" pages by re-posting
 * their hidden fields, so a test sees the page that ends the exchange. assertLineageOfProductLine
 * holds the checks shared by every lineage of the Product line item, whether it is reached by
 * package, report, selection or conversation. One test reroutes the UI handler through a recording
 * proxy by setting the internalDispatcher property and reconfiguring the handler, then restores
 * both in a finally block.
 */
package com.norbevia.metadataService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.norbevia.metadataService.TestDispatcher.envelope;
import static com.norbevia.metadataService.TestDispatcher.message;
import static com.norbevia.metadataService.TestDispatcher.post;
import static com.norbevia.metadataService.TestDispatcher.runSpecification;
import static com.norbevia.metadataService.TestDispatcher.text;
import static com.norbevia.metadataService.TestDispatcher.token;
import static com.norbevia.metadataService.TestDispatcher.tracking;

import com.norbevia.metadataService.ui.UIHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

/** The metadata UI pages, requested over HTTP as a browser would, on the dispatcher stand-in. */
class UITest
{
    private static final String PACKAGE = "/content/folder[@name='Samples']/package[@name='Sales Demo']";
    /**
     * The report sits inside the package path. The report-view case swaps this whole path for a
     * reportView path under PACKAGE.
     */
    private static final String REPORT = PACKAGE + "/report[@name='Revenue']";
    /**
     * Names the item by its model path, so the page's item path reads "Sales Demo > Sales >
     * Products > Product line".
     */
    private static final String PACKAGE_REQUEST = "<lineageInfo><packagePath>" + PACKAGE + "</packagePath>"
            + "<item>[Sales].[Products].[Product line]</item></lineageInfo>";
    /**
     * Names the item by query and data item, so its path reads "Revenue > Query1 > Product line".
     */
    private static final String REPORT_REQUEST = "<lineageInfo><reportPath>" + REPORT + "</reportPath>"
            + "<item queryRef=\"Query1\">Product line</item></lineageInfo>";
    /**
     * Describes the same item as REPORT_REQUEST through xml:id references: cell c1 points to
     * metadata cell mc1, whose rName "n" and rQueryName "q" resolve to "Product line" and
     * "Query1", while rModel "m" gives the report path.
     */
    private static final String SELECTION = "<selection xmlns:s=\"http://developer.norbevia.com/schemas/selection/1/\""
            + " rModel=\"m\" rSelectedCells=\"c1\"><s:strings><s:s xml:id=\"m\">" + REPORT + "</s:s><s:s xml:id=\"q\">Query1</s:s>"
            + "<s:s xml:id=\"n\">Product line</s:s></s:strings><s:cells><s:cell xml:id=\"c1\" rMetadataCell=\"mc1\"/></s:cells>"
            + "<s:metadataCells><s:metadataCell xml:id=\"mc1\" rName=\"n\" rQueryName=\"q\"/></s:metadataCells></selection>";

    /**
     * The status and body of the last response page() received.
     */
    private record Page(int status, String body)
    {
    }

    /** Posts the form to the UI service and, like the browser, re-posts a working page until it is done. */
    private static Page page(String... fields) throws Exception
    {
        // Fields come as name, value pairs; an odd count throws IndexOutOfBoundsException at
        // form.get(i + 1). The copy is mutable because later rounds replace it.
        List<String> form = new ArrayList<String>(List.of(fields));
        // Matches only hidden inputs written in exactly this attribute order with double quotes;
        // the captured text is still HTML-escaped.
        Pattern hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">");
        for (int round = 0; ; round++)
        {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.size(); i += 2)
            {
                // Each name and value is URL-encoded and the pairs are joined by "&", e.g. ("pid",
                // "lineageMain") gives "pid=lineageMain".
                body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form.get(i), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(form.get(i + 1), StandardCharsets.UTF_8));
            }
            HttpRequest request = HttpRequest.newBuilder(URI.create(TestDispatcher.url() + "/metadataUIService"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            // Stops when the page has no working form, or at round 30 regardless. That is 31 posts
            // and 30 sleeps of 500 ms, about 15 seconds, after which a still-working page is
            // returned and the caller's assertions fail on it.
            if (round == 30 || !response.body().contains("<form id=\"working\""))
            {
                return new Page(response.statusCode(), response.body());
            }
            // The next post carries only the working page's hidden fields, not the caller's, so
            // that page must hold everything the service still needs.
            form.clear();
            for (Matcher m = hidden.matcher(response.body()); m.find();)
            {
                form.add(unescape(m.group(1)));
                form.add(unescape(m.group(2)));
            }
            Thread.sleep(500);
        }
    }

    /**
     * &amp; is replaced last, so "&amp;lt;" becomes "&lt;" rather than "<".
     */
    private static String unescape(String html)
    {
        return html.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    /**
     * Builds the escaped form of expected text. "&" goes first so the "&" of the entities added
     * afterwards is not escaped again; double quotes are left as they are.
     */
    private static String html(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }

    /**
     * The related item expected on report lineages. DATABASE_ITEM is the one expected on package
     * lineages.
     */
    private static final String MODEL_ITEM = "Sales > Products > Product line: [Database Layer].[PRODUCT].[PRODUCT_LINE]";
    private static final String DATABASE_ITEM = "Sales Demo > Database Layer > PRODUCT > PRODUCT_LINE:";

    /**
     * The page body is passed as each assertion's message, so a failure prints the whole page. The
     * item path is HTML-escaped before matching because of its ">" separators.
     */
    private static void assertLineageOfProductLine(Page page, String root, String itemPath, String packageItem)
    {
        assertEquals(200, page.status(), page.body());
        assertTrue(page.body().contains("<td id=\"rootTitle\">" + root + "</td>"), page.body());
        assertTrue(page.body().contains("<td class=\"path\">" + html(itemPath) + "</td>"), page.body());
        assertTrue(page.body().contains(html(packageItem)), page.body());
        assertTrue(page.body().contains("<li class=\"dataSource\">sales_warehouse"), page.body());
        assertTrue(page.body().contains("<div id=\"technicalView\">"), page.body());
        assertTrue(page.body().contains("name:'Product line', type:'queryItem', id:'[Sales].[Products].[Product line]'"), page.body());
        assertTrue(page.body().contains("var techLabels = {properties_for:'Properties for $$'"), page.body());
    }

    @Test
    void packageItemGivesTheBusinessAndTechnicalViews() throws Exception
    {
        // The same request is sent plain and as "BASE64:" followed by its UTF-8 bytes in standard
        // base64; both must give the same page.
        for (String value : new String[] {PACKAGE_REQUEST,
                "BASE64:" + Base64.getEncoder().encodeToString(PACKAGE_REQUEST.getBytes(StandardCharsets.UTF_8))})
        {
            Page page = page("pid", "lineageMain", "lineagerequest", value);
            assertLineageOfProductLine(page, "Sales Demo", "Sales Demo > Sales > Products > Product line", DATABASE_ITEM);
            assertTrue(page.body().contains("<td class=\"expression\">[Database Layer].[PRODUCT].[PRODUCT_LINE]</td>"), page.body());
        }
    }

    @Test
    void reportItemByRequestAndBySelectionGivesTheReportsViews() throws Exception
    {
        for (String[] fields : new String[][] {{"lineagerequest", REPORT_REQUEST}, {"selectioncontext", SELECTION}})
        {
            // Unlike the package test, no pid is posted here.
            Page page = page(fields);
            assertLineageOfProductLine(page, "Revenue", "Revenue > Query1 > Product line", MODEL_ITEM);
            // The heading joins the query and the item with a dot.
            assertTrue(page.body().contains("<h1>Lineage of Query1.Product line</h1>"), page.body());
            // the report's specification, from the content store
            assertTrue(page.body().contains("<pre id=\"specification\">") && page.body().contains("query name=&quot;Query1&quot;"), page.body());
        }
        // a report view: its report's lineage, and the page ends without a specification
        Page view = page("lineagerequest", REPORT_REQUEST.replace(REPORT, PACKAGE + "/reportView[@name='Revenue view']"));
        // A report view shows its report's lineage. Its specification block is empty, and the
        // closing </html> shows the page was written through to its end.
        assertLineageOfProductLine(view, "Revenue", "Revenue > Query1 > Product line", MODEL_ITEM);
        assertTrue(view.body().contains("<pre id=\"specification\"></pre>") && view.body().contains("</html>"), view.body());
    }

    @Test
    void reportLineageWithAQuerySetIsMergedWithTheModelsLineage() throws Exception
    {
        // Column1 refers to [Report].[Query1].[PL]. The query set's data item PL holds the model
        // item's expression, so the merged lineage reaches the model item and the path reads
        // "Revenue > Column1".
        String reportLineage = "<lineageResponse><queryResult><objectRef>[Report].[List1].[Column1]</objectRef></queryResult>"
                + "<object id=\"[Report]\"><name>Revenue</name><type>baseReport</type><childRef>[Report].[List1].[Column1]</childRef></object>"
                + "<object id=\"[Report].[List1].[Column1]\"><name>Column1</name><type>reportItem</type><transformation><type>objectReference</type>"
                + "<objectRef>[Report].[Query1].[PL]</objectRef></transformation><parentRef>[Report]</parentRef></object></lineageResponse>";
        String querySet = "<querySet><modelPath>" + PACKAGE + "/model[@name='model']</modelPath><queries><query name=\"Query1\"><selection>"
                + "<dataItem name=\"PL\"><expression>[Sales].[Products].[Product line]</expression></dataItem></selection></query></queries></querySet>";
        Page page = page("lineagerequest", "<lineageInfo><reportPath>" + REPORT + "</reportPath></lineageInfo>",
                "reportLineage", reportLineage, "querySet", querySet);
        assertLineageOfProductLine(page, "Revenue", "Revenue > Column1", MODEL_ITEM);
        // The posted report lineage is also shown raw on the page.
        assertTrue(page.body().contains("<pre id=\"rawReportLineage\">"), page.body());
    }

    @Test
    void executionParamsOfEveryKindReachTheService() throws Exception
    {
        // The simple value type, reused for single values and for range ends.
        String s = " xsi:type=\"bus:simpleParmValueItem\"";
        // One parameter of each kind, five in all: simple, bound range, range without start, range
        // without end, and a two-level hierarchy.
        String params = "<parameters xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<item xsi:type=\"bus:parameterValue\"><bus:name>pSimple</bus:name><bus:value><item" + s + "><bus:inclusive>true</bus:inclusive>"
                + "<bus:use>Camping</bus:use><bus:display>Camping</bus:display></item></bus:value></item>"
                + "<item xsi:type=\"bus:parameterValue\"><bus:name>pBound</bus:name><bus:value><item xsi:type=\"bus:boundRangeParmValueItem\">"
                + "<start" + s + "><bus:use>1</bus:use></start><end" + s + "><bus:use>9</bus:use></end></item></bus:value></item>"
                + "<item xsi:type=\"bus:parameterValue\"><bus:name>pTo</bus:name><bus:value><item xsi:type=\"bus:unboundedStartRangeParmValueItem\">"
                + "<end" + s + "><bus:use>5</bus:use></end></item></bus:value></item>"
                + "<item xsi:type=\"bus:parameterValue\"><bus:name>pFrom</bus:name><bus:value><item xsi:type=\"bus:unboundedEndRangeParmValueItem\">"
                + "<start" + s + "><bus:use>6</bus:use></start></item></bus:value></item>"
                + "<item xsi:type=\"bus:parameterValue\"><bus:name>pTree</bus:name><bus:value><item xsi:type=\"bus:hierarchicalParmValueItem\">"
                + "<value" + s + "><bus:use>Outdoor</bus:use></value><subNodes><item xsi:type=\"bus:hierarchicalParmValueItem\">"
                + "<value" + s + "><bus:use>Tents</bus:use></value></item></subNodes></item></bus:value></item></parameters>";

        // The UI handler is reconfigured to reach the service through a proxy that keeps the requests.
        List<String> sent = new ArrayList<String>();
        String dispatcher = TestDispatcher.url();
        // Port 0 lets the system pick a free port. Each request body is recorded in sent and then
        // forwarded to the dispatcher.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        proxy.createContext("/", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            sent.add(new String(request, StandardCharsets.UTF_8));
            try
            {
                HttpResponse<byte[]> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(dispatcher))
                        .header("Content-Type", "text/xml; charset=UTF-8").POST(HttpRequest.BodyPublishers.ofByteArray(request)).build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                // The dispatcher's content type is passed back, with text/xml when it has none.
                exchange.getResponseHeaders().add("Content-Type", answer.headers().firstValue("Content-Type").orElse("text/xml"));
                exchange.sendResponseHeaders(answer.statusCode(), answer.body().length);
                exchange.getResponseBody().write(answer.body());
            }
            catch (InterruptedException e)
            {
                // Only interruption is caught here; the proxy then answers 500 with no body.
                exchange.sendResponseHeaders(500, -1);
            }
            // Closing ends the exchange whichever branch ran.
            exchange.close();
        });
        proxy.start();
        // The handler registered under metadataUIService, cast so that it can be reconfigured.
        UIHandler ui = (UIHandler) TestDispatcher.get().getHandler("metadataUIService");
        Page page;
        try
        {
            // The property is set before reconfigure, so the handler is rebuilt against the
            // proxy's address.
            System.setProperty("internalDispatcher", "http://localhost:" + proxy.getAddress().getPort() + "/p2pd/servlet/dispatch");
            ui.reconfigure(new Configuration());
            page = page("lineagerequest", REPORT_REQUEST, "executionParams", params);
        }
        finally
        {
            // Restores the dispatcher's own URL and reconfigures again, so later tests are not
            // routed through the stopped proxy.
            System.setProperty("internalDispatcher", dispatcher);
            ui.reconfigure(new Configuration());
            proxy.stop(0);
        }
        assertLineageOfProductLine(page, "Revenue", "Revenue > Query1 > Product line", MODEL_ITEM);

        // Relies on the run request being the first request the handler sent through the proxy.
        Document request = DocumentHelper.parseText(sent.get(0));
        // runSpecification is matched by local name, so its namespace prefix does not matter; the
        // child steps carry no namespace.
        Element values = (Element) request.selectSingleNode("//*[local-name()='runSpecification']/parameterValues");
        // Five items means no parameter kind was dropped.
        assertEquals(5, values.elements("item").size());
        assertEquals("Camping", values.valueOf("item[name='pSimple']/value/item/display"));
        // Both ends of the bound range are checked together, as "1-9".
        assertEquals("1-9", values.valueOf("item[name='pBound']/value/item/start/use") + "-" + values.valueOf("item[name='pBound']/value/item/end/use"));
        assertEquals("5", values.valueOf("item[name='pTo']/value/item/end/use"));
        assertEquals("6", values.valueOf("item[name='pFrom']/value/item/start/use"));
        assertEquals("Tents", values.valueOf("item[name='pTree']/value/item/subNodes/item/value/use"));

        // signed parameters cannot be checked here: they are dropped, and the page shows none
        Page signed = page("lineagerequest", REPORT_REQUEST, "executionParams", "CAFS0123signed");
        // CAFValidator.unwrapSignature refuses every signed text, yet the lineage page is still
        // produced.
        assertLineageOfProductLine(signed, "Revenue", "Revenue > Query1 > Product line", MODEL_ITEM);
        assertFalse(signed.body().contains("<pre id=\"executionParams\">"), signed.body());
    }

    @Test
    void iisLaunchGoesToTheIISPageUnlessIndirect() throws Exception
    {
        // The runLineage.do query encodes the package path once and is then encoded again as
        // autoLoadURL. The whole URL is then HTML-escaped, so spaces show as "+" ("Sales Demo"
        // gives "Sales+Demo") and "&" as "&amp;".
        String expected = html("http://localhost:9/iis?autoLoadTarget=mainFrame&autoLoadURL="
                + URLEncoder.encode("runLineage.do?objectType=olap&objectName=Sales+Demo&objectNS=" + URLEncoder.encode(PACKAGE, StandardCharsets.UTF_8)
                + "&collectionName=Products&collectionNS=Sales&memberName=Product+line&autoRun=true", StandardCharsets.UTF_8));
        // With an iis address the page redirects at once through a meta refresh.
        Page redirect = page("lineagerequest", PACKAGE_REQUEST, "iis", "http://localhost:9/iis");
        assertEquals(200, redirect.status(), redirect.body());
        assertTrue(redirect.body().contains("<meta http-equiv=\"refresh\" content=\"0; url=" + expected + "\">"), redirect.body());

        // The debugIISURL query makes the page show the URL as a link instead of redirecting.
        Page debug = page("lineagerequest", PACKAGE_REQUEST, "iis", "http://localhost:9/iis?debugIISURL");
        assertTrue(debug.body().contains("<a id=\"iisURL\" href=\"" + expected + "\">"), debug.body());
        assertFalse(debug.body().contains("http-equiv=\"refresh\""), debug.body());

        // An indirect launch point keeps the business view and offers a link to the lineage tool
        // instead.
        Page indirect = page("lineagerequest", PACKAGE_REQUEST, "iis", "http://localhost:9/iis", "launchPoint", "indirect");
        assertTrue(indirect.body().contains("Open in the lineage tool") && indirect.body().contains("<div id=\"businessView\">"), indirect.body());
    }

    @Test
    void metaOnlyGivesTheEmptyFragment() throws Exception
    {
        // The meta-only directive gives an empty body with status 200.
        Page page = page("frag-directive", "meta-only", "lineagerequest", PACKAGE_REQUEST);
        assertEquals(200, page.status());
        assertEquals("", page.body());
    }

    @Test
    void aPageThatFailsShowsTheErrorPageOnlyWhenErrorPidIsSet() throws Exception
    {
        // a report lineage without query results makes the lineage page throw
        String message = message("MSR_API_MissingParameter", "lineageResponse");
        // The same failing fields are posted twice: once with error_pid and once without.
        String[] fields = {"lineagerequest", REPORT_REQUEST, "reportLineage", "<lineageResponse/>"};
        // With error_pid the error page comes back with status 200; without it, the same message
        // comes back with status 500.
        Page errorPage = page(fields[0], fields[1], fields[2], fields[3], "error_pid", "error_pid");
        assertEquals(200, errorPage.status());
        assertTrue(errorPage.body().contains("<p id=\"message\">" + html(message) + "</p>"), errorPage.body());

        Page fault = page(fields);
        assertEquals(500, fault.status());
        assertTrue(fault.body().contains("<p id=\"message\">" + html(message) + "</p>"), fault.body());
    }

    @Test
    void aSelectionWithoutMetadataShowsTheNoMetadataMessage() throws Exception
    {
        // Without rQueryName the metadata cell names no query, so the selection yields no
        // metadata.
        Page page = page("selectioncontext", SELECTION.replace(" rQueryName=\"q\"", ""));
        assertEquals(500, page.status());
        assertTrue(page.body().contains(message("MSR_UI_ui_nometadata_in_selection")), page.body());
    }

    @Test
    void aServiceFaultAndAnUnknownPidBecomeErrorResponses() throws Exception
    {
        // An unknown package makes the service fault; the 500 page names the package.
        Page fault = page("lineagerequest", PACKAGE_REQUEST.replace("Sales Demo", "No Such Package"));
        assertEquals(500, fault.status());
        assertTrue(fault.body().contains("No Such Package"), fault.body());

        // An unknown pid gives the generic unknown-error message with status 500.
        Page unknown = page("pid", "noSuchPage");
        assertEquals(500, unknown.status());
        assertTrue(unknown.body().contains(message("MSR_UI_ui_unknown_error")), unknown.body());
    }

    @Test
    void aPostedBackConversationIsWaitedOnOrCancelled() throws Exception
    {
        // The conversation is started directly on the dispatcher with runSpecification(lineage,
        // 0). Its id is read from the tracking of the response and posted as the convo token, so
        // the page waits on that conversation.
        String lineage = LineageTest.lineageRequest(PACKAGE, LineageTest.modelItem("[Sales].[Products].[Product line]"));
        String waited = text(post(envelope(null, runSpecification(lineage, 0)), 200), "tracking/conversationContext/id");
        // the lineage page's token is the conversation's tracking
        Page page = page("lineagerequest", PACKAGE_REQUEST, "convo", token(tracking(waited)));
        assertLineageOfProductLine(page, "Sales Demo", "Sales Demo > Sales > Products > Product line", DATABASE_ITEM);

        String cancelled = text(post(envelope(null, runSpecification(lineage, 0)), 200), "tracking/conversationContext/id");
        // The cancel action on a fresh conversation gives status 200 and the cancellation message.
        Page cancel = page("lineagerequest", PACKAGE_REQUEST, "convo", token(tracking(cancelled)), "action", "cancel");
        assertEquals(200, cancel.status(), cancel.body());
        assertTrue(cancel.body().contains("The lineage request was cancelled."), cancel.body());
    }
}
