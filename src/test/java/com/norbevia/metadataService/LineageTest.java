/*
 * Posts lineage requests to the metadata service and checks the object graph that comes back. Each
 * object is found by its id attribute, and parentRef and transformation/objectRef link it to its
 * parent and to the object it comes from. lineageRequest builds the request XML, and modelItem and
 * dataItem build the params of one objectQuery. object and objects find response objects by id
 * whatever their namespace. Faults come back with status 500 and are checked by faultcode and
 * faultstring.
 */
package com.norbevia.metadataService;

import static com.norbevia.metadataService.TestDispatcher.envelope;
import static com.norbevia.metadataService.TestDispatcher.escape;
import static com.norbevia.metadataService.TestDispatcher.message;
import static com.norbevia.metadataService.TestDispatcher.post;
import static com.norbevia.metadataService.TestDispatcher.result;
import static com.norbevia.metadataService.TestDispatcher.runSpecification;
import static com.norbevia.metadataService.TestDispatcher.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Node;
import org.junit.jupiter.api.Test;

/** Lineage and data-source queries on the example store and models (configuration/contentstore.xml). */
class LineageTest
{
    /**
     * The package every lineage test starts from. Its search path is also the id of the package
     * object in the response.
     */
    static final String PACKAGE = "/content/folder[@name='Samples']/package[@name='Sales Demo']";
    static final String REPORT = PACKAGE + "/report[@name='Revenue']";

    static String lineageRequest(String searchPath, String... objectQueries)
    {
        // A version 1.0 request. The search path is XML-escaped into a connection param, and each
        // object query gets an id from 1 upward in argument order.
        StringBuilder request = new StringBuilder("<lineageRequest version=\"1.0\">");
        // Passing null leaves out the connection, which the mistakes test uses to get the missing
        // searchPath fault.
        if (searchPath != null)
        {
            request.append("<connection><param name=\"searchPath\">").append(escape(searchPath)).append("</param></connection>");
        }
        for (int i = 0; i < objectQueries.length; i++)
        {
            // The query text is appended raw, so modelItem and dataItem must give well-formed
            // params.
            request.append("<objectQuery id=\"").append(i + 1).append("\">").append(objectQueries[i]).append("</objectQuery>");
        }
        return request.append("</lineageRequest>").toString();
    }

    static String modelItem(String ref)
    {
        // The ref is inserted unescaped, so it must not hold XML special characters.
        return "<param name=\"modelItemRef\">" + ref + "</param>";
    }

    static String dataItem(String query, String item)
    {
        return "<param name=\"queryName\">" + query + "</param><param name=\"dataItemName\">" + item + "</param>";
    }

    static Node object(Document response, String id)
    {
        // local-name() matches the element whatever its namespace prefix. The id goes in double
        // quotes so search paths with apostrophes still match, so an id must not hold a double
        // quote.
        Node object = response.selectSingleNode("//*[local-name()='object'][@id=\"" + id + "\"]");
        // On failure the whole response goes into the message, so the test output shows what came
        // back.
        assertNotNull(object, id + " in " + response.asXML());
        return object;
    }

    static List<Node> objects(Document response, String id)
    {
        // The same match as object, but it returns every match without asserting, so tests can
        // count duplicates.
        return response.selectNodes("//*[local-name()='object'][@id=\"" + id + "\"]");
    }
    @Test
    void packageItemLeadsThroughItsTransformationToTheDataSource() throws Exception
    {
        // Traces a package item up its parents (the package, [Sales], [Sales].[Products]) and
        // through its transformation to the database-layer column and the sales_warehouse data
        // source.
        Document response = result(lineageRequest(PACKAGE, modelItem("[Sales].[Products].[Product line]")));
        assertEquals("[Sales].[Products].[Product line]", response.valueOf("//*[local-name()='queryResult']/*[local-name()='objectRef']"));
        assertEquals("package", object(response, PACKAGE).valueOf("*[local-name()='type']"));
        assertEquals(PACKAGE, object(response, "[Sales]").valueOf("*[local-name()='parentRef']"));
        assertEquals("[Sales]", object(response, "[Sales].[Products]").valueOf("*[local-name()='parentRef']"));
        Node item = object(response, "[Sales].[Products].[Product line]");
        assertEquals("[Database Layer].[PRODUCT].[PRODUCT_LINE]", item.valueOf("*[local-name()='transformation']/*[local-name()='objectRef']"));
        object(response, "[Database Layer].[PRODUCT].[PRODUCT_LINE]");
        assertEquals("dataSource", object(response, "[sales_warehouse]").valueOf("*[local-name()='type']"));

        // a data-source query subject leads to its data source as its items do
        Document subject = result(lineageRequest(PACKAGE, modelItem("[Database Layer].[PRODUCT]")));
        assertEquals("[sales_warehouse]", object(subject, "[Database Layer].[PRODUCT]").valueOf("*[local-name()='transformation']/*[local-name()='objectRef']"));
        object(subject, "[sales_warehouse]");
    }

    @Test
    void modelPathAndTwoObjectQueriesIncludingAShortcutInOneRequest() throws Exception
    {
        // Two object queries against the model path in one request. Both items share the parent
        // [Sales].[Products], which must appear only once in the response.
        Document response = post(envelope(null, lineageRequest(PACKAGE + "/model[@name='model']",
                modelItem("[Sales].[Products].[Product line]"), modelItem("[Sales].[Products].[Product number]"))), 200);
        assertEquals(2, response.selectNodes("//*[local-name()='queryResult']").size());
        Node number = object(response, "[Sales].[Products].[Product number]");
        assertEquals("[Sales].[Product table].[PRODUCT_NUMBER]", number.valueOf("*[local-name()='transformation']/*[local-name()='objectRef']"));
        // The column object's name is the last bracketed part of its id, without brackets.
        assertEquals("PRODUCT_NUMBER", object(response, "[Sales].[Product table].[PRODUCT_NUMBER]").valueOf("*[local-name()='name']"));
        assertEquals(1, objects(response, "[Sales].[Products]").size());
    }

    @Test
    void reportDataItemThroughTheReportItsViewVersionAndOutput() throws Exception
    {
        String version = REPORT + "/reportVersion[@name='2024-01-31T09:00:00.000Z']";
        // The same two data items are traced from the report, a report view, a report version and
        // that version's HTML output. Each start must resolve to the same base report, and the
        // path is passed as the message so a failure shows which start broke.
        for (String path : new String[] {REPORT, PACKAGE + "/reportView[@name='Revenue view']", version, version + "/output[@name='HTML']"})
        {
            Document response = post(envelope(null, lineageRequest(path, dataItem("Query1", "Product line"), dataItem("Query1", "Product number"))), 200);
            assertEquals("baseReport", object(response, REPORT).valueOf("*[local-name()='type']"), path);
            assertEquals("query", object(response, "[Report].[Query1]").valueOf("*[local-name()='type']"));
            Node item = object(response, "[Report].[Query1].[Product line]");
            assertEquals("[Sales].[Products].[Product line]", item.valueOf("*[local-name()='transformation']/*[local-name()='objectRef']"));
            object(response, "[Database Layer].[PRODUCT].[PRODUCT_LINE]");
            object(response, "[Sales].[Product table].[PRODUCT_NUMBER]");
        }
    }

    @Test
    void querySetWithoutAStoredReport() throws Exception
    {
        // &lt;&gt; keeps the filter's <> legal inside the query set XML. The whole set is escaped
        // once more when it goes into V5QuerySet.
        String querySet = "<querySet><modelPath>" + PACKAGE + "/model[@name='model']</modelPath><queries><query name=\"Query1\">"
                + "<selection><dataItem name=\"PL\"><expression>[Sales].[Products].[Product line]</expression></dataItem>"
                + "<dataItem name=\"Both\"><expression>[PL] || [Sales].[Products].[Product number]</expression></dataItem></selection>"
                + "<detailFilters><detailFilter><filterExpression>[Sales].[Product table].[PRODUCT_LINE] &lt;&gt; 'Golf'</filterExpression>"
                + "</detailFilter></detailFilters></query></queries></querySet>";
        // The query set is sent inline instead of a stored report. Its items get ids under
        // [Report].[Query1], and the detail filter is traced as item [detailFilter].[1].
        String request = "<lineageRequest><V5QuerySet>" + escape(querySet)
                + "</V5QuerySet><objectQuery id=\"1\">" + dataItem("Query1", "Both") + "</objectQuery></lineageRequest>";
        Document response = post(envelope(null, request), 200);
        assertEquals("[Report].[Query1].[Both]", response.valueOf("//*[local-name()='queryResult']/*[local-name()='objectRef']"));
        assertEquals("[Report]", object(response, "[Report].[Query1]").valueOf("*[local-name()='parentRef']"));
        object(response, "[Report].[Query1].[PL]");
        // Product line is reached both through PL and directly, yet it is listed only once.
        assertEquals(1, objects(response, "[Sales].[Products].[Product line]").size());
        object(response, "[Sales].[Products].[Product number]");
        assertEquals("[Sales].[Product table].[PRODUCT_LINE]", object(response, "[Report].[Query1].[detailFilter].[1]")
                .valueOf("*[local-name()='transformation']/*[local-name()='objectRef']"));
        object(response, "[Sales].[Product table].[PRODUCT_LINE]");
        // With no stored report, the package is placed under the [Report] object.
        assertEquals("[Report]", object(response, PACKAGE).valueOf("*[local-name()='parentRef']"));
    }

    @Test
    void dataSourcesOfAModelAndNoLineageForROLAP() throws Exception
    {
        // queryModelDataSources lists the model's data source with its name, interface and source
        // type.
        Document sources = post(envelope(null, "<queryModelDataSources><input><cmSearchPath>" + PACKAGE
                + "/model[@name='model']</cmSearchPath></input></queryModelDataSources>"), 200);
        assertEquals("sales_warehouse", text(sources, "output/dataSource/cmDataSource"));
        assertEquals("OR", text(sources, "output/dataSource/interface"));
        assertEquals("regular", text(sources, "output/dataSource/sourceType"));
        Document rolap = post(envelope(null, lineageRequest("/content/folder[@name='Samples']/package[@name='ROLAP Cubes']",
                modelItem("[Cubes]"))), 500);
        assertEquals("SOAP-ENV:Client", text(rolap, "Fault/faultcode"));
        assertEquals(message("MSR_LIN_NoROLAPLineage", "objectQuery"), text(rolap, "Fault/faultstring"));
    }

    @Test
    void mistakesGiveTheirFaults() throws Exception
    {
        // Three mistakes each give a 500 fault: no searchPath, an unknown package path, and a
        // package whose lineage is not allowed, whose fault text mentions canUseLineage.
        Document noPath = post(envelope(null, lineageRequest(null, modelItem("[Sales]"))), 500);
        assertEquals(message("MSR_API_MissingParameter", "searchPath"), text(noPath, "Fault/faultstring"));
        String missing = "/content/package[@name='Missing']";
        Document unknown = post(envelope(null, lineageRequest(missing, modelItem("[Sales]"))), 500);
        assertEquals(message("MSR_LIN_ModelConnectError", missing), text(unknown, "Fault/faultstring"));
        Document denied = post(envelope(null, lineageRequest("/content/folder[@name='Samples']/package[@name='No Lineage']",
                modelItem("[Sales]"))), 500);
        assertEquals("SOAP-ENV:Client", text(denied, "Fault/faultcode"));
        assertTrue(text(denied, "Fault/faultstring").contains("canUseLineage"));
    }

}
