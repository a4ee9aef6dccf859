/*
 * Runs mdprovider requests through the shared test dispatcher as SOAP envelopes and checks the
 * replies by XPath. The small builders here nest strings in layers: `param` inside `action`,
 * actions inside an `execute` transaction, and that transaction inside a `metadata` body or a
 * `runSpecification` request. Several replies carry XML as text, so the tests unescape that text
 * and parse it again. One test starts its own `Dispatcher` from a rewritten copy of
 * `configuration/handlers.xml` to check pre-started child processes and conversation routing. That
 * test then points four system properties back at the shared dispatcher.
 */
package com.norbevia.metadataService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.norbevia.metadataService.TestDispatcher.envelope;
import static com.norbevia.metadataService.TestDispatcher.escape;
import static com.norbevia.metadataService.TestDispatcher.post;
import static com.norbevia.metadataService.TestDispatcher.result;
import static com.norbevia.metadataService.TestDispatcher.runSpecification;
import static com.norbevia.metadataService.TestDispatcher.text;

import com.norbevia.metadataService.bibusHandler.MDSRVHandler;
import com.norbevia.p2pd.host.Dispatcher;
import com.norbevia.pogo.reportservice.ProcessFacade;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

/** Requests forwarded to the metadata-provider child processes (data sources of configuration/datasources.xml). */
class MDProviderTest
{
    /**
     * Spliced into each `md1:` element so its prefix resolves inside the body.
     */
    private static final String MD1 = "xmlns:md1=\"http://developer.norbevia.com/schemas/metadataService/1\"";

    /** A body element carrying an mdprovider request as its request text. */
    private static String metadata(String operation, String mdprovider)
    {
        // The provider XML goes through `escape` so that it travels as the text of `request`
        // rather than as nested elements; the service reads it back from that text.
        return "<md1:" + operation + " " + MD1 + "><request>" + escape(mdprovider) + "</request></md1:" + operation + ">";
    }

    private static String execute(String model, String actions)
    {
        // A null model gives a `transientAction` with no `model` attribute, while a named model
        // gives type `action` with that model. Either way the actions sit in one unsaved
        // transaction with seq 1.
        return "<mdprovider" + (model == null ? "" : " model=\"" + model + "\"") + " type=\"" + (model == null ? "transientAction" : "action")
                + "\" action=\"execute\"><transaction saved=\"false\" seq=\"1\">" + actions + "</transaction></mdprovider>";
    }

    private static String action(String type, String params)
    {
        // Every action built here has seq 1, empty `domchanges` and a successful result with empty
        // output parameters, which is the shape the request carries before the provider fills it
        // in.
        return "<action seq=\"1\" type=\"" + type + "\"><inputparams>" + params
                + "</inputparams><domchanges/><result success=\"t\"><outputparams/></result></action>";
    }

    private static String param(int seq, String type, String value)
    {
        // The value is inserted without escaping, so it must already be valid element content;
        // `escape(spec)` is passed where markup is meant as text.
        return "<param seq=\"" + seq + "\" type=\"" + type + "\"><value>" + value + "</value></param>";
    }

    @Test
    void testDataSourceConnectionSucceedsForACatalogDataSourceAndFaultsForAnother() throws Exception
    {
        // The credentials element holds an escaped empty credential as text; `%s` takes the
        // connection string.
        String test = "<testDataSourceConnection><connectionString>%s</connectionString><credentials>&lt;credential/&gt;</credentials></testDataSourceConnection>";
        // A search path to a catalogued data source connection is answered with 200 and a
        // successful `TestDataSourceConnection` action.
        Document ok = post(envelope(null, String.format(test, "/dataSource[@name='Sales DB']/dataSourceConnection[@name='Sales DB']")), 200);
        // The result element's text is itself an XML document, so it is parsed a second time.
        Document answer = DocumentHelper.parseText(text(ok, "updateMetadataResponse/result"));
        assertEquals("t", answer.valueOf("//action[@type='TestDataSourceConnection']/result/@success"));

        // A name that is not in the catalog yields HTTP 500 and a client fault that quotes the
        // name.
        Document missing = post(envelope(null, String.format(test, "Nowhere DB")), 500);
        assertEquals("SOAP-ENV:Client", text(missing, "Fault/faultcode"));
        assertTrue(text(missing, "Fault/faultstring").contains("\"Nowhere DB\" is not in the data-source catalog"), text(missing, "Fault/faultstring"));
    }

    @Test
    void aBrowseSentAsRunSpecificationAnswersTheChildrenOfTheSelectedNode() throws Exception
    {
        // the transaction as the import wizard's browse builds it for the node path Sales DB / SALES
        String browse = action("Modify", "<param seq=\"1\" type=\"handle\"><mappingpath>project/@queryMode</mappingpath><value>/O/@queryMode/O/[]</value></param>"
                + param(2, "i18nstring", "dynamic"))
            + "<action seq=\"2\" type=\"DBBrowse\"><inputparams><param seq=\"1\" type=\"cclnode\"><value><![CDATA[<importSpec>"
            + "<item Name=\"Sales DB\" Type=\"dataSource\" dbType=\"relational\" isSystem=\"false\"></item>"
            + "<item Name=\"SALES\" Type=\"catalog\" Value=\"false\" uniqueName=\"[SALES]\"><namePattern/></item></importSpec>]]></value></param></inputparams>"
            + "<domchanges/><result success=\"t\"><outputparams><param seq=\"0\" type=\"cclnode\"><value/></param></outputparams></result></action>"
            + "<action seq=\"2\" type=\"DBRelease\"><inputparams/><domchanges/><result success=\"t\"><outputparams/></result></action>";
        // Unlike the 0 used in `MetadataServiceTest`, a second argument of 10 lets the first reply
        // already report `complete`.
        Document reply = post(envelope(null, runSpecification(execute(null, browse), 10)), 200);
        assertEquals("complete", text(reply, "runSpecificationResponse/result/status"));
        // The browse output comes back Base64-encoded as UTF-8 bytes in the first details item.
        String result = new String(Base64.getDecoder().decode(text(reply, "result/details/item/data")), StandardCharsets.UTF_8);
        // read as the wizard reads it: &gt; &lt; &quot; decoded, then the selected item's children
        Document decoded = DocumentHelper.parseText(result.replace("&gt;", ">").replace("&lt;", "<").replace("&quot;", "\""));
        // The single child under the selected SALES catalog is expected to be the `dbo` schema.
        assertEquals("dbo", decoded.valueOf("//item[@Name='SALES' and @Type='catalog']/item/@Name"));
        assertEquals("schema", decoded.valueOf("//item[@Name='SALES' and @Type='catalog']/item/@Type"));
        // the next step the reply offers: release the conversation
        post(envelope(text(reply, "tracking/conversationContext/id"), "<bus:release/>"), 200);
    }

    @Test
    void queryMetadataIsAnsweredWithTheDataSourceLanguages() throws Exception
    {
        // `GetProviderLanguages` on the data source named "Sales Cubes" is sent as a
        // `queryMetadata` with a transient transaction.
        Document reply = post(envelope(null, metadata("queryMetadata", execute(null,
                action("GetProviderLanguages", param(1, "i18nstring", "Sales Cubes"))))), 200);
        Document answer = DocumentHelper.parseText(text(reply, "queryMetadataResponse/result"));
        String languages = answer.valueOf("//action[@type='GetProviderLanguages']/result/outputparams/param/value");
        // The output value holds the language collection as escaped markup; undoing `&lt;` and
        // `&gt;` is enough to parse it.
        Document collection = DocumentHelper.parseText(languages.replace("&lt;", "<").replace("&gt;", ">"));
        // The expected list is in document order, so the test checks the item order as well as the
        // items.
        assertEquals(List.of("en", "fr"), collection.getRootElement().elements("item").stream().map(e -> e.getText()).toList());
    }

    @Test
    void aPackagePublishedFromAnImportGivesTheLineageAndDataSourceOfItsItems() throws Exception
    {
        // This spec selects only the ORDERS table: each ancestor is marked partial and the table
        // is marked true.
        String spec = "<item Name=\"Sales DB\" Type=\"dataSource\" Value=\"partial\"><item Name=\"SALES\" Type=\"catalog\" Value=\"partial\">"
                + "<item Name=\"dbo\" Type=\"schema\" Value=\"partial\"><item Name=\"ORDERS\" Type=\"table\" Value=\"true\"/></item></item></item>";
        // The actions run in order in one transaction: set the locale, import the spec into
        // [Model], create package Orders over [Model], then publish that package to the Samples
        // folder under the name Orders.
        String publish = action("SetDefaultLocale", param(1, "i18nstring", "en"))
                + action("DBImport", param(1, "handle", "[Model]") + param(2, "cclnode", escape(spec)))
                + action("CreateDynamicPackage", param(1, "i18nstring", "Orders") + param(2, "handle", "[Model]"))
                + action("Publish", param(1, "handle", "[].[packages].[Orders]") + param(3, "string", ImportWizardTest.SAMPLES) + param(4, "string", "Orders"));
        // Only the status is checked here; the published package is examined through the requests
        // that follow.
        post(envelope(null, metadata("updateMetadata", execute(null, publish))), 200);
        String pkg = ImportWizardTest.SAMPLES + "/package[@name='Orders']";

        // The lineage for the REVENUE item of the imported ORDERS table should trace back to the
        // Sales DB data source, and that source's interface should be SQL.
        Document lineage = result(LineageTest.lineageRequest(pkg, LineageTest.modelItem("[Model].[ORDERS].[REVENUE]")));
        assertEquals("[Sales DB]", LineageTest.object(lineage, "[Model].[ORDERS].[REVENUE]").valueOf("*[local-name()='transformation']/*[local-name()='objectRef']"));
        assertEquals("SQL", LineageTest.object(lineage, "[Sales DB]").valueOf("*[local-name()='property'][@name='interface']"));
        // `queryModelDataSources` on the published model must report the same SQL interface.
        Document sources = post(envelope(null, "<queryModelDataSources><input><cmSearchPath>" + pkg + "/model</cmSearchPath></input></queryModelDataSources>"), 200);
        assertEquals("SQL", text(sources, "output/dataSource/interface"));
    }

    @Test
    void anUnknownActionInAnUpdateMetadataIsAFaultNamingIt() throws Exception
    {
        // An action type that the provider does not know fails the whole request with 500, and the
        // fault text quotes the type.
        Document reply = post(envelope(null, metadata("updateMetadata", execute(null, action("Frobnicate", "")))), 500);
        assertTrue(text(reply, "Fault/faultstring").contains("\"Frobnicate\""), text(reply, "Fault/faultstring"));
    }

    @Test
    void prestartedChildrenServeTwoConversationsOnTheirOwnProcessesAndStopWithTheDispatcher() throws Exception
    {
        // Each handler's `prestart_process` value becomes true and each `linger_process` value
        // becomes 2. The `[^<]*` pattern replaces the old value up to the next tag, and `$12`
        // reads as group 1 followed by the digit 2, because the pattern has only one group.
        String handlers = new String(Files.readAllBytes(new File("configuration/handlers.xml").toPath()), StandardCharsets.UTF_8)
                .replaceAll("(<param-name>prestart_process</param-name><param-value>)[^<]*", "$1true")
                .replaceAll("(<param-name>linger_process</param-name><param-value>)[^<]*", "$12");
        // The rewritten deployment lives in a temporary file, which the finally block deletes.
        File deployment = File.createTempFile("handlers", ".xml");
        Files.write(deployment.toPath(), handlers.getBytes(StandardCharsets.UTF_8));
        // Kept so that the finally block can point the four properties back at the shared
        // dispatcher after this one stops.
        String sharedDispatcher = TestDispatcher.url();
        // Port 0 is passed, and the real port is read back with `getPort` after `start`.
        Dispatcher own = new Dispatcher(deployment, 0);
        List<ProcessFacade> started;
        try
        {
            own.start();
            String url = "http://localhost:" + own.getPort() + Dispatcher.DISPATCH_PATH;
            // The process list is copied while the dispatcher runs, so the last assertion checks
            // these same facades after `stop`.
            started = new ArrayList<ProcessFacade>(((MDSRVHandler) own.getHandler("metadataService")).getProcessManager().getProcessList());
            // With prestart enabled, two live processes exist before any request arrives.
            assertEquals(2, started.size());
            assertTrue(started.stream().allMatch(ProcessFacade::isAlive));

            // Two `createModel` requests sent without a conversation context must land on
            // different child processes.
            Document first = post(url, "", envelope(null, metadata("updateMetadata", "<mdprovider model=\"a.xml\" type=\"generic\" action=\"createModel\"/>")), 200);
            Document second = post(url, "", envelope(null, metadata("updateMetadata", "<mdprovider model=\"b.xml\" type=\"generic\" action=\"createModel\"/>")), 200);
            String a = processOf(first);
            assertNotEquals(a, processOf(second));

            // a conversation goes on with the conversation context its reply carried
            String rename = action("Modify", param(1, "handle", "/O/name[0]/O/[]") + param(2, "i18nstring", "A"));
            // Replaying the first reply's conversation context routes the edit to the process that
            // opened a.xml.
            assertEquals(a, processOf(post(url, "bibustkServer.absolute", within(first, metadata("updateMetadata", execute("a.xml", rename))), 200)));
            // b's model lives on b's process only
            Document elsewhere = post(url, "bibustkServer.absolute", within(first, metadata("updateMetadata", execute("b.xml", rename))), 500);
            assertTrue(text(elsewhere, "Fault/faultstring").contains("b.xml is not open in process " + a), text(elsewhere, "Fault/faultstring"));
        }
        finally
        {
            own.stop();
            deployment.delete();
            for (String setting : new String[] {"internalDispatcher", "gateway", "sdk", "contentManager"})
            {
                System.setProperty(setting, sharedDispatcher);
            }
        }
        // Checked after the finally block: stopping the dispatcher must end every pre-started
        // process.
        assertTrue(started.stream().noneMatch(ProcessFacade::isAlive));
    }

    private static String within(Document reply, String body)
    {
        // The context element is copied whole, matched by local name whatever its namespace.
        String context = reply.selectSingleNode("//*[local-name()='conversationContext']").asXML();
        // This relies on `envelope(null, ...)` writing a literal `<tracking/>`; if it did not, the
        // replace would change nothing and the request would go without a context.
        return envelope(null, body).replace("<tracking/>", "<tracking>" + context + "</tracking>");
    }

    private static String processOf(Document reply)
    {
        String processID = text(reply, "tracking/conversationContext/processID");
        // An empty `processID` fails the test, with the whole reply as the message.
        assertFalse(processID.isEmpty(), reply.asXML());
        return processID;
    }
}
