/*
 * Tests the model diff, both through the service and through `ModelDiff.main`, and tests `fmEdit`
 * on stored sample packages. Request bodies are plain strings built from search paths. Replies
 * carry the report as text, which is parsed and searched by record kind, guid and property name.
 * The `fmEdit` tests change the Edit Demo model and then diff it against V1 to see what was saved.
 */
package com.norbevia.metadataService;

import static com.norbevia.metadataService.TestDispatcher.envelope;
import static com.norbevia.metadataService.TestDispatcher.message;
import static com.norbevia.metadataService.TestDispatcher.post;
import static com.norbevia.metadataService.TestDispatcher.result;
import static com.norbevia.metadataService.TestDispatcher.runSpecification;
import static com.norbevia.metadataService.TestDispatcher.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.metadataService.command.modelDiff.ModelDiff;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Model diff (service and command line) and fmEdit on the example store's Diff Demo and Edit Demo packages. */
class ModelDiffTest
{
    static final String DEMO = "/content/folder[@name='Samples']/package[@name='Diff Demo']";
    static final String V1 = DEMO + "/model[@name='v1']";
    static final String V2 = DEMO + "/model[@name='v2']";
    static final String EDIT = "/content/folder[@name='Samples']/package[@name='Edit Demo']/model[@name='model']";
    /**
     * A guid prefix that is one digit short; each test object's guid is this prefix plus one
     * digit, so `GUID + "5"` names the query item whose usage and description differ.
     */
    static final String GUID = "5d0e7a10-0000-4000-8000-00000000000";
    // The XPath EditVariablesHelper writes for a variable's property, and one to a query item's usage.
    static final String VARIABLE = "/bus:project/bus:dataSources/bus:dataSource[bus:name='sales_vars']/bus:property[@name='SAP BW Variables']"
            + "/bus:property[@name = 'Fiscal year']/bus:property[@name='defaultLow']";
    /**
     * Selects the usage of the query item whose guid ends in 5.
     */
    static final String USAGE = "/bus:project/bus:namespace/bus:querySubject/bus:queryItem[bus:guid='" + GUID + "5']/bus:usage";

    static String modelDiff(String oldModel, String newModel)
    {
        // The search paths are inserted as element text without escaping; their predicates use
        // apostrophes, which need no escaping there.
        return "<modelDiff><Arguments><oldModel>" + oldModel + "</oldModel><newModel>" + newModel + "</newModel></Arguments></modelDiff>";
    }

    static String fmEdit(String model, String... xpathValues)
    {
        StringBuilder request = new StringBuilder("<fmEdit><model>").append(model).append("</model>");
        // The varargs are read as xpath and value pairs. An odd count makes `xpathValues[i + 1]`
        // throw `ArrayIndexOutOfBoundsException`.
        for (int i = 0; i < xpathValues.length; i += 2)
        {
            request.append("<setValue><xpath>").append(xpathValues[i]).append("</xpath><value>").append(xpathValues[i + 1]).append("</value></setValue>");
        }
        return request.append("</fmEdit>").toString();
    }

    /** The report text of the service's answer. */
    static String diffReport(String oldModel, String newModel) throws Exception
    {
        // The report comes back as the text of the body, so callers parse it again.
        return text(post(envelope(null, modelDiff(oldModel, newModel)), 200), "Envelope/Body");
    }

    static Element record(Element report, String kind, String guid, String property)
    {
        // Returns the first record of the given kind whose guid matches and, when `property` is
        // not null, whose `propertyName` also matches. It returns null if no record matches.
        for (Element record : report.elements(kind))
        {
            if (record.elementText("guid").equals(guid) && (property == null || property.equals(record.elementText("propertyName"))))
            {
                return record;
            }
        }
        return null;
    }

    @Test
    void diffOfTwoStoredModelsMatchesObjectsByGuid() throws Exception
    {
        Element report = DocumentHelper.parseText(diffReport(V1, V2)).getRootElement();
        assertEquals("ModelDiff", report.getName());

        // Guid 7 exists only in v2, so it is reported as added, with its v2 ID and its change
        // comment.
        Element added = record(report, "modelObjectAdded", GUID + "7", null);
        assertNotNull(added, report.asXML());
        assertEquals("queryItem", added.elementText("objectType"));
        assertEquals("[Model].[Products].[Quantity]", added.elementText("objectIDNewModel"));
        assertEquals("New", added.elementText("lastChangedComment"));
        Element deleted = record(report, "modelObjectDeleted", GUID + "6", null);
        assertEquals("[Model].[Camping products]", deleted.elementText("objectIDOldModel"));

        // Property records are keyed by guid plus property name, for example the `screenTip` added
        // to object 3.
        assertEquals("Products and their families", record(report, "PropertyAdded", GUID + "3", "screenTip").elementText("propertyNewValue"));
        assertEquals("Product code", record(report, "PropertyDeleted", GUID + "5", "description").elementText("propertyOldValue"));
        Element usage = record(report, "PropertyChanged", GUID + "5", "usage");
        assertEquals("identifier", usage.elementText("propertyOldValue"));
        assertEquals("attribute", usage.elementText("propertyNewValue"));
        assertEquals("2024-02-15T10:00:00", usage.elementText("lastChangedDate"));

        // a renamed object keeps its guid: its name in the design locale and its ID change
        Element name = record(report, "PropertyChanged", GUID + "4", "name[en]");
        assertTrue(name.elementText("propertyOldValue").contains(">Product line<"), name.asXML());
        assertTrue(name.elementText("propertyNewValue").contains(">Product family<"), name.asXML());
        assertEquals("[Model].[Products].[Product line]", name.elementText("objectIDOldModel"));
        assertEquals("[Model].[Products].[Product family]", name.elementText("objectIDNewModel"));

        // unchanged objects give no record
        assertEquals(0, report.selectNodes("*[guid='" + GUID + "1' or guid='" + GUID + "2']").size(), report.asXML());
    }

    @Test
    void commandLineWritesTheSameReportToTheFile(@TempDir Path folder) throws Exception
    {
        Path reportFile = folder.resolve("diff.xml");
        // The arguments are the output file, then the old model, then the new model.
        ModelDiff.main(new String[] { reportFile.toString(), V1, V2 });
        // The file must match the service's report text character for character.
        assertEquals(diffReport(V1, V2), new String(Files.readAllBytes(reportFile), StandardCharsets.UTF_8));
    }

    @Test
    void modelsWithoutGuidsOrPathsWithoutModelAreRefused() throws Exception
    {
        // The Sales Demo model has no guids to match on, so the diff is refused.
        Document noGuids = post(envelope(null, modelDiff(V1, "/content/folder[@name='Samples']/package[@name='Sales Demo']/model[@name='model']")), 500);
        assertTrue(text(noGuids, "Fault/faultstring").contains("No model objects with a guid"), noGuids.asXML());
        // A path to a model that does not exist gives a fault that names the missing model, v9.
        Document noModel = post(envelope(null, modelDiff(V1, DEMO + "/model[@name='v9']")), 500);
        assertTrue(text(noModel, "Fault/faultstring").contains("v9"), noModel.asXML());
    }

    @Test
    void fmEditAsTheImportWizardSendsItChangesTheStoredModel() throws Exception
    {
        // A single request sets the variable's default low value and changes the query item's
        // usage.
        Document result = result(fmEdit(EDIT, VARIABLE, "2024", USAGE, "fact"));
        assertEquals("success", result.valueOf("/output/status"));

        // Diffing V1 against the edited model shows that the usage edit was stored.
        Element usage = record(DocumentHelper.parseText(diffReport(V1, EDIT)).getRootElement(), "PropertyChanged", GUID + "5", "usage");
        assertEquals("identifier", usage.elementText("propertyOldValue"));
        assertEquals("fact", usage.elementText("propertyNewValue"));

        // the variable's stored value is 2024 now: an edit that selects it only with that value succeeds
        Document again = post(envelope(null, fmEdit(EDIT, VARIABLE + "[.='2024']", "2024")), 200);
        assertEquals("success", text(again, "Body/output/status"));
    }

    @Test
    void refusedXPathGivesItsMessageAndSavesNothing() throws Exception
    {
        // The second XPath calls `document()` and is refused. The diff that follows shows that the
        // first edit, which sets usage to dimension, was not saved either.
        Document refused = post(envelope(null, fmEdit(EDIT, USAGE, "dimension", "document('x')//bus:usage", "fact")), 500);
        assertEquals(message("MSR_LIN_MaliciousXPath"), text(refused, "Fault/faultstring"));
        assertFalse(diffReport(V1, EDIT).contains("dimension"));
    }

    @Test
    void xpathThatSelectsNothingGivesAFault() throws Exception
    {
        String nothing = "/bus:project/bus:dataSources/bus:dataSource[bus:name='none']/bus:cmDataSource";
        // The fault surfaces as HTTP 500 even when the edit is sent through `runSpecification`.
        Document fault = post(envelope(null, runSpecification(fmEdit(EDIT, nothing, "x"), 5)), 500);
        assertEquals(message("MSR_LIN_XPathNoMatch", nothing), text(fault, "Fault/faultstring"));
    }
}
