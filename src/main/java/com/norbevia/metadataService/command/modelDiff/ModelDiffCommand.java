/*
 * Answers a model-diff request carried in the message context. invokeRequest takes the first child
 * of the request body and reads the oldModel and newModel texts under its Arguments element. It
 * passes them to doModeldiff, which drives a ModelDiff through connection setup, opening both
 * models, building diff records and writing a report into a string. That string becomes the text
 * of a response envelope stored on the context as "response.envelope", and failures become a fault
 * on the context instead. execute only returns a fixed ping reply, getRequiredCapabilities returns
 * null, and the other request hooks return false without doing any work.
 */
package com.norbevia.metadataService.command.modelDiff;

import com.norbevia.metadataService.command.Command;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.dom4j.Element;

public final class ModelDiffCommand extends Command {

    /**
     * Returns null, not an empty Vector, so callers get no list to iterate.
     */
    public Vector getRequiredCapabilities() {
       return null;
    }
    
    public BIBusEnvelope execute(Element requestRootElem,
                                 MessageContext mc, 
                                 HashMap serviceParams)
            throws MDSRVException {
        // execute ignores the request element, the context and the service parameters, so every
        // call yields the same pingResponse element with fixed text.
        BIBusEnvelope response = new BIBusEnvelope();
        Element responseBody = response.getBody();
        Element responseRoot = responseBody.addElement("pingResponse");
        responseRoot.addText("ModelDiffCommand: execute() has been pinged.\n");
        return response;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////////////////////////////////////////////////

    public boolean abandonRequest(MessageContext mc) {
        // No field holds request state, so there is nothing to abandon and the context is left
        // untouched.
        return false;
    }
    
    public boolean cancelRequest(MessageContext mc) {
        return false;
    }
    
    /**
     * No output is kept for a later fetch; the response is only placed on the context during
     * invokeRequest.
     */
    @Override
    public boolean getOutputForRequest(MessageContext mc) {
        return false;
    }

    @SuppressWarnings({ "unchecked", "deprecation" })
    @Override
    public boolean invokeRequest(MessageContext mc) {
        // Stays false only on the success path, which returns early. Each catch branch sets it, so
        // the final return yields true too, and success and failure differ only in whether a fault
        // was set on mc.
        boolean isFaulted = false;
        try
        {	
            // The cast expects a BIBusEnvelope under this key; a missing or different value
            // surfaces as an exception that the catch branches below turn into a fault.
            BIBusEnvelope           soapRequest = (BIBusEnvelope)mc.getProperty("request.envelope");
            Element                 requestBody = soapRequest.getBody();
            Iterator		          childElemsIter = requestBody.elementIterator();
            Element			  diffCommandElem = null;

            // Only the first child of the body is treated as the diff command, and any further
            // children are ignored.
            if (childElemsIter.hasNext()) {
               diffCommandElem = (Element)childElemsIter.next();
            }

            // This default text is kept when the body has no child element, so an empty request
            // still gets a response.
            String xmlDiffReport = "ModelDiffCommand: invokeRequest() has been pinged.\n";
				
            if (diffCommandElem != null) {
		// open connection 
                Element diffCommandArgs = diffCommandElem.element("Arguments");
                // A missing Arguments, oldModel or newModel element makes the next dereference
                // throw a NullPointerException, which the generic Exception branch turns into a
                // fault.
                Element diffModelOld    = diffCommandArgs.element("oldModel");
                Element diffModelNew    = diffCommandArgs.element("newModel");	
                xmlDiffReport = doModeldiff(diffModelOld.getText(),
                                            diffModelNew.getText());	
            }

            BIBusEnvelope soapResponse = new BIBusEnvelope();
            // The report is set as the body's text, not parsed into elements, so any XML markup in
            // it is escaped when the envelope is serialized.
            soapResponse.getBody().setText(xmlDiffReport);
            mc.setProperty("response.envelope", soapResponse);
            return true;
        }   catch (MDSRVException mdsrvExc) {
            // MDSRVException carries its own prepared fault, which is used unchanged; this branch
            // sits before the generic Exception branch so that fault wins.
            Fault fault = mdsrvExc.getFault();   
            mc.setFault(fault);
            isFaulted = true;
	}   catch (Exception ex) {
            // Other exceptions, including an IOException from doModeldiff, get a message code
            // derived from the exception and are kept as the fault's cause.
            Fault fault = new Fault(MDSRVException.determineMessageCode(ex), ex);
            mc.setFault(fault);
            isFaulted = true;
        } catch (Throwable th) {
            // Errors such as OutOfMemoryError land here; the fault gets only a derived message
            // code, without the throwable attached.
            Fault fault = new Fault(MDSRVException.determineMessageCode(th));
            mc.setFault(fault);
            isFaulted = true;
        }
   
        return isFaulted;
    } // invokeRequest()
  
    ///////////////////////////////////////////////////////////////////////////
    // private methods
    ///////////////////////////////////////////////////////////////////////////
    private String doModeldiff(String xpathOldModel,
                               String xpathNewModel)
        throws IOException {
        ModelDiff myDiff =  new ModelDiff();
          
        // Connection settings are fixed here: gateway id "mfwTest", English product and content
        // locales, and empty namespace, user and password strings.
        String sGatewayID 		     = "mfwTest";
        String sProductLocale    = "en";
        String sContentLocale	  = "en";
        String sCMUserNamespace  = "";
        String sCMUserId        = "";
        String sCMPassword      = "";
            
        myDiff.initConnectionVariables (sGatewayID,
                                        sProductLocale,
                                        sContentLocale,
                                        sCMUserNamespace,   // CM namespace
                                        sCMUserId,          // CM User id
                                        sCMPassword);       // CM Password
			  
        // The steps run in this order: open the old model, open the new model, build the diff
        // records, then write the report from those records.
        myDiff.openOldModel(xpathOldModel);
        myDiff.openNewModel(xpathNewModel);
        myDiff.createDiffRecords();
  		
        StringWriter    sw = new StringWriter();
        BufferedWriter bw  = new BufferedWriter(sw);
        myDiff.createDiffReport(bw);	
        // close() flushes the BufferedWriter into the StringWriter; reading sw before this would
        // miss text still held in the buffer.
        bw.close();
        return sw.toString();
    } // doModeldiff
    
    ///////////////////////////////////////////////////////////////////////////
    // release the Class
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public boolean release() {
        // Command class is being released. 
        //  do whatever release processing that is required. 
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // releaseRequest
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public boolean releaseRequest(MessageContext mc) {
        return false;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // waitReceivedForRequest
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public boolean waitReceivedForRequest(MessageContext mc, AsyncContext context) {
        // Returns false without waiting, because each request finishes inside invokeRequest.
        return false;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////// End of Class ModelDiffCommand ///////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////

};
