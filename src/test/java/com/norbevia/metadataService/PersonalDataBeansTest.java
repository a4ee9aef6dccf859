/*
 * Drives the personal data beans the way a page does. Each test makes a bean for a command name
 * and gives it a request built by PageRequest, with the command's input in the inSpec part and any
 * file in pdsContent. It then runs doConversation and reads the bean's response or fault. respond
 * is the shared path for the cases that succeed. The first test chains the commands the way the
 * upload page does: the pdSpec read from one response, with a relationship added, goes into
 * addPersonalData, and the stored package is then read back.
 */
package com.norbevia.metadataService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.norbevia.metadataService.PersonalDataTest.MODEL;
import static com.norbevia.metadataService.PersonalDataTest.PACKAGE;
import static com.norbevia.metadataService.TestDispatcher.envelope;
import static com.norbevia.metadataService.TestDispatcher.post;
import static com.norbevia.metadataService.TestDispatcher.runSpecification;
import static com.norbevia.metadataService.TestDispatcher.text;

import com.norbevia.metadataService.ui.jsp.personalDataBeans.BasePersonalDataBean;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;


import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

/**
 * The personal data beans, each made by BasePersonalDataBean.create with the request its page gets
 * (an upload form: the command's input in the part inSpec, the file in pdsContent), driven with
 * doConversation; their commands run on the metadata service.
 */
class PersonalDataBeansTest
{
    /** The bean of the command, made with the page's request and run to its end; the response parsed. */
    static Document respond(String command, PageRequest page) throws Exception
    {
        // The bean is chosen by the command name alone; the request set next supplies its input
        // and file.
        BasePersonalDataBean bean = BasePersonalDataBean.create(command);
        bean.setRequest(page.build());
        // doConversation returns null here and also in the refused upload below, so the outcome is
        // read from getFault and getResponse instead; a null fault is checked before the response
        // is parsed.
        assertNull(bean.doConversation("hdr", "action"));
        assertNull(bean.getFault());
        // The response is XML text; parseText fails the test if that text is malformed.
        return DocumentHelper.parseText(bean.getResponse());
    }

    /**
     * The null argument fills the slot that the pdSpec upload fills with the source path; inSpec
     * carries only the command's input.
     */
    static PageRequest inSpec(String input)
    {
        return PageRequest.fields().part("inSpec", null, input);
    }

    @Test
    void eachBeanGivesTheResponseOfItsCommand() throws Exception
    {
        // the uploaded file: its name gives the data set's name and type
        Document page = respond("processPersonalData", inSpec("<input><baseModelSearchPath>" + MODEL + "</baseModelSearchPath>"
                + "<dataSet><sourcePath>C:\\data\\quotas.csv</sourcePath></dataSet></input>")
                .part("pdsContent", "C:\\data\\quotas.csv", "Region,Quota\nEast,10\nWest,20\n"));
        // The pdSpec comes back as text inside the page, so PersonalDataTest.pdSpec parses it into
        // an element that can be edited and posted on.
        Element pdSpec = PersonalDataTest.pdSpec(page);
        assertEquals("quotas", pdSpec.valueOf("dataSet/name"));
        assertEquals("CSV", pdSpec.valueOf("dataSet/@type"));
        // The values 10 and 20 are whole numbers, so Quota is expected as int32; in
        // PersonalDataTest the value 250.5 makes a column decimal instead.
        assertEquals("int32", pdSpec.valueOf("personalData/item[@name='Quota']/@datatype"));

        Document extract = respond("processExtractReport", inSpec("<input><reportSearchPath>" + PACKAGE
                + "/report[@name='Revenue']</reportSearchPath></input>"));
        assertEquals("attribute", extract.valueOf("/output/reportExtract/reportSubject/item[@name='Product line']/@usage"));

        Document subject = respond("getQuerySubjectData", inSpec("<input><modelSearchPath>" + MODEL + "</modelSearchPath>"
                + "<querySubject _ref=\"[Sales].[Products]\"><queryItem _ref=\"[Sales].[Products].[Product line]\"/></querySubject></input>"));
        assertEquals("true", subject.valueOf("/output/querySubject/queryItem/@linkable"));

        // The relationship ties the data set's Region to Product line, the item that
        // getQuerySubjectData has just reported as linkable. asXML then carries it inside the
        // pdCollection.
        pdSpec.add(PersonalDataTest.relationship("quotas"));
        Document added = respond("addPersonalData", inSpec("<input><pdCollection><baseModelSearchPath>" + MODEL + "</baseModelSearchPath>"
                + "<targetName>Sales and quotas from the page</targetName>" + pdSpec.asXML() + "</pdCollection></input>"));
        String packagePath = added.valueOf("/output/personalPackagePath");
        // No targetPath is sent, so the package is expected in My Folders, with its name quoted in
        // double quotes.
        assertEquals("~/folder[@name='My Folders']/package[@name=\"Sales and quotas from the page\"]", packagePath);

        // The path that addPersonalData returned is reused with /model appended, so this reads
        // back the model that was just stored.
        Document stored = respond("getPersonalData", inSpec("<input><modelSearchPath>" + packagePath + "/model</modelSearchPath></input>"));
        assertEquals("quotas", stored.valueOf("/output/pdCollection/pdSpec/dataSet/name"));
        // itemRef[2] is the base-model side of the relationship's single relPart.
        assertEquals("[Sales].[Products].[Product line]", stored.valueOf("/output/pdCollection/pdSpec/relationship//itemRef[2]"));
    }

    @Test
    void aConversationResumedWithTheTokenOfAWorkingReplyGoesOnToItsResult() throws Exception
    {
        // The same input goes both to the SOAP run and to the page, so the resumed result can be
        // checked against the item that was asked for.
        String input = "<input><modelSearchPath>" + MODEL + "</modelSearchPath><querySubject _ref=\"[Sales].[Products]\">"
                + "<queryItem _ref=\"[Sales].[Products].[Product number]\"/></querySubject></input>";
        // the conversation answered "working" at first (threshold 0); the page posts its token back
        String working = text(post(envelope(null, runSpecification("<getQuerySubjectData>" + input + "</getQuerySubjectData>", 0)), 200),
                "tracking/conversationContext/id");
        // The working reply's conversation id is made into a page token and posted in the field
        // hdr, the name that respond passes to doConversation as its first argument.
        Document resumed = respond("getQuerySubjectData", inSpec(input).field("hdr", ImportWizardTest.token(working)));
        assertEquals("[Sales].[Products].[Product number]", resumed.valueOf("/output/querySubject/queryItem/@_ref"));
        assertEquals("true", resumed.valueOf("/output/querySubject/queryItem/@linkable"));
    }

    @Test
    void aRefusedUploadIsCommittedAsTheFaultOfThePage() throws Exception
    {
        BasePersonalDataBean bean = BasePersonalDataBean.create("processPersonalData");
        // The extension pdf is refused even though the content is plain CSV text.
        HttpServletRequest request = inSpec("<input><baseModelSearchPath>" + MODEL + "</baseModelSearchPath>"
                + "<dataSet><sourcePath>C:\\data\\notes.pdf</sourcePath></dataSet></input>")
                .part("pdsContent", "C:\\data\\notes.pdf", "Region\nEast\n").build();
        bean.setRequest(request);
        // The test keeps the MessageContext that rides on the request, so it can read the fault
        // that commitFault records there.
        MessageContext context = (MessageContext) request.getAttribute("bibus.context");
        // the page's handler has made the response envelope before the page runs
        context.setProperty("response.envelope", ((BIBusEnvelope) context.getProperty("request.envelope")).clone());
        // A refused upload still returns null and leaves no response; the fault stays with the
        // bean until commitFault is called.
        assertNull(bean.doConversation("hdr", "action"));
        assertNull(bean.getResponse());
        bean.commitFault();
        // This is the mdsrv message formatted with input/sourcePath, the same text that
        // fileOfAnotherTypeIsRefused expects over SOAP.
        String wrongFileType = TestDispatcher.message("MSR_PD_WrongFileType", "input/sourcePath");
        assertEquals(wrongFileType, context.getFault().getMessageCode());
        BIBusEnvelope answer = context.getFault().generateEnvelope();
        // The envelope's XML is passed as the assertion message, so a failure shows the whole
        // fault.
        assertTrue(answer.getDocument().asXML().contains("<faultstring>" + wrongFileType + "</faultstring>"), answer.getDocument().asXML());
    }
}
