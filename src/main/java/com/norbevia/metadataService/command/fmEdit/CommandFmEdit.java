/*
 * Applies a batch of edits to a stored model and writes it back. invokeRequest takes the command
 * element from the request and walks its children in document order: a model child loads a model
 * by path, and each setValue child sets the text at an XPath in that loaded model. One editor is
 * shared across the whole batch, and it saves once after the last child; the reply is then a
 * success status. The CommandKey built per request lives in a field read by every helper, so
 * invokeRequest must set it first. A model child has to come before the setValue children that
 * edit it.
 */
package com.norbevia.metadataService.command.fmEdit;

import com.norbevia.metadataService.command.Command;
import com.norbevia.metadataService.command.CommandKey;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import java.util.Iterator;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 *
 * A thin wrapper to coordinate incoming command and model.
 *
 */
public class CommandFmEdit extends Command {

    private CommandKey m_commandKey;

    /**
     * The constants are spelled exactly like the request's tag names because valueOf maps a tag
     * name straight to a constant; any other child tag makes valueOf throw
     * IllegalArgumentException, which ends the batch before anything is saved.
     */
    enum FmEditTag {
        model, setValue
    }

    // ////////////////////////////////////////////////////////////////////////
    // Inherited Methods
    // ////////////////////////////////////////////////////////////////////////

    public boolean invokeRequest(MessageContext mc) {
        m_commandKey = new CommandKey(mc);
        Element fmEdit = m_commandKey.getCommandElem();
        // Without a command element nothing is edited, no response envelope is set, and the method
        // returns false.
        if (fmEdit == null) {
            return false;
        }

        processBatchEdits(fmEdit);
        buildResponse(mc);
        return true;

    }

    private void buildResponse(MessageContext mc) {

        // Set up response to send back to caller
        DocumentFactory fac = new DocumentFactory();
        // The reply body is <output><status>success</status></output>; it is only built after the
        // save returns without throwing.
        Element elmResponse = fac.createElement("output");
        elmResponse.addElement("status").addText("success");

        BIBusEnvelope soapResponse = new BIBusEnvelope();
        soapResponse.getBody().add(elmResponse);

        mc.setProperty("response.envelope", soapResponse);

    }

    private void processBatchEdits(Element fmEdit) {
        FmModelEditor editor = new FmModelEditor(m_commandKey.getProductLocale());

        Element currentNode;
        Iterator i = fmEdit.elements().iterator();

        while (i.hasNext()) {
            currentNode = (Element) i.next();

            String tagName = currentNode.getName();

            // valueOf is case-sensitive, so a tag written as "SetValue" is rejected rather than
            // matched.
            FmEditTag tag = FmEditTag.valueOf(tagName);

            switch (tag) {
            case model:
                processModel(editor, currentNode);
                break;
            case setValue:
                processSetValue(editor, currentNode);
                break;
            }

        }

        // Saving happens once, after every child has been applied, so a child that throws leaves
        // the stored model untouched; if several model children appear, only the one loaded last
        // is saved.
        editor.saveToContentManager(m_commandKey.getRequest());

    }

    private void processModel(FmModelEditor editor, Element element) {
        editor.loadModel(element.getText(), m_commandKey.getRequest());
    }

    private void processSetValue( FmModelEditor editor, Element setValueNode) {

        // Both an xpath child and a value child are expected under setValue; their text becomes
        // the target XPath and the new text.
        Element xpath = (Element) setValueNode.selectSingleNode("xpath");
        Element value = (Element) setValueNode.selectSingleNode("value");

        editor.setNodeValue(xpath.getText(), value.getText());
    }

}
