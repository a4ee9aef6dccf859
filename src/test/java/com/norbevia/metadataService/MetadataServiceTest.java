/*
 * Calls the metadata service's SOAP commands on the shared test dispatcher and checks the replies
 * by XPath. The commands covered are a synchronous ping and an asynchronous ping through
 * `runSpecification`. The asynchronous reply's conversation id is reused for the `wait`, `cancel`
 * and `release` follow-ups. Faults are compared against localized texts from `message`, and one
 * test checks that a deployment missing the `max_process` init-param refuses to start.
 */
package com.norbevia.metadataService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static com.norbevia.metadataService.TestDispatcher.envelope;
import static com.norbevia.metadataService.TestDispatcher.message;
import static com.norbevia.metadataService.TestDispatcher.post;
import static com.norbevia.metadataService.TestDispatcher.runSpecification;
import static com.norbevia.metadataService.TestDispatcher.text;

import com.norbevia.p2pd.host.Dispatcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.Test;

/** The metadata service on the dispatcher stand-in, reached over SOAP as a client would. */
class MetadataServiceTest
{
    @Test
    void pingAnswersBeenPinged() throws Exception
    {
        // The synchronous ping answers in the body with the fixed text "Been pinged".
        Document reply = post(envelope(null, "<ping/>"), 200);
        assertEquals("Been pinged", text(reply, "Body/pingResponse"));
    }

    @Test
    void asyncPingCompletesWithItsResponseInTheDetails() throws Exception
    {
        // With 5 as the second argument, the first reply is already `complete`.
        Document reply = post(envelope(null, runSpecification("<asyncPing/>", 5)), 200);
        assertEquals("complete", text(reply, "runSpecificationResponse/result/status"));
        // The details carry the command's own response document, Base64-encoded as UTF-8.
        String details = new String(Base64.getDecoder().decode(text(reply, "result/details/item/data")), StandardCharsets.UTF_8);
        assertEquals("Been pinged", DocumentHelper.parseText(details).valueOf("/asyncPingResponse"));
        String conversation = text(reply, "tracking/conversationContext/id");
        // Releasing the conversation by its id is answered with a `releaseResponse`.
        Document released = post(envelope(conversation, "<bus:release/>"), 200);
        assertNotNull(released.selectSingleNode("//*[local-name()='releaseResponse']"));
    }

    @Test
    void waitOnAWorkingConversationGivesTheResultAndCancelIsAnswered() throws Exception
    {
        // With 0, the reply comes back still `working` and offers `wait` as its secondary request.
        Document reply = post(envelope(null, runSpecification("<asyncPing/>", 0)), 200);
        String conversation = text(reply, "tracking/conversationContext/id");
        assertTrue(conversation.length() > 0);
        assertEquals("working", text(reply, "result/status"));
        assertEquals("wait", text(reply, "result/secondaryRequests/item/name"));
        // A `wait` on the same conversation id returns the finished result.
        reply = post(envelope(conversation, "<bus:wait/>"), 200);
        assertEquals("complete", text(reply, "result/status"));
        assertTrue(text(reply, "result/details/item/data").length() > 0);
        // `cancel` on an already completed conversation still gets a `cancelResponse`, and the
        // `release` after it is answered too.
        Document cancelled = post(envelope(conversation, "<bus:cancel/>"), 200);
        assertNotNull(cancelled.selectSingleNode("//*[local-name()='cancelResponse']"));
        Document releasedAgain = post(envelope(conversation, "<bus:release/>"), 200);
        assertNotNull(releasedAgain.selectSingleNode("//*[local-name()='releaseResponse']"));
    }

    @Test
    void unknownCommandAndEmptyBodyAreClientFaults() throws Exception
    {
        Document unknown = post(envelope(null, "<noSuchCommand/>"), 500);
        assertEquals("SOAP-ENV:Client", text(unknown, "Fault/faultcode"));
        assertEquals(message("MSR_MSR_CommandNotFound"), text(unknown, "Fault/faultstring"));
        // An empty body is a missing-parameter fault that names the BIBus request body.
        Document empty = post(envelope(null, ""), 500);
        assertEquals("SOAP-ENV:Client", text(empty, "Fault/faultcode"));
        assertEquals(message("MSR_API_MissingParameter", "BIBus request body"), text(empty, "Fault/faultstring"));
        // The request is posted with "metadataService.absolute" but carries no conversation
        // context, so it faults for the missing `conversationContextProcessID`.
        Document absolute = post(TestDispatcher.url(), "metadataService.absolute", envelope(null, runSpecification("<asyncPing/>", 5)), 500);
        assertEquals("SOAP-ENV:Client", text(absolute, "Fault/faultcode"));
        assertEquals(message("MSR_API_MissingParameter", "conversationContextProcessID"), text(absolute, "Fault/faultstring"));
    }

    @Test
    void aDeploymentWithoutARequiredInitParamFailsComposition() throws Exception
    {
        // The non-greedy `.*?` stops at the first `</init-param>`, so only the `max_process` entry
        // is removed. Because `.` does not match a newline here, that entry must sit on one line
        // in the file.
        String handlers = new String(java.nio.file.Files.readAllBytes(new File("configuration/handlers.xml").toPath()), StandardCharsets.UTF_8)
                .replaceAll("<init-param><param-name>max_process</param-name>.*?</init-param>", "");
        File broken = File.createTempFile("handlers", ".xml");
        java.nio.file.Files.write(broken.toPath(), handlers.getBytes(StandardCharsets.UTF_8));
        Dispatcher bad = new Dispatcher(broken, 0);
        try
        {
            // `start` must throw, and its message must contain the localized bad-configuration
            // text.
            Exception e = assertThrows(Exception.class, bad::start);
            assertTrue(e.getMessage().contains(com.norbevia.pogo.impl.DispatcherStrings.getInstance().getString("ReportServerHandler.badConfig")), e.getMessage());
        }
        finally
        {
            // `stop` is called even though `start` failed, and the temporary deployment file is
            // removed.
            bad.stop();
            broken.delete();
        }
    }
}
