/*
 * Runs each personal data command through the SOAP service. It checks the XML output and also what
 * the command leaves behind: the dataset kept in the session content store, the published model,
 * and the data stream a published source reads. upload builds the processPersonalData input with
 * the file base64-encoded, result waits for the conversation's output, and pdSpec lifts the data
 * set specification out of that output. publish chains an upload, an optional type change and a
 * relationship into addPersonalData, and the later tests read the package it makes. Faults are
 * read by faultOf, which expects HTTP 500.
 */
package com.norbevia.metadataService;

import static com.norbevia.metadataService.TestDispatcher.envelope;
import static com.norbevia.metadataService.TestDispatcher.message;
import static com.norbevia.metadataService.TestDispatcher.post;
import static com.norbevia.metadataService.TestDispatcher.result;
import static com.norbevia.metadataService.TestDispatcher.runSpecification;
import static com.norbevia.metadataService.TestDispatcher.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.pogo.contentmanager.store.ContentStore;
import com.norbevia.pogo.contentmanager.store.StoredObject;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

/** Personal data: upload, report extract, linkable items, publish, read back and the xml_dstream feed, as the beans send them. */
class PersonalDataTest
{
    /**
     * PACKAGE and MODEL are shared with PersonalDataBeansTest; these tests read the sample package
     * but never create it.
     */
    static final String PACKAGE = "/content/folder[@name='Samples']/package[@name='Sales Demo']";
    static final String MODEL = PACKAGE + "/model[@name='model']";
    private static final String MY_FOLDERS = "~/folder[@name='My Folders']";
    /**
     * Two data rows. The value 250.5 makes Target decimal, and East and West have four characters
     * each, the Region precision the first test expects.
     */
    private static final String CSV = "Region,Target\nEast,100\nWest,250.5\n";

    private static String faultOf(String command) throws Exception
    {
        // The threshold is 30 here against 1 in result, and the fault is expected in the first
        // reply with status 500; the faultstring is read by its local names.
        return text(post(envelope(null, runSpecification(command, 30)), 500), "Fault/faultstring");
    }

    private static String upload(String name, String type, String sourcePath, byte[] content)
    {
        // Unlike the page, which sends only sourcePath, this input names the data set and its type
        // explicitly. An empty sourcePath gives an empty element, which the unnamed case removes.
        return "<processPersonalData><input><baseModelSearchPath>" + MODEL + "</baseModelSearchPath><dataSet type=\"" + type
                + "\"><name>" + name + "</name><sourcePath>" + sourcePath + "</sourcePath><content>"
                + Base64.getEncoder().encodeToString(content) + "</content></dataSet></input></processPersonalData>";
    }

    /** The pdSpec that the page of processPersonalData holds as text in div#pdSpec. */
    static Element pdSpec(Document page) throws Exception
    {
        // valueOf returns the div's text, which is itself XML, so it is parsed a second time; the
        // root element is the pdSpec.
        return DocumentHelper.parseText(page.valueOf("//div[@id='pdSpec']")).getRootElement();
    }

    /** The dataset that the upload keeps in the session. */
    private static Document sessionDataset(String name) throws Exception
    {
        // There must be exactly one output of that name; the name is the assertion message.
        List<StoredObject> outputs = ContentStore.getInstance().find("~~/output[@name='" + name + "']");
        assertEquals(1, outputs.size(), name);
        // The data property holds base64 of UTF-8 XML.
        return DocumentHelper.parseText(new String(Base64.getDecoder().decode(outputs.get(0).getProperty("data")), StandardCharsets.UTF_8));
    }

    private static String values(Document dataset)
    {
        StringBuilder values = new StringBuilder();
        // Each row's child texts are joined by commas and end with a semicolon. Rows East,100 and
        // West,250.5 give East,100;West,250.5;, and one row of two empty values gives ,;.
        // local-name matches rows in any namespace.
        for (Object row : dataset.selectNodes("//*[local-name()='row']"))
        {
            values.append(((Element) row).elements().stream().map(Element::getText).reduce((a, b) -> a + "," + b).orElse("")).append(';');
        }
        return values.toString();
    }

    private static byte[] workbook(Workbook book) throws Exception
    {
        // Builds the same sheet in either format: a title row of Region, Units and Start, then
        // rows for i = 1 and 2. Units is 100*i, so East gets 100 and West 200, and Start moves on
        // one day per row.
        Sheet sheet = book.createSheet("Targets");
        CellStyle date = book.createCellStyle();
        // A spreadsheet date is stored as a number, so this format is what makes Start read as a
        // date.
        date.setDataFormat(book.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
        String[] regions = {"Region", "East", "West"};
        for (int i = 0; i < 3; i++)
        {
            Row row = sheet.createRow(i);
            row.createCell(0).setCellValue(regions[i]);
            if (i == 0)
            {
                row.createCell(1).setCellValue("Units");
                row.createCell(2).setCellValue("Start");
                // continue keeps the title row free of numeric and date cells.
                continue;
            }
            row.createCell(1).setCellValue(100 * i);
            row.createCell(2).setCellValue(LocalDate.of(2024, 1, 31).plusDays(i - 1));
            row.getCell(2).setCellStyle(date);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);
        book.close();
        return out.toByteArray();
    }

    private static String item(Element spec, String name, String attribute)
    {
        // Gives empty text when the item or the attribute is absent.
        return spec.valueOf("personalData/item[@name='" + name + "']/@" + attribute);
    }

    @Test
    void csvUploadGivesItsColumnsAndKeepsTheDatasetInTheSession() throws Exception
    {
        Element spec = pdSpec(result(upload("Csv targets", "CSV", "C:\\data\\targets.csv", CSV.getBytes(StandardCharsets.UTF_8))));
        assertEquals("Csv targets", spec.valueOf("dataSet/name"));
        // The data set name in brackets is both the personalData ID and the prefix of each item
        // ID.
        assertEquals("[Csv targets]", spec.valueOf("personalData/@ID"));
        assertEquals("[Csv targets].[Region]", item(spec, "Region", "ID"));
        assertEquals("characterLength16", item(spec, "Region", "datatype"));
        assertEquals("4", item(spec, "Region", "precision"));
        assertEquals("decimal", item(spec, "Target", "datatype"));
        // The decimal 250.5 gives Target the precision and scale expected here.
        assertEquals("38", item(spec, "Target", "precision"));
        assertEquals("2", item(spec, "Target", "scale"));
        assertEquals("East,100;West,250.5;", values(sessionDataset("Csv targets")));

        // a file of only its title line gives its columns and one empty row
        Element header = pdSpec(result(upload("Csv header", "CSV", "C:\\data\\header.csv", "Region,Target\n".getBytes(StandardCharsets.UTF_8))));
        // With no values to look at, Target is expected as text, like Region.
        assertEquals("characterLength16", item(header, "Target", "datatype"));
        assertEquals(",;", values(sessionDataset("Csv header")));

        // the source path is optional
        Element unnamed = pdSpec(result(upload("Csv unnamed", "CSV", "", CSV.getBytes(StandardCharsets.UTF_8)).replace("<sourcePath></sourcePath>", "")));
        assertEquals("Csv unnamed", unnamed.valueOf("dataSet/name"));
        assertEquals("decimal", item(unnamed, "Target", "datatype"));
    }

    @Test
    void spreadsheetUploadsGiveTheirColumnsAndOnlyTheirRows() throws Exception
    {
        // HSSF writes the xls format and XSSF writes xlsx. Both are uploaded with the type
        // Excel2003 and differ only in the extension of sourcePath.
        for (Workbook book : new Workbook[] {new HSSFWorkbook(), new XSSFWorkbook()})
        {
            // The extension is also the assertion message, so a failure tells which format broke.
            String extension = book instanceof HSSFWorkbook ? "xls" : "xlsx";
            String name = "Sheet " + extension;
            Element spec = pdSpec(result(upload(name, "Excel2003", "C:\\data\\targets." + extension, workbook(book))));
            assertEquals("characterLength16", item(spec, "Region", "datatype"), extension);
            assertEquals("int32", item(spec, "Units", "datatype"), extension);
            assertEquals("date", item(spec, "Start", "datatype"), extension);
            // Only the two data rows come back, with Units as integers and Start as yyyy-mm-dd
            // text.
            assertEquals("East,100,2024-01-31;West,200,2024-02-01;", values(sessionDataset(name)), extension);
        }
    }

    @Test
    void xmldataUploadIsValidatedAgainstTheSchema() throws Exception
    {
        // The metadata declares each column's XML Schema type, and the rows give their values by
        // position.
        String xml = "<dataset xmlns=\"http://developer.norbevia.com/schemas/xmldata/1/\"><metadata><item name=\"City\" type=\"xs:string\"/>"
                + "<item name=\"Visits\" type=\"xs:int\"/></metadata><data><row><value>Oslo</value><value>3</value></row>"
                + "<row><value>Lisbon</value><value>12</value></row></data></dataset>";
        Element spec = pdSpec(result(upload("Visits", "XML", "C:\\data\\visits.xml", xml.getBytes(StandardCharsets.UTF_8))));
        assertEquals("characterLength16", item(spec, "City", "datatype"));
        // Precision 6 is the length of Lisbon, the longer of the two city names.
        assertEquals("6", item(spec, "City", "precision"));
        assertEquals("int32", item(spec, "Visits", "datatype"));

        // With no metadata the upload is expected to fail; startsWith lets more text follow the
        // message.
        String noMetadata = "<dataset xmlns=\"http://developer.norbevia.com/schemas/xmldata/1/\"><data/></dataset>";
        assertTrue(faultOf(upload("Visits", "XML", "C:\\data\\visits.xml", noMetadata.getBytes(StandardCharsets.UTF_8)))
                .startsWith(message("MSR_PD_InvalidXMLDataSource", "")));
    }

    @Test
    void fileOfAnotherTypeIsRefused() throws Exception
    {
        // Refused even though the type says CSV and the content is valid CSV; only the extension
        // differs.
        assertEquals(message("MSR_PD_WrongFileType", "input/sourcePath"),
                faultOf(upload("Notes", "CSV", "C:\\data\\notes.pdf", CSV.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void reportExtractGivesTheReportSubjectWithTheUsageOfTheSpecification() throws Exception
    {
        String report = PACKAGE + "/report[@name='Revenue']";
        Document output = result("<processExtractReport><input><reportSearchPath>" + report + "</reportSearchPath></input></processExtractReport>");
        assertEquals(report, output.valueOf("/output/reportExtract/reportSearchPath"));
        Element subject = (Element) output.selectSingleNode("/output/reportExtract/reportSubject");
        // Like an uploaded data set, the report subject's ID is the report's name in brackets.
        assertEquals("[Revenue]", subject.attributeValue("ID"));
        assertEquals("attribute", subject.valueOf("item[@name='Product line']/@usage"));
        assertEquals("24", subject.valueOf("item[@name='Product line']/@precision"));
        assertEquals("identifier", subject.valueOf("item[@name='Product number']/@usage"));
        assertEquals("int32", subject.valueOf("item[@name='Product number']/@datatype"));
        // The extract is kept in the session under the report's name, with one row for each
        // product line.
        assertEquals("Camping Equipment,1;Mountaineering Equipment,2;Outdoor Protection,3;", values(sessionDataset("Revenue")));
    }

    @Test
    void reportThatAsksForPromptsIsRefused() throws Exception
    {
        // The message takes no arguments, unlike the other faults in these tests.
        assertEquals(message("MSR_PD_ReportInvalidPrompt"), faultOf("<processExtractReport><input><reportSearchPath>" + PACKAGE
                + "/report[@name='Line revenue']</reportSearchPath></input></processExtractReport>"));
    }

    private static Document querySubjectData(String querySubject, String... items) throws Exception
    {
        // Sends one queryItem for each reference, in the order given; the tests read the answers
        // back by position, as queryItem[1] and queryItem[2].
        StringBuilder command = new StringBuilder("<getQuerySubjectData><input><modelSearchPath>" + MODEL + "</modelSearchPath><querySubject _ref=\""
                + querySubject + "\">");
        for (String item : items)
        {
            command.append("<queryItem _ref=\"").append(item).append("\"/>");
        }
        return result(command.append("</querySubject></input></getQuerySubjectData>").toString());
    }

    @Test
    void itemsOfTheQuerySubjectAreLinkableAndOthersNot() throws Exception
    {
        // a model query subject: its items are followed to the data-source items they are based on
        Document model = querySubjectData("[Sales].[Products]", "[Sales].[Products].[Product line]", "[Sales].[Products].[Product number]");
        assertEquals("[Sales].[Products]", model.valueOf("/output/querySubject/@_ref"));
        assertEquals("true", model.valueOf("/output/querySubject/queryItem[1]/@linkable"));
        assertEquals("true", model.valueOf("/output/querySubject/queryItem[2]/@linkable"));
        // From the data-source query subject, its own column is expected as linkable, but a model
        // item outside that subject is not.
        Document source = querySubjectData("[Database Layer].[PRODUCT]", "[Database Layer].[PRODUCT].[PRODUCT_LINE]", "[Sales].[Products].[Product line]");
        assertEquals("true", source.valueOf("/output/querySubject/queryItem[1]/@linkable"));
        assertEquals("false", source.valueOf("/output/querySubject/queryItem[2]/@linkable"));
    }

    /** The relationship of the data set's Region to Product line (one to many), as the page adds it to the pdSpec. */
    static Element relationship(String dataSetName) throws Exception
    {
        // createCopy detaches the root from its parsed document so that it can be added to a
        // pdSpec. The data set side is one to many and Product line's side is one to one.
        return DocumentHelper.parseText("<relationship target=\"baseModel\"><expression><relPart><itemRef>[" + dataSetName
                + "].[Region]</itemRef><compOpr>eq</compOpr><itemRef>[Sales].[Products].[Product line]</itemRef></relPart></expression>"
                + "<sourceCardinality><minCard>one</minCard><maxCard>many</maxCard></sourceCardinality>"
                + "<targetCardinality><minCard>one</minCard><maxCard>one</maxCard></targetCardinality></relationship>").getRootElement().createCopy();
    }

    /** Uploads the CSV as name, then sends addPersonalData with its pdSpec (Target's type changed as given) related to Product line. */
    private static Document publish(String name, String packageName, String targetPath, String changedTypes) throws Exception
    {
        Element spec = pdSpec(result(upload(name, "CSV", "C:\\data\\targets.csv", CSV.getBytes(StandardCharsets.UTF_8))));
        // With null, the inferred types are kept. Any other value overwrites Target's datatype,
        // and changedTypesDropTheSessionCopyAndTheDataStreamAsksForTheFile uses this.
        if (changedTypes != null)
        {
            ((Element) spec.selectSingleNode("personalData/item[@name='Target']")).addAttribute("datatype", changedTypes);
        }
        spec.add(relationship(name));
        // targetPath is left out when null, and the tests then expect the package in My Folders.
        String command = "<addPersonalData><input><pdCollection><baseModelSearchPath>" + MODEL + "</baseModelSearchPath>"
                + (targetPath == null ? "" : "<targetPath>" + targetPath + "</targetPath>") + "<targetName>" + packageName + "</targetName>"
                + spec.asXML() + "</pdCollection></input></addPersonalData>";
        return result(command);
    }

    @Test
    void addPersonalDataPublishesAPackageWithTheDataSourceAndRelationship() throws Exception
    {
        Document output = publish("Targets", "Sales and targets", null, null);
        String packagePath = MY_FOLDERS + "/package[@name=\"Sales and targets\"]";
        assertEquals(packagePath, output.valueOf("/output/personalPackagePath"));
        // The model is read straight from its content store property, so this checks what was
        // written rather than what the service reports.
        Document model = DocumentHelper.parseText(ContentStore.getInstance().find(packagePath + "/model").get(0).getProperty("model"));
        assertEquals(MODEL, model.valueOf("//*[local-name()='property'][@name='personalDataBaseModel']"));
        // The nested namespace is expected to carry the data set's name.
        assertEquals("Targets", model.valueOf("/*/*[local-name()='namespace']/*[local-name()='namespace']/*[local-name()='name']"));
        assertEquals("personalData", model.valueOf("//*[local-name()='dataSource']/*[local-name()='property'][@name='sourceType']"));
        // the relationship goes to the data-source query subject that Product line is based on
        Element relationship = (Element) model.selectSingleNode("//*[local-name()='relationship']");
        assertEquals("[Targets].[Targets]", relationship.valueOf("*[local-name()='left']/*[local-name()='refobj']"));
        assertEquals("[Database Layer].[PRODUCT]", relationship.valueOf("*[local-name()='right']/*[local-name()='refobj']"));
        // The expression names the data-source column PRODUCT_LINE rather than the model item
        // Product line.
        assertEquals("[Targets].[Targets].[Region]=[Database Layer].[PRODUCT].[PRODUCT_LINE]", relationship.valueOf("*[local-name()='expression']"));

        // the item leads to the data source that its query subject names as [].[dataSources].[Targets]
        Document lineage = result(LineageTest.lineageRequest(packagePath, LineageTest.modelItem("[Targets].[Targets].[Region]")));
        assertEquals("[].[dataSources].[Targets]", LineageTest.object(lineage, "[Targets].[Targets].[Region]")
                .valueOf("*[local-name()='transformation']/*[local-name()='objectRef']"));
        assertEquals("XML", LineageTest.object(lineage, "[].[dataSources].[Targets]").valueOf("*[local-name()='property'][@name='interface']"));
        // queryModelDataSources is posted directly, without runSpecification, and is expected to
        // report the same XML interface that the lineage shows.
        Document sources = post(envelope(null, "<queryModelDataSources><input><cmSearchPath>" + packagePath
                + "/model</cmSearchPath></input></queryModelDataSources>"), 200);
        assertEquals("XML", text(sources, "output/dataSource/interface"));
    }

    @Test
    void targetEqualToTheBasePackageIsRefused() throws Exception
    {
        Element spec = pdSpec(result(upload("Same", "CSV", "C:\\data\\same.csv", CSV.getBytes(StandardCharsets.UTF_8))));
        // The folder Samples with the name Sales Demo points at the base package itself, and the
        // fault names that package's model path.
        assertEquals(message("MSR_PD_InvalidTargetPkgPath", PACKAGE + "/model"), faultOf("<addPersonalData><input><pdCollection><baseModelSearchPath>"
                + MODEL + "</baseModelSearchPath><targetPath>/content/folder[@name='Samples']</targetPath><targetName>Sales Demo</targetName>"
                + spec.asXML() + "</pdCollection></input></addPersonalData>"));
    }

    @Test
    void publishedPackageGivesBackItsSpecsAndGovernors() throws Exception
    {
        // Here the target folder is given explicitly, and the search path below quotes the package
        // name in single quotes.
        publish("Quotas", "Sales and quotas", MY_FOLDERS, null);
        Document output = result("<getPersonalData><input><modelSearchPath>" + MY_FOLDERS
                + "/package[@name='Sales and quotas']/model</modelSearchPath></input></getPersonalData>");
        assertEquals(MODEL, output.valueOf("/output/pdCollection/baseModelSearchPath"));
        assertEquals("Quotas", output.valueOf("/output/pdCollection/pdSpec/dataSet/name"));
        assertEquals("[Quotas]", output.valueOf("/output/pdCollection/pdSpec/containerID"));
        assertEquals("[Sales].[Products].[Product line]", output.valueOf("/output/pdCollection/pdSpec/relationship//itemRef[2]"));
        assertEquals("1", output.valueOf("/output/governors/governor[@name='maxPersonalDataSources']"));
        assertEquals("-1", output.valueOf("/output/governors/governor[@name='maxPersonalDataRowCount']"));
    }

    /** The page that the connection string of the published data source name leads to, as the query engine asks for it. */
    private static String dataStream(String packagePath, String name) throws Exception
    {
        // The connection string is a macro, shown below, that builds a metadataUIService URL when
        // the query engine reads it; the test evaluates that macro by hand.
        String modelPath = packagePath + "/model[@name='model']";
        Document model = DocumentHelper.parseText(ContentStore.getInstance().find(modelPath).get(0).getProperty("model"));
        String macro = model.valueOf("//*[local-name()='dataSource'][*[local-name()='name']='" + name + "']/*[local-name()='connectionString']");
        // #'' + getConfigurationEntry("sdk") + '/metadataUIService?pid=...&m_passportID=' + CAMPassport() + '&st=...&model=' + urlencode($modelPath) + ''#
        String passport = "' + CAMPassport() + '";
        String model1 = "' + urlencode($modelPath) + '";
        // The query keeps the macro's literal text from after the service path up to the passport,
        // and from after the passport up to the model.
        String query = macro.substring(macro.indexOf("/metadataUIService?") + "/metadataUIService?".length(), macro.indexOf(passport)) + "p1"
                + macro.substring(macro.indexOf(passport) + passport.length(), macro.indexOf(model1))
                + URLEncoder.encode(modelPath, StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create(TestDispatcher.url() + "/metadataUIService?" + query)).GET().build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("text/xml"));
        return response.body();
    }

    @Test
    void dataStreamOfThePublishedSourceGivesTheUploadedDataset() throws Exception
    {
        publish("Budget", "Sales and budget", null, null);
        Document dataset = DocumentHelper.parseText(dataStream(MY_FOLDERS + "/package[@name='Sales and budget']", "Budget"));
        assertEquals("dataset", dataset.getRootElement().getName());
        assertEquals("East,100;West,250.5;", values(dataset));
    }

    @Test
    void changedTypesDropTheSessionCopyAndTheDataStreamAsksForTheFile() throws Exception
    {
        // int32 is a changed type for Target, whose values include 250.5, so the session copy is
        // expected to be gone.
        publish("Plan", "Sales and plan", null, "int32");
        assertTrue(ContentStore.getInstance().find("~~/output[@name='Plan']").isEmpty());
        Document dataset = DocumentHelper.parseText(dataStream(MY_FOLDERS + "/package[@name='Sales and plan']", "Plan"));
        // Instead of rows, the stream holds a Fault whose text is itself XML. It names the data
        // source, its default path and its base model, so it is parsed a second time here.
        Element personalData = DocumentHelper.parseText(dataset.valueOf("/*/*[local-name()='Fault']")).getRootElement();
        assertEquals("Plan", personalData.valueOf("name/@value"));
        assertEquals("C:\\data\\targets.csv", personalData.valueOf("defaultPath/@value"));
        assertEquals(MODEL, personalData.valueOf("baseModelSearchPath/@value"));
    }
}
