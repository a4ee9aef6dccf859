/*
 * Routes one bus request to a metadata-service command and shapes the reply. invokeRequest builds
 * a CommandKey from the MessageContext and asks the CommandFactory held in the fixtures map for a
 * Command. It runs that command with the same fixtures. For asynchronous requests it rewraps the
 * command's response body into a completed asynchronous reply, and finalizeResponse then copies
 * the request's bus header onto whichever response envelope is in the context. Any failure on that
 * path becomes a Fault on the context and is reported as true.
 */
package com.norbevia.metadataService.bibusHandler.wip;

import com.norbevia.developer.schemas.bibus._3.AsynchDetailUnstructuredData;
import com.norbevia.developer.schemas.bibus._3.XmlEncodedXML;
import com.norbevia.metadataService.command.Command;
import com.norbevia.metadataService.command.CommandFactory;
import com.norbevia.metadataService.command.CommandFixtures;
import com.norbevia.metadataService.command.CommandKey;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.async.AsyncServiceBase;
import com.norbevia.pogo.async.service.AsyncBIBusXMLHelper;
import com.norbevia.pogo.async.service.connection.IConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.axis.description.TypeDesc;
import org.dom4j.Element;

public class MDSRVConnection implements IConnection {

	/**
	 * Passed unchanged to every command the factory returns; the constructor reads its
	 * COMMANDFACTORY and CONFIGURATION entries, and a missing entry leaves the matching field
	 * null.
	 */
	HashMap<CommandFixtures, Object> m_fixtures;
	CommandFactory m_commandFactory;
	Configuration m_configuration;

	public MDSRVConnection(HashMap<CommandFixtures, Object> fixtures) {
      m_fixtures = fixtures;
      m_commandFactory = (CommandFactory)fixtures.get(CommandFixtures.COMMANDFACTORY);
      m_configuration = (Configuration)fixtures.get(CommandFixtures.CONFIGURATION);
	}

     /*
	 * performs all IO with building response (including Async reply)
	 *
	 * @param <code>MessageContext</code> to fulfill from -- response will be
	 *        set with the fault if there is an error. this must be done using
	 *        the <code>setFault</code> API on the ctx.
	 * @return true if there has been an error and fault has been set in the
	 *         context object
	 */
	public boolean invokeRequest(MessageContext mc) {
		boolean isFaulted = false;
		try {
			CommandKey commandKey = new CommandKey(mc);
			// The factory picks the command from the key's command element; a null result means
			// nothing handles that element and is reported as a client-side fault.
			Command requestHandler = m_commandFactory.getCommand(commandKey.getCommandElem(), m_fixtures);
			if (requestHandler == null) {
				throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_MSR_CommandNotFound);
			}
			// The command's own fault flag is kept, but the async rewrap and finalization still
			// run when it is true.
			isFaulted = requestHandler.invokeRequest(mc);
			// Must come before finalizeResponse, because the rewrap replaces the
			// "response.envelope" property and the header has to land on that new envelope.
			if(commandKey.isAsync()){
				buildAsyncReplyDetails(mc);
			}
			finalizeResponse(mc);
		} catch (MDSRVException mdsrvExc) {
			Fault fault = mdsrvExc.getFault();
          	mc.setFault(fault);
          	isFaulted = true;
		} catch (Exception ex) {
			Fault fault = new Fault(MDSRVException.determineMessageCode(ex), ex);
			mc.setFault(fault);
			isFaulted = true;
		} catch (Throwable th) {
			Fault fault = new Fault(MDSRVException.determineMessageCode(th));
			mc.setFault(fault);
			isFaulted = true;
		}
		return isFaulted;
	}

	/**
	 * Waiting, abandoning, cancelling, fetching output and releasing do no work here; each returns
	 * false and leaves the context untouched.
	 */
	public boolean waitReceivedForRequest(MessageContext mc, AsyncContext ac) {
		return false;
	}


	public boolean abandonRequest(MessageContext mc, AsyncContext ac) {
		return false;
	}

	public boolean cancelRequest(MessageContext mc, AsyncContext ac) {
		return false;
	}

	public boolean getOutputForRequest(MessageContext mc) {
		return false;
	}

	public boolean release() {
		return false;
	}

	public boolean releaseRequest(MessageContext mc) {
		return false;
	}


    /**
     * Takes the first element of the command's response body, builds a fresh completed
     * asynchronous response, and embeds that element, serialized to XML text, as the single item
     * of its details array. For example, a body holding one queryResponse element yields details
     * with one item whose data text is that element's markup. Nothing changes when there is no
     * response envelope or its body has no elements.
     */
    public static void buildAsyncReplyDetails(MessageContext mc) {
        BIBusEnvelope requestEnvelope = (BIBusEnvelope) mc.getProperty("request.envelope");
        Element responseDetailsElem = null;
        BIBusEnvelope commandResponseEnvelope = (BIBusEnvelope)mc.getProperty("response.envelope");
        if (commandResponseEnvelope != null) {
            Element body = commandResponseEnvelope.getBody();
            Element mcResponseBodyElem = body;
            List<Element> mcResponseRootElems = mcResponseBodyElem.elements();
            if (mcResponseRootElems.size() > 0) {
                responseDetailsElem = mcResponseRootElems.get(0);
                // Detaching removes the body from the command's envelope, but its children stay
                // reachable through body, which is read again further down.
                mcResponseBodyElem.detach();
            }
            if (responseDetailsElem != null) {
                // This replaces the response envelope in the context, so the envelope is fetched
                // again from the property instead of reusing the old reference.
                AsyncServiceBase.prepareSkeletalResponse(requestEnvelope, mc, null);
                AsyncBIBusXMLHelper xmlBusXMLHelper = new AsyncBIBusXMLHelper();
                xmlBusXMLHelper.prepareCompletedPrimaryResponse(mc);
                BIBusEnvelope asyncResponseEnvelope = (BIBusEnvelope) mc.getProperty("response.envelope");
                Element responseBodyElem = asyncResponseEnvelope.getBody();
                Element detailsElem = responseBodyElem.element("details");
                // A missing details element is created; one marked xsi:nil is swapped for a fresh
                // element so the array attributes and item are not placed under a nil marker.
                if (detailsElem == null) {
                    detailsElem = responseBodyElem.addElement("details");
                } else if ("true".equals(detailsElem.attributeValue(SOAPEnvelope.XSI_NIL))) {
                    Element detailsParentElem = detailsElem.getParent();
                    detailsElem.detach();
                    detailsElem = detailsParentElem.addElement("details");
                }
                detailsElem.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);

                // Gives the array a count of one, in the form prefix:LocalName[1], matching the
                // single item added below.
                detailsElem.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, buildBusTypeDesc(AsynchDetailUnstructuredData.getTypeDesc())
                                                                          + "[1]");

                Element itemElem = detailsElem.addElement("item");
                itemElem.addAttribute(SOAPEnvelope.XSI_TYPE, buildBusTypeDesc(AsynchDetailUnstructuredData.getTypeDesc()));

                Element dataElem = itemElem.addElement("data");
                dataElem.addAttribute(SOAPEnvelope.XSI_TYPE, buildBusTypeDesc(XmlEncodedXML.getTypeDesc()));
                                    
                List<Element> commandResponseBodyElems = body.elements();
                Iterator<Element> commandResponseBodyElemsIter = commandResponseBodyElems.iterator();
                // Only the first body element is embedded; any further elements are dropped.
                if(commandResponseBodyElemsIter.hasNext()){
                    Element commandResponseBodyElem = commandResponseBodyElemsIter.next();
                    dataElem.setText(commandResponseBodyElem.asXML());
                }
            }
        }
    }



    /**
     * Defaults the multipart flag to false if the command left it unset, clones the request's bus
     * header into the response and names the response. Both envelopes must be in the context; a
     * missing one throws, and invokeRequest turns that into a fault.
     */
    private static void finalizeResponse(MessageContext mc) {
        if (mc.getProperty("multipart") == null)
        {
            mc.setProperty("multipart", new Boolean(false));
        }
        BIBusEnvelope request = (BIBusEnvelope)mc.getProperty("request.envelope");
        BIBusEnvelope response = (BIBusEnvelope)mc.getProperty("response.envelope");
        response.setBIBusHeader((Element)request.getBIBusHeader().clone());
        mc.setResponseName("response");
    }

    /**
     * Joins the bus namespace prefix and the local part of the type's XML name.
     */
    private static String buildBusTypeDesc(TypeDesc typeDesc){
        return BIBusEnvelope.NS_BUS.getPrefix()+":"+typeDesc.getXmlType().getLocalPart();
    }


}
