/*
 * Builds the SOAP reply envelope for an asynchronous command. writeResponse starts from a skeletal
 * response derived from the request envelope stored in the message context. It adds a result
 * holding the status and the secondary requests that status allows, then moves the first body
 * child of the command's own response envelope into a details item. The results are inlined as
 * base64 text by default. When the request's attachmentEncoding option selects MIME or
 * MIMECompressed, they are instead written as a MIME part with its own headers, put first in the
 * attachment list and exposed to the message context as an iterator. dumpToFile and domToString
 * are standalone static helpers that serialize a dom4j node.
 */
package com.norbevia.metadataService.bibusHandler.soaphelpers;

import com.norbevia.developer.schemas.bibus._3.AsynchDetailMIMEAttachment;
import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.developer.schemas.bibus._3.Base64BinaryMIMEProp;
import com.norbevia.developer.schemas.bibus._3.EncodingEnum;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.metadataService.util.logging.MDSRVLogUtil;
import com.norbevia.metadataService.util.misc.AxisTypesHelper;
import com.norbevia.pogo.async.AsyncServiceBase;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.axis.encoding.Base64;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class AsyncResponseHelper {
    public static final String OPTION = BIBusEnvelope.NS_BUS.getPrefix()
    + ":option";

    /**
     * Envelope built by the latest writeResponse call; each call overwrites it.
     */
    private BIBusEnvelope m_commandResponseEnv;

    /**
     * Used both as the xsi:type of each secondary request item and as the element type in the
     * secondaryRequests array type.
     */
    public static final String SECONDARY_REQUEST = BIBusEnvelope.NS_BUS
    	.getPrefix() + ":asynchSecondaryRequest";

    /**
     * Created without a namespace, so lookup and creation in addSecondaryRequests match an
     * unqualified secondaryRequests child.
     */
    public static final QName SECONDARY_REQUESTS = DocumentHelper
    	.createQName("secondaryRequests");

    public static final QName STATUS = DocumentHelper.createQName("status");

    /**
     * Element type of the parameters array, which addSecondaryRequest always declares with length
     * zero.
     */
    public static final String PARAMETER_VALUE = BIBusEnvelope.NS_BUS
    	.getPrefix() + ":parameterValue";
    
    //constant values to generate MIME xml response
    private static final String CONTENT_ID_HEADER_VALUE = "lineageResponseAttachment@attachments.example";
	private static final String CONTENT_TYPE_HEADER_LINE = "Content-Type: application/xml\r\n";
	private static final String CONTENT_TYPE_GZIP_LINE = "Content-Type: application/xml\r\n";
	private static final String CONTENT_ID_HEADER_LINE = "Content-Id: " + CONTENT_ID_HEADER_VALUE + "\r\n";
	private static final String CONTENT_GZIP_HEADER_LINE ="Content-Encoding: gzip\r\n";
	/**
	 * The extra newline after the last header line gives the blank line that separates the part's
	 * headers from its body.
	 */
	private static final String CONTENT_8BIT_HEADER_LINE = "Content-Transfer-Encoding: 8bit\r\n" + "\n";
	/**
	 * writeResponse replaces the -size- token with the byte count of the written body.
	 */
	private static final String CONTENT_LENGTH = "Content-Length: -size-\r\n";

	/**
	 * Order of the uncompressed part headers: type, id, length, then transfer encoding.
	 */
	private static final String UNCOMPRESSED_HEADER = CONTENT_TYPE_HEADER_LINE + CONTENT_ID_HEADER_LINE + CONTENT_LENGTH + CONTENT_8BIT_HEADER_LINE;
	/**
	 * Same headers as the uncompressed form, plus a Content-Encoding gzip line placed before the
	 * length.
	 */
	private static final String COMPRESSED_HEADER = CONTENT_TYPE_GZIP_LINE + CONTENT_ID_HEADER_LINE + CONTENT_GZIP_HEADER_LINE + CONTENT_LENGTH + CONTENT_8BIT_HEADER_LINE;

    /**
     * Requires the request envelope under REQUEST_ENVELOPE in mc. Detaches the first body child of
     * commandResponseEnvelope and, in the MIME case, inserts the result part at index 0 of
     * attachmentList. Returns the reply envelope built, with or without results.
     */
    public BIBusEnvelope writeResponse(MessageContext mc,
    	AsynchReplyStatusEnum status, BIBusEnvelope commandResponseEnvelope,
    	ArrayList<InputStream> attachmentList)
    {
    	// The cast fails with a ClassCastException if another type is stored under this key.
    	BIBusEnvelope requestEnvelope = (BIBusEnvelope) mc.getProperty(MessageContextPropertyNames.REQUEST_ENVELOPE);
    	// The reply is built on this new envelope; commandResponseEnvelope only supplies the
    	// payload that is moved across.
    	BIBusEnvelope mcResponseEnvelope = AsyncServiceBase.prepareSkeletalResponse (requestEnvelope, mc, null);
    	
    	// Get response elem of BIBus envelope
        Element responseBodyElem = mcResponseEnvelope.getBody();

        // Construct response element and add it as first child of response element
        QName responseQName = getResponseQName(requestEnvelope);
        // <d:runSpecificationResponse>
        Element asynchResponseRootElem = responseBodyElem.addElement(responseQName);

        // Construct result element and add it as first child of
        // asynch-response element
        // <bus:result>
        Element asynchResponseResultElem = AxisTypesHelper.addBIBusResponseElem(
        	asynchResponseRootElem, "bus:result", AxisTypesHelper
        		.getOMClassTypeName(AsynchReply.class));

        // The return value is ignored. working and stillWorking add wait and cancel, complete adds
        // release, and any other status adds no secondaryRequests element.
        addSecondaryRequests (status, asynchResponseResultElem);

        // <bus:status>working</bus:status>
        Element statusElem = AxisTypesHelper.addBIBusResponseElem(
        	asynchResponseResultElem, "bus:status", "asynchReplyStatusEnum");
        // The status goes both into the body text and into the envelope's conversation context
        // status.
        statusElem.setText (status.getValue());
        
        mcResponseEnvelope.setConversationContextStatus(status.getValue());

	    // Null when there is no command envelope or its body has no child element; otherwise that
	    // child is detached from the caller's envelope.
	    Element commandResultsElem = getCommandResults (commandResponseEnvelope);

	    //The command may not return any results
	    if (commandResultsElem != null) {
	    	// Add Element to contain the "details" of response, this is the XML
		    // data
		    // <bus:details>
	    	Element detailsElem = AxisTypesHelper.addResponseElem (
	    		asynchResponseResultElem, "details",
		    		SOAPEnvelope.SOAP_ENC_ARRAY);

	    	String responseXml = commandResultsElem.asXML();
	    	// Starts as the raw XML so the MIME branch writes it unencoded; only the inline branch
	    	// replaces it with base64.
	    	String responseXmlEncoded = responseXml;
	    	
	    	//Build the responseXml again in mime format if necessary
	    	EncodingEnum encoding = getEncodingOptionForAsyncRequest(requestEnvelope);
		    	

		    // <bus:asynchDetailMIMEAttachment>
		    detailsElem.addAttribute (SOAPEnvelope.SOAP_ENC_ARRAYTYPE,
		    	AxisTypesHelper.getBIBusObjectTypeName (AxisTypesHelper
		    		.getOMClassTypeName (AsynchDetailMIMEAttachment.class) +
		    		"[1]"));
		    // The details array is declared with exactly one item, and this is that item.
		    Element itemElem = AxisTypesHelper.addBIBusResponseElem (
		    	detailsElem, "item", AxisTypesHelper.getOMClassTypeName
		    		(AsynchDetailMIMEAttachment.class));



		    // <bus:base64BinaryMIMEProp>
		    Element dataElem = AxisTypesHelper.addResponseElem (itemElem,
		    	"data", AxisTypesHelper.getXsdPropValueTypeName
		    		(Base64BinaryMIMEProp.class));

	    	// Caller-supplied attachments are exposed even when the result is inlined; the MIME
	    	// branch replaces this property after inserting its own part.
	    	if (attachmentList.size() > 0) {
	    		//stash off the attachment list for subsequent getAttachment calls from Axis
	        	mc.setProperty (MessageContextPropertyNames.RESPONSE_ATTACHMENTS, 
	             	   attachmentList.iterator());
	    	}

	    	
		    	    	
		    // In both MIME forms the data element holds no text, only an href naming the part's
		    // Content-Id.
		    if (encoding.equals(EncodingEnum.MIME) || encoding.equals(EncodingEnum.MIMECompressed)) {
		        dataElem.addAttribute("href", CONTENT_ID_HEADER_VALUE);
		        
		        InputStream headerStream = null;
		        mc.setProperty ("multipart", Boolean.TRUE);
		        
		        // Closing the outer stream before reading baos.size() matters: for GZIP it writes
		        // the trailer, so the length put in the header matches the full compressed body.
		        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		        try {
		        	OutputStream outstream;
		        	if (encoding.equals(EncodingEnum.MIMECompressed)) {
		        		outstream = new BufferedOutputStream(new GZIPOutputStream (baos));
		        	} else {
		        		outstream = new BufferedOutputStream(baos);
		        	}
					outstream.write(responseXmlEncoded.getBytes("UTF-8"));
					outstream.flush();
					outstream.close();
			        baos.close();
		
			        String header;
		        	if (encoding.equals(EncodingEnum.MIMECompressed)) {
		        		// For example, a gzip body of 512 bytes yields the header line
		        		// Content-Length: 512; the token has no regex metacharacters, so
		        		// replaceAll matches it literally.
		        		header = COMPRESSED_HEADER.replaceAll("-size-", Integer.toString(baos.size()));
		        	} else {
		        		header = UNCOMPRESSED_HEADER.replaceAll("-size-", Integer.toString(baos.size()));
		        	}
	        		headerStream = new ByteArrayInputStream(header.getBytes());
				} catch (IOException e) {
					// An in-memory write failing is wrapped unchecked, so callers see no checked
					// exception.
					throw new RuntimeException (e);
				}
				
				InputStream resultStream = new ByteArrayInputStream(baos.toByteArray());
				// The part is emitted as its header block followed directly by the encoded body.
				SequenceInputStream sequenceStream = new SequenceInputStream(headerStream, resultStream);

				// The result part goes first in the attachment list
				attachmentList.add(0, sequenceStream);
				mc.setProperty(MessageContextPropertyNames.RESPONSE_BOUNDARY, "###_MIME_BOUNDARY_###");
                // A new iterator is needed because the one stored earlier was created before the
                // insertion at index 0, and ArrayList iterators fail fast with
                // ConcurrentModificationException after such a change.
                mc.setProperty (MessageContextPropertyNames.RESPONSE_ATTACHMENTS, attachmentList.iterator());
		        
		        
		    } else {
		    	// Inline case: the XML's UTF-8 bytes are base64 encoded and placed as the data
		    	// element's text.
		    	responseXmlEncoded = encodeResults(responseXml);
		    	dataElem.setText (responseXmlEncoded);
		    }
		    
		    // <bus:dataSize>
		    Element dataSizeElem = AxisTypesHelper.addResponseElem (itemElem,
		    	"dataSize", "xsd:integer");
		    // The length in characters of responseXmlEncoded. That is the base64 length when
		    // inlined, but the raw XML length in the MIME forms, which need not equal the byte
		    // count in Content-Length.
		    dataSizeElem.setText (String.valueOf (responseXmlEncoded.length()));
		    // <bus:dataType>
		    Element dataTypeElem = AxisTypesHelper.addResponseElem (itemElem,
		    	"dataType", "xsd:string");
		    dataTypeElem.setText ("application/xml");
	    }

	    // The built envelope is kept in the field as well as returned.
	    this.m_commandResponseEnv = mcResponseEnvelope;
	    return this.m_commandResponseEnv;
    }
   
    /**
     * Encodes the UTF-8 bytes of the XML as base64. UTF-8 is a charset every Java platform must
     * support, so the catch exists only for the checked exception; if it ran, it would log the
     * whole XML and rethrow unchecked.
     */
    private String encodeResults(String responseXml) {
    	String responseXmlEncoded = null;
        try {
        	//Encode the results in base64 using the axis api
        	responseXmlEncoded = Base64.encode (responseXml.getBytes ("utf-8"));
        } catch (UnsupportedEncodingException e) {
			MDSRVLogUtil.getLogUtilInstance().rethrownException (
				"writeResponse, UnsupportedEncodingException occurred when trying to encode: "  +
					responseXml, e);
            throw new RuntimeException (e);

		}
    	return responseXmlEncoded;
    }
    
    /**
     * Returns the first child element of the command response body and detaches it, which changes
     * the caller's envelope. Returns null for a null envelope or an empty body.
     */
    Element getCommandResults (BIBusEnvelope commandResponseEnvelope) {
    	Element commandResponseBodyElem = null;
	    if (commandResponseEnvelope != null) {
		    Element responseBodyElem = commandResponseEnvelope.getBody();
	    	List<Element> commandResponseBodyElems = responseBodyElem.elements();
	    	Iterator<Element> commandResponseBodyElemsIter = commandResponseBodyElems.iterator();
	    	if (commandResponseBodyElemsIter.hasNext()) {
	    		commandResponseBodyElem = commandResponseBodyElemsIter.next();
	    		//detach command response child from rest of command response envelope
	    		commandResponseBodyElem.detach();
	    	}
	    }
	    return commandResponseBodyElem;
    }
    
    /**
     * Appends one secondary request item whose name text is requestName, with parameters and
     * options both declared as empty arrays. For example, "wait" yields an item with name wait and
     * two zero-length arrays.
     */
    private void addSecondaryRequest (String requestName,
            Element secondaryRequestsElement)
    {
    	Element itemElement = secondaryRequestsElement.addElement ("item");
    	itemElement.addAttribute (SOAPEnvelope.XSI_TYPE, SECONDARY_REQUEST);
    	Element nameElement = itemElement.addElement ("name");
    	nameElement.addAttribute (SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
    	nameElement.setText (requestName);
    	Element paramsElement = itemElement.addElement ("parameters");
    	paramsElement.addAttribute (SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
    	paramsElement.addAttribute (SOAPEnvelope.SOAP_ENC_ARRAYTYPE, PARAMETER_VALUE + "[0]");
    	Element optionsElement = itemElement.addElement ("options");
    	optionsElement.addAttribute (SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
    	optionsElement.addAttribute (SOAPEnvelope.SOAP_ENC_ARRAYTYPE,
    		AxisTypesHelper.getBIBusObjectTypeName (AxisTypesHelper.getOMClassTypeName (Option.class)) + "[0]");
    }

    /**
     * Returns null for any status other than working, stillWorking or complete. Otherwise it
     * reuses or creates the unqualified secondaryRequests child of resultElement and returns it.
     */
    private Element addSecondaryRequests (AsynchReplyStatusEnum statusEnum,
		    Element resultElement) {
    	    	
    	MDSRVLogUtil util = MDSRVLogUtil.getLogUtilInstance();
    	
    	if (util.isMethodTraceEnabled()) {
    		util.methodStart ("MDSRVAsyncService.addSecondaryRequests start");
    	}
	    Element secondaryRequestsElement;
	
	    if (AsynchReplyStatusEnum.working.equals (statusEnum) ||
	    		AsynchReplyStatusEnum.stillWorking.equals (statusEnum) ||
	    		AsynchReplyStatusEnum.complete.equals (statusEnum))
	    {
	    	secondaryRequestsElement = resultElement.element (SECONDARY_REQUESTS);
	    	if (secondaryRequestsElement != null) {
	    		if (secondaryRequestsElement.attribute (BIBusEnvelope.XSI_NIL) == null) {
	        		if (util.isTraceInformativeEnabled()) {
	        			util.traceInformative("MDSRVAsyncService.addSecondaryRequests exists");
	        		}
	    			// A present element without xsi:nil is returned as it is, so no wait, cancel
	    			// or release items are appended to it.
	    			return secondaryRequestsElement;
	    		} else {
	        		if (util.isTraceInformativeEnabled()) {
	        			util.traceInformative("MDSRVAsyncService.addSecondaryRequests empty");
	        		}
	    			// Dropping the nil marker lets the element carry the items added below; this
	    			// branch does not add the array type attributes.
	    			secondaryRequestsElement.attribute (BIBusEnvelope.XSI_NIL).detach();
	    		}
	    	} else {
	    		if (util.isTraceInformativeEnabled()) {
	    			util.traceInformative("MDSRVAsyncService.addSecondaryRequests create");
	    		}
	    		secondaryRequestsElement = resultElement.addElement (SECONDARY_REQUESTS);
	    		secondaryRequestsElement.addAttribute (SOAPEnvelope.XSI_TYPE,
	   				SOAPEnvelope.SOAP_ENC_ARRAY);
	    		secondaryRequestsElement.addAttribute (SOAPEnvelope.SOAP_ENC_ARRAYTYPE, SECONDARY_REQUEST
	    				+ "[1]");
	    	}
            // The status is already known to be one of three values here, so exactly one of these
            // two branches runs.
            if (AsynchReplyStatusEnum.working.equals (statusEnum) ||
	    			AsynchReplyStatusEnum.stillWorking.equals (statusEnum)) {
	    		addSecondaryRequest (AsyncCommandNames.WAIT, secondaryRequestsElement);
	    		addSecondaryRequest (AsyncCommandNames.CANCEL, secondaryRequestsElement);
	    	} else if (AsynchReplyStatusEnum.complete.equals (statusEnum)) {
	    		addSecondaryRequest (AsyncCommandNames.RELEASE, secondaryRequestsElement);
	    	}
	    } else {
	    	secondaryRequestsElement = null;
	    }
	    
    	if (util.isMethodTraceEnabled()) {
    		util.methodEnd ("MDSRVAsyncService.addSecondaryRequests END");
    	}
	    
	    return secondaryRequestsElement;
    }
    
    /**
     * Reads the attachmentEncoding option of the first element in the request body. Returns base64
     * when there is no such element, no options child, or no matching option.
     */
    private static EncodingEnum getEncodingOptionForAsyncRequest (BIBusEnvelope requestEnvelope) {
	    Element requestBody = requestEnvelope.getBody();
    	//the async command is the first child of the request body
	    Element asyncCommandElem = null;
	    // The loop exits after its first pass, so only the first child is taken.
	    for (Iterator<Element> childElemsIter = requestBody.elementIterator(); childElemsIter.hasNext();) {
	    	asyncCommandElem = childElemsIter.next();
	    	break;
	    }
	    
	    EncodingEnum encodingOptionValue = null;
	    
	    if (asyncCommandElem != null) {
		    Element optionsElem = asyncCommandElem.element ("options");
		    if (optionsElem != null) {
			    Element asynchOptionItemElem = null;
				for (Iterator<Element> optionsSubElemsIter = optionsElem.elementIterator();
					optionsSubElemsIter.hasNext();)
				{
				    // Each option child must have a name child, because its text is read without a
				    // null check.
				    Element optionsSubElem = optionsSubElemsIter.next();
				    Element nameElem = optionsSubElem.element ("name");
					// There is no break, so when attachmentEncoding appears more than once the
					// last one wins.
					if (nameElem.getText().equals ("attachmentEncoding")) {
					    asynchOptionItemElem = optionsSubElem;
					}
				}
				if (asynchOptionItemElem != null) {
					Element valueElem = asynchOptionItemElem.element ("value");
					encodingOptionValue = EncodingEnum.fromString (valueElem.getText());
				}
			    
		    }
	    }
	    if (encodingOptionValue == null) {
	    	encodingOptionValue = EncodingEnum.base64;
	    }
    	return encodingOptionValue;
    }
    
    /**
     * Uses the namespace of the first body child, but the local name is always
     * runSpecificationResponse whatever that child is called. Returns null when the body has no
     * child element.
     */
    private QName getResponseQName (BIBusEnvelope requestEnvelope) {
    	QName responceQName = null;
	    Element body = requestEnvelope.getBody();
	    for (Iterator<Element> children = body.elementIterator();
	    	children.hasNext();)
	    {
	    	Element child = children.next();
	    	// <com:runSpecification> ->
	    	// <com:runSpecificationResponse>
	    	responceQName = new QName (AsyncCommandNames.RUN_SPECIFICATION +
	    		"Response", child.getNamespace());
	    	break;
	    }

    	return responceQName;
    }

    /**
     * Writes the serialized node to pathName using FileWriter's default charset, replacing any
     * existing file. IOException is rethrown unchecked.
     */
    public static void dumpToFile (Node node, String pathName,
		    OutputFormat outputFormat) {
    	try {
    		String nodeStr = domToString (node, outputFormat);
    		File outFile = new File (pathName);
    		if (outFile.exists()) {
    			// Deleting first lets createNewFile succeed. If the delete fails, createNewFile
    			// returns false and nothing is written, with no error raised.
    			outFile.delete();
    		}
    		if (outFile.createNewFile()) {
    			FileWriter fileWriter = new FileWriter (outFile);
    			fileWriter.write (nodeStr);
    			fileWriter.flush();
    			fileWriter.close();
    		}
    	} catch (IOException e) {
    		throw new RuntimeException ("IOException caught: " + e.getMessage(), e);
    	}
    }
    
    /**
     * Serializes node through XMLWriter with the given format into an in-memory writer and returns
     * the resulting text.
     */
    public static String domToString (Node node, OutputFormat outputFormat)
		    throws java.io.IOException {
		StringWriter domStringWriter = new StringWriter();
    	XMLWriter writer = new XMLWriter(domStringWriter, outputFormat);
    	writer.write(node);
    	String nodeStr = domStringWriter.toString();
    	domStringWriter.flush();
    	domStringWriter.close();
    	writer.flush();
    	writer.close();
    	StringBuffer nodeStringBuffer = new StringBuffer (nodeStr);
    	return new String (nodeStringBuffer);
    }

}
