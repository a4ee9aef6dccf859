/*
 * Drives each import-wizard bean the way its page does: a request is built with PageRequest and
 * handed to setRequest, doConversation runs, and then the bean's response or fault is read and
 * parsed as JSON or XML. The publishing tests write packages into the shared ContentStore. Later
 * checks read those packages back through CheckPackage, storedModel and ExtractImportSpec.
 * sapPackage publishes the variables package once per JVM behind a static flag, so every test that
 * needs it can call it in any order. The test that sets a system property clears it again in
 * finally.
 */
package com.norbevia.metadataService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.norbevia.metadataService.TestDispatcher.envelope;
import static com.norbevia.metadataService.TestDispatcher.post;
import static com.norbevia.metadataService.TestDispatcher.runSpecification;
import static com.norbevia.metadataService.TestDispatcher.text;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.CAM;
import com.norbevia.developer.schemas.bibus._3.CAMPassport;
import com.norbevia.metadataService.ui.exceptions.UIException;
import com.norbevia.metadataService.ui.jsp.base.BaseMARequestHelper;
import com.norbevia.metadataService.ui.jsp.base.BaseRequestHelper;
import com.norbevia.metadataService.ui.jsp.base.LanguageUtils;
import com.norbevia.metadataService.ui.jsp.importWizard.BrowseHelper;
import com.norbevia.metadataService.ui.jsp.importWizard.CheckPackage;
import com.norbevia.metadataService.ui.jsp.importWizard.EditVariablesHelper;
import com.norbevia.metadataService.ui.jsp.importWizard.ExceptionHandler;
import com.norbevia.metadataService.ui.jsp.importWizard.ExtractImportSpec;
import com.norbevia.metadataService.ui.jsp.importWizard.ImportPublishHelperLinkedNode;
import com.norbevia.metadataService.ui.jsp.importWizard.ImportPublishHelperOLAP;
import com.norbevia.metadataService.ui.jsp.importWizard.ImportPublishHelperSAP;
import com.norbevia.metadataService.ui.jsp.importWizard.SAPProviderLanguagesHelper;
import com.norbevia.metadataService.ui.jsp.importWizard.SAPVariablesHelper;
import com.norbevia.metadataService.ui.jsp.importWizard.UtilitiesHelper;
import com.norbevia.pogo.contentmanager.store.ContentStore;
import com.norbevia.pogo.contentmanager.store.StoredObject;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

/**
 * The import wizard's beans, each made with the request its page gets and driven as the page drives
 * it (doConversation, then the result); their requests go through the dispatcher to the metadata
 * service and the provider child, and to the content store.
 */
class ImportWizardTest
{
    /**
     * Search path of the Samples folder. Every package these tests publish or look up lives under
     * it, and storedModel, exists and ask build their paths from it.
     */
    static final String SAMPLES = "/content/folder[@name='Samples']";

    /** JSON as a page posts it, written with ` for ". */
    static String json(String text)
    {
        // Every backtick is replaced, so values written this way cannot carry a literal backtick.
        return text.replace('`', '"');
    }

    /**
     * One selected relational data source node with expansion set to true. The browse tests post
     * it as nodePath, and one of them strips the expansion key from it to get a node without one.
     */
    static final String BROWSE_SALES_DB = json("{`node`:[{`Name`:`Sales DB`,`Type`:`dataSource`,`dbType`:`relational`,"
            + "`isSystem`:`false`,`expansion`:`true`,`Selected`:`true`}]}");

    /** Makes the bean with the page's request, runs its conversation as the page does and returns the bean. */
    static <T extends BaseRequestHelper> T converse(T bean, HttpServletRequest request)
    {
        // The request comes first because doConversation is given only the names of the token and
        // action fields ("hdr", "action"), and the test pages put their values in this request.
        bean.setRequest(request);
        assertNull(bean.doConversation("hdr", "action"), "a finished conversation gives no token");
        return bean;
    }

    static String credentials(String connection, String user, String password, String persist)
    {
        // Builds the credential XML a page posts. The persist attribute appears only when persist
        // is non-null, and the connection path is always under data source Sales DB. User and
        // password are inserted as given, so a password must already be XML-escaped, as the
        // utilities test does with s&amp;cret.
        return "<credential" + (persist == null ? "" : " persist=\"" + persist + "\"") + "><dataSourceConnection>/dataSource[@name='Sales DB']"
                + "/dataSourceConnection[@name='" + connection + "']</dataSourceConnection><username>" + user + "</username><password>"
                + password + "</password></credential>";
    }

    /**
     * With the v5 data server, getResponse gives the selected node with its direct children only:
     * the SALES catalog is listed but has no children key. getResponseTwoLevels also carries the
     * grandchildren.
     */
    @Test
    void browseGivesTheSelectedDataSourcesChildrenAndTheirChildren() throws Exception
    {
        // Empty user and password for connection Sales DB. The XML goes through encodeCredentials
        // before it is posted as dataSourceCredentials.
        String credentials = UtilitiesHelper.encodeCredentials(credentials("Sales DB", "", "", null));
        BrowseHelper browse = converse(new BrowseHelper(), PageRequest.fields("nodePath", BROWSE_SALES_DB,
                "useV5DataServer", "true", "dataSourceCredentials", credentials).build());
        assertNull(browse.getFault());

        JSONObject node = (JSONObject) JSONObject.parse(browse.getResponse()).get("node");
        assertEquals("Sales DB", node.get("Name"));
        assertEquals("dataSource", node.get("Type"));
        JSONArray children = (JSONArray) node.get("children");
        assertEquals(1, children.size(), browse.getResponse());
        JSONObject catalog = (JSONObject) children.get(0);
        assertEquals("SALES", catalog.get("Name"));
        assertEquals("catalog", catalog.get("Type"));
        assertEquals("[SALES]", catalog.get("uniqueName"));
        assertFalse(catalog.containsKey("children"), browse.getResponse());

        // Reaches the first child of the node's first child in the two-level response, here schema
        // dbo under catalog SALES, whose unique name joins both bracketed names with a dot.
        JSONObject twoLevels = (JSONObject) ((JSONArray) ((JSONObject) JSONObject.parse(browse.getResponseTwoLevels()).get("node")).get("children")).get(0);
        JSONObject schema = (JSONObject) ((JSONArray) twoLevels.get("children")).get(0);
        assertEquals("dbo", schema.get("Name"));
        assertEquals("[SALES].[dbo]", schema.get("uniqueName"));

        // the bean's messages come from the mdsrv bundle
        assertEquals("Default low value", browse.getMessage("MSR_SAP_defaultLow"));

        // a node the browser sends without an expansion key is closed in the spec too
        BrowseHelper plain = converse(new BrowseHelper(), PageRequest.fields("nodePath", BROWSE_SALES_DB.replace(json(",`expansion`:`true`"), ""),
                "useV5DataServer", "true", "dataSourceCredentials", credentials).build());
        // Without the expansion key the browse still succeeds and the node keeps its name; nothing
        // more of this response is checked.
        assertNull(plain.getFault());
        assertEquals("Sales DB", ((JSONObject) JSONObject.parse(plain.getResponse()).get("node")).get("Name"), plain.getResponse());
    }

    /**
     * The same browse with an unknown connection name and useV5DataServer false. The bean keeps no
     * response, only a fault. ExceptionHandler turns that fault into JSON whose messageString
     * names both the data source and the connection.
     */
    @Test
    void aBrowseTheProviderRefusesIsAFaultThatExceptionHandlerWritesAsJSON() throws Exception
    {
        String credentials = UtilitiesHelper.encodeCredentials(credentials("No such connection", "", "", null));
        BrowseHelper browse = converse(new BrowseHelper(), PageRequest.fields("nodePath", BROWSE_SALES_DB,
                "useV5DataServer", "false", "dataSourceCredentials", credentials).build());
        assertNull(browse.getResponse());
        assertNotNull(browse.getFault());

        JSONObject fault = JSONObject.parse(ExceptionHandler.getExceptionString(browse.getFault(), browse));
        assertEquals("The data source \"Sales DB\" has no connection \"No such connection\".", fault.get("messageString"));
        String trace = (String) fault.get("stackTrace");
        // The trace is written for HTML: lines end in <br> and no newline is left.
        assertTrue(trace.contains("AxisFault<br>") && !trace.contains("\n"), trace);
        // This fault's JSON carries no isCAM key at all, not even a false one.
        assertFalse(fault.containsKey("isCAM"));
    }

    @Test
    void aConversationResumedWithItsTokenGoesOnToItsResultOrIsCancelled() throws Exception
    {
        // This bean is only set up to build its request body; its conversation is never run.
        BrowseHelper first = new BrowseHelper();
        first.setRequest(PageRequest.fields("nodePath", BROWSE_SALES_DB, "useV5DataServer", "true").build());
        // The run specification text the bean would send. Below it is reused to start
        // conversations outside any bean.
        String browse = first.buildRequestBody().getValue().get_value();
        // a conversation that answered "working" at first (threshold 0), resumed by the page with its token
        String working = text(post(envelope(null, runSpecification(browse, 0)), 200), "tracking/conversationContext/id");
        BrowseHelper resumed = converse(new BrowseHelper(), PageRequest.fields("nodePath", BROWSE_SALES_DB,
                "useV5DataServer", "true", "hdr", token(working)).build());
        assertNull(resumed.getFault());
        // The resumed bean ends with the browse result, which names the SALES catalog.
        assertTrue(resumed.getResponse().contains("\"Name\":\"SALES\""), resumed.getResponse());

        // A second, separate conversation, so cancelling it leaves the one resumed above
        // untouched.
        String cancelled = text(post(envelope(null, runSpecification(browse, 0)), 200), "tracking/conversationContext/id");
        BrowseHelper cancel = converse(new BrowseHelper(), PageRequest.fields("nodePath", BROWSE_SALES_DB,
                "useV5DataServer", "true", "hdr", token(cancelled), "action", "cancel").build());
        assertNull(cancel.getFault());
        // A cancelled conversation ends with neither a result nor a fault.
        assertNull(cancel.getResponse());
    }

    /** The page's token: the Java-serialized biBusHeader of the conversation, base64. */
    static String token(String conversationId) throws Exception
    {
        CAMPassport passport = new CAMPassport();
        passport.setId("p1");
        CAM cam = new CAM();
        cam.setCAMPassport(passport);
        BiBusHeader header = new BiBusHeader();
        header.setCAM(cam);
        // Only the tracking carries the conversation id; the CAM part holds a passport with id p1.
        header.setTracking(TestDispatcher.tracking(conversationId));
        return TestDispatcher.token(header);
    }

    @Test
    void providerLanguagesAreTheDataSourcesLanguagesThatTheConfigurationKnows() throws Exception
    {
        // Sales DB has en and de; the configuration's content locales have no de
        SAPProviderLanguagesHelper languages = converse(new SAPProviderLanguagesHelper(),
                PageRequest.fields("datasource", "Sales DB", "useV5DataServer", "false").build());
        assertNull(languages.getFault());
        JSONArray lang = (JSONArray) JSONObject.parse(languages.getResponse()).get("lang");
        // Of en and de, only en remains, with English as its display name.
        assertEquals(1, lang.size());
        assertEquals("en", ((JSONObject) lang.get(0)).get("localeId"));
        assertEquals("English", ((JSONObject) lang.get(0)).get("localeName"));
    }

    /**
     * Shared publish parameters: v5 data server on and design locale en. The OLAP and linked-node
     * publishes use them, while the SAP publish passes its own.
     */
    static final String PUBLISH_PARAMETERS = json("{`params`:{`UseV5DataServer`:`true`,`designLocale`:`en`}}");

    static String packageInfo(String name)
    {
        // The package is always placed in SAMPLES with a fixed description and screen tip. The
        // OLAP test finds that description in the stored model as an en description.
        return json("{`pkgInfo`:{`Location`:`" + SAMPLES + "`,`Name`:`" + name + "`,`Description`:`From the wizard`,`ScreenTip`:`Tip`}}");
    }

    static String storedModel(String packageName)
    {
        // Queries the content store directly rather than through a bean, so the check sees what
        // was written. It returns the model property of the first model found, or null when the
        // package has none.
        List<StoredObject> models = ContentStore.getInstance().find(SAMPLES + "/package[@name='" + packageName + "']/model");
        return models.isEmpty() ? null : models.get(0).getProperty("model");
    }

    static boolean exists(String packageName) throws Exception
    {
        CheckPackage check = new CheckPackage();
        // Asks CheckPackage the way its page does, with location and name as request fields. The
        // test fails if the check leaves a fault.
        check.setRequest(PageRequest.fields("packageLocation", SAMPLES, "packageName", packageName).build());
        boolean found = check.checkIfPackageExists();
        assertNull(check.getFault());
        return found;
    }

    /**
     * Static, so the SAP package is published once per test JVM by whichever test asks first.
     * sapPackage is synchronized so two callers cannot both publish.
     */
    private static boolean s_sapPublished;

    /** The variables package of the wizard, published once (with ZREGION's variables and its import spec). */
    static synchronized String sapPackage() throws Exception
    {
        // Later calls skip the publish and only return the name.
        if (!s_sapPublished)
        {
            // A CV data source whose catalog 0SALES has one selected cube, 0SALES_Q001. The
            // parameters ask for languages en and de and no v5 data server. Later tests see these
            // as <locale>de</locale> in the stored model and as a false UseV5DataServer package
            // property.
            ImportPublishHelperSAP sap = converse(new ImportPublishHelperSAP(), PageRequest.fields(
                    "importSpec", json("{`node`:[{`Name`:`Sales Cube Vars`,`Type`:`dataSource`,`dbType`:`CV`,`Value`:`partial`,`isSystem`:`false`,"
                            + "`dualStructures`:`false`,`children`:[{`Name`:`0SALES`,`Type`:`catalog`,`Value`:`partial`,`uniqueName`:`[0SALES]`,"
                            + "`children`:[{`Name`:`0SALES_Q001`,`Type`:`cube`,`Value`:`true`,`uniqueName`:`[0SALES].[0SALES_Q001]`}]}]}]}"),
                    "parameters", json("{`params`:{`UseV5DataServer`:`false`,`designLocale`:`en`,`languages`:[`en`,`de`],"
                            + "`ObjectName`:`ShortName`,`ObjectLayout`:`true`}}"),
                    "packageInfo", packageInfo("Wizard Vars")).build());
            assertNull(sap.getFault());
            assertTrue(sap.getResponse().contains("type=\"Publish\""), sap.getResponse());
            // The flag is set only after the asserts pass, so a failed publish is tried again by
            // the next caller.
            s_sapPublished = true;
        }
        return "Wizard Vars";
    }

    /**
     * Publishes one package with each publish helper and checks each through CheckPackage and its
     * stored model text. In the OLAP spec only Revenue has Value true, so Inventory must not
     * appear in the model at all.
     */
    @Test
    void importPublishHelpersPublishPackagesThatCheckPackageFinds() throws Exception
    {
        assertFalse(exists("Wizard Cubes"));
        ImportPublishHelperOLAP olap = converse(new ImportPublishHelperOLAP(), PageRequest.fields(
                "importSpec", json("{`node`:[{`Name`:`Sales Cubes`,`Type`:`dataSource`,`dbType`:`olap`,`Value`:`partial`,`children`:["
                        + "{`Name`:`Sales`,`Type`:`catalog`,`Value`:`partial`,`uniqueName`:`[Sales]`,`children`:["
                        + "{`Name`:`Revenue`,`Type`:`cube`,`Value`:`true`,`uniqueName`:`[Sales].[Revenue]`},"
                        + "{`Name`:`Inventory`,`Type`:`cube`,`Value`:`false`,`uniqueName`:`[Sales].[Inventory]`}]}]}]}"),
                "parameters", PUBLISH_PARAMETERS, "packageInfo", packageInfo("Wizard Cubes")).build());
        assertNull(olap.getFault());
        assertTrue(exists("Wizard Cubes"));
        String cubes = storedModel("Wizard Cubes");
        assertTrue(cubes.contains("<cubePath>[Sales].[Revenue]</cubePath>") && !cubes.contains("Inventory"), cubes);
        assertTrue(cubes.contains("<description locale=\"en\">From the wizard</description>"), cubes);

        // sapPackage either publishes here or reuses an earlier publish.
        assertTrue(exists(sapPackage()));
        String bw = storedModel(sapPackage());
        assertTrue(bw.contains("<cubePath>[0SALES].[0SALES_Q001]</cubePath>"), bw);
        assertTrue(bw.contains("<property name=\"SAP BW Variables\">"), bw);
        assertTrue(bw.contains("<locale>de</locale>"), bw);

        // The linked-node spec has one node object rather than an array, and the model it stores
        // refers to the data source by name through a cmDataSource connection.
        ImportPublishHelperLinkedNode linked = converse(new ImportPublishHelperLinkedNode(), PageRequest.fields(
                "importSpec", json("{`node`:{`Name`:`Sales DB`,`dbType`:`relational`}}"),
                "parameters", PUBLISH_PARAMETERS, "packageInfo", packageInfo("Wizard Linked")).build());
        assertNull(linked.getFault());
        assertTrue(exists("Wizard Linked"));
        assertTrue(storedModel("Wizard Linked").contains("<connection name=\"cmDataSource\" value=\"Sales DB\"/>"), storedModel("Wizard Linked"));

        // A name that was never published is reported as missing.
        assertFalse(exists("Wizard Nothing"));
        CheckPackage check = new CheckPackage();
        check.setRequest(PageRequest.fields().build());
        // The name holds both an apostrophe and a double quote. The two-argument check refuses it
        // with a UIException whose message repeats the name.
        UIException refused = assertThrows(UIException.class, () -> check.checkIfPackageExists("a'b\"c", SAMPLES));
        assertEquals("The package name a'b\"c cannot contain both single and double quotation marks.", refused.getMessage());
    }

    static <T extends BaseMARequestHelper> T ask(T bean, String packageName) throws Exception
    {
        // Like converse, but for beans that find a package by location and name. It also fails on
        // a fault, and it returns the bean for its result getter.
        bean.setRequest(PageRequest.fields("packageLocation", SAMPLES, "packageName", packageName).build());
        assertNull(bean.doConversation("hdr", "action"), "a finished conversation gives no token");
        assertNull(bean.getFault());
        return bean;
    }

    /**
     * Edits ZREGION's defaultLow in the published SAP package, then reads the variables back
     * through SAPVariablesHelper. It also cancels a conversation from its token and extracts the
     * import spec that the publish stored.
     */
    @Test
    void editedVariablesAndTheImportSpecComeBackFromTheReportService() throws Exception
    {
        String pkg = sapPackage();
        // The variables JSON has a null entry after defaultLow in children, and the edit still
        // succeeds.
        EditVariablesHelper edit = converse(new EditVariablesHelper(), PageRequest.fields("modelPath", SAMPLES + "/package[@name='" + pkg + "']/model",
                "variables", json("{`dataSource`:[{`name`:`Sales Cube Vars`,`variables`:[{`name`:`ZREGION`,`children`:[{`name`:`defaultLow`,`value`:`US`},null]}]}]}")).build());
        assertNull(edit.getFault());
        // The response is XML whose root is exactly an output element holding status success.
        assertEquals("<output><status>success</status></output>", DocumentHelper.parseText(edit.getResponse()).getRootElement().asXML());

        JSONArray dataSources = (JSONArray) JSONObject.parse(ask(new SAPVariablesHelper(), pkg).getResponse()).get("dataSource");
        assertEquals(1, dataSources.size());
        JSONObject dataSource = (JSONObject) dataSources.get(0);
        assertEquals("Sales Cube Vars", dataSource.get("name"));
        JSONObject variable = (JSONObject) ((JSONArray) dataSource.get("variables")).get(0);
        assertEquals("ZREGION", variable.get("name"));
        JSONArray properties = (JSONArray) variable.get("children");
        // All five properties come back in this order, although only defaultLow was edited.
        assertEquals(List.of("defaultLow", "defaultHigh", "promptType", "showKeyAndCaption", "isKeyDate"),
                properties.stream().map(p -> ((JSONObject) p).get("name")).toList());
        JSONObject defaultLow = (JSONObject) properties.get(0);
        assertEquals("US", defaultLow.get("value"));
        // displayName is the same bundle text that the browse test reads for MSR_SAP_defaultLow.
        assertEquals("Default low value", defaultLow.get("displayName"));
        // the page's Cancel ends the conversation of its token
        SAPVariablesHelper cancel = new SAPVariablesHelper();
        // The token carries a conversation id of its own. Cancel returns no token and records no
        // fault.
        cancel.setRequest(PageRequest.fields("packageLocation", SAMPLES, "packageName", pkg, "hdr", token("report-conversation"), "action", "cancel").build());
        assertNull(cancel.doConversation("hdr", "action"));
        assertNull(cancel.getFault());

        JSONObject root = (JSONObject) JSONObject.parse(ask(new ExtractImportSpec(), pkg).getJSONImportSpec()).get("node");
        assertEquals("Sales Cube Vars", root.get("Name"));
        // The data source was only partly selected, so the extracted spec marks it partial and
        // marks the chosen cube true.
        assertEquals("partial", root.get("Selected"));
        JSONObject catalog = (JSONObject) ((JSONArray) root.get("children")).get(0);
        JSONObject cube = (JSONObject) ((JSONArray) catalog.get("children")).get(0);
        assertEquals("0SALES_Q001", cube.get("Name"));
        assertEquals("true", cube.get("Selected"));

        // a package that the wizard did not import has no import spec
        ExtractImportSpec other = ask(new ExtractImportSpec(), "Sales Demo");
        // Sales Demo comes from the example store rather than the wizard, so getJSONImportSpec
        // throws with this message.
        assertEquals("Package does not support edit", assertThrows(RuntimeException.class, other::getJSONImportSpec).getMessage());
    }

    @Test
    void utilitiesReadTheLimitsStoreCredentialsAndModelOptions() throws Exception
    {
        UtilitiesHelper utilities = new UtilitiesHelper();
        // maxcubes is read from a system property. It is set to 4 here and cleared in finally so
        // it does not reach other tests. Without a property of their own, maxInfoQueries is 5 and
        // the OLAP DQM flag is false.
        System.setProperty("com.ibm.norbevia.metadatauiservice.sap.maxcubes", "4");
        try
        {
            utilities.setRequest(PageRequest.fields().build());
            assertEquals(4, utilities.getMaxCubes());
            assertEquals(5, utilities.getMaxInfoQueries());
            assertFalse(utilities.getOlapDQMFlag());
        }
        finally
        {
            System.clearProperty("com.ibm.norbevia.metadatauiservice.sap.maxcubes");
        }

        // The password is written XML-escaped, as the credential XML carries it.
        String stored = credentials("Sales DB", "ann", "s&amp;cret", "true");
        // No current credentials; the new credential XML is posted encoded in
        // newcredentials_password.
        utilities.setRequest(PageRequest.fields("current_credentials", "",
                "newcredentials_password", UtilitiesHelper.encodeCredentials(stored)).build());
        // updateCredentials returns the credential XML exactly as it was before encoding.
        assertEquals(stored, utilities.updateCredentials());
        // The stored credential's name joins the data source and connection names, both Sales DB
        // here. Its credentials property keeps only the username and password.
        StoredObject credential = ContentStore.getInstance().find("~/dataSourceCredential[@name='Sales DBSales DB']").get(0);
        assertEquals("Sales DB", credential.getProperty("dataSourceName"));
        assertEquals("<credential><username>ann</username><password>s&amp;cret</password></credential>", credential.getProperty("credentials"));

        // the wizard page sets the query stack of a package it published, then reads it back
        sapPackage();
        String path = SAMPLES + "/package[@name='Wizard Vars']";
        HttpServletRequest request = PageRequest.fields("option", "queryStack", "value", "queryService").build();
        utilities.setRequest(request);
        // The package was published with UseV5DataServer false. Setting option queryStack to
        // queryService makes the property read true.
        assertFalse(utilities.GetPackageProperty_UseV5DataServer(utilities.getPassport(), path));
        utilities.SetModelOption(path, request.getParameter("option"), request.getParameter("value"));
        assertTrue(utilities.GetPackageProperty_UseV5DataServer(utilities.getPassport(), path));
    }

    @Test
    void baseHelperAndLanguageUtilsTakeTheLocalesFromTheCRNCookie() throws Exception
    {
        LanguageUtils languages = new LanguageUtils();
        // The cookie's URL-encoded value carries content locale fr and product locale en. Both
        // getters below read them from it.
        languages.setRequest(PageRequest.fields().cookie("CRN", "contentLocale%3Dfr%26productLocale%3Den").build());
        assertEquals("fr", languages.getContentLocale());
        assertEquals("en", languages.getProductLocale());
        assertFalse(languages.isLocaleBiDi());
        assertEquals("/p2pd/servlet/dispatch", languages.getGateway());
        assertEquals("p1", languages.getPassport());
        assertEquals("Default high value", languages.getMessage("MSR_SAP_defaultHigh"));
        assertEquals("The package name x cannot contain both single and double quotation marks.",
                languages.getMessageWithParams("MSR_SAP_invalidPackageName", "x"));

        // ids without a region, sorted by their names in the content locale
        JSONArray lang = (JSONArray) JSONObject.parse(languages.getLocales()).get("lang");
        assertEquals(List.of("anglais", "français", "japonais"), lang.stream().map(l -> ((JSONObject) l).get("localeName")).toList());
        // The ids follow the same order as the names.
        assertEquals(List.of("en", "fr", "ja"), lang.stream().map(l -> ((JSONObject) l).get("localeId")).toList());
        // getSupportedLocales maps each id to its display name in the content locale.
        assertEquals("français", languages.getSupportedLocales().get("fr"));
    }
}
