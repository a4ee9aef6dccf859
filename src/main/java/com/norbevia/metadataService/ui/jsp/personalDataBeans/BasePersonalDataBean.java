/*
 * Runs one personal-data command against the metadata service from a servlet-side bean. create
 * picks a subclass by command name, and setRequest must be called before anything else because the
 * helpers read the servlet request's "producer" and "bibus.context" attributes. doConversation
 * either sends the subclass's buildRequestBody spec or restores a Base64-serialized header from a
 * form field. It then polls the service until the request completes and parses the first result
 * into the text that getResponse returns. Remote errors are stored rather than thrown, and
 * commitFault copies them onto the message context as a Fault.
 */
package com.norbevia.metadataService.ui.jsp.personalDataBeans;

import com.norbevia.cclcfgapi.base64;
import com.norbevia.developer.schemas.bibus._3.AsynchDetail;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailMIMEAttachment;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionEncoding;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionInt;
import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchRequest;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.EncodingEnum;
import com.norbevia.developer.schemas.bibus._3.MetadataServiceLineageSpecification;
import com.norbevia.developer.schemas.bibus._3.MetadataService_PortType;
import com.norbevia.developer.schemas.bibus._3.MetadataService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.metadataService.ui.UIHandler;
import com.norbevia.metadataService.ui.jsp.LookAheadObjectInputStream;
import com.norbevia.metadataService.ui.util.DOMUtil;
import com.norbevia.mfw4j.utilities.MFWBiBusHelper;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.mail.internet.InternetHeaders;
import javax.servlet.http.HttpServletRequest;
import javax.xml.rpc.ServiceException;
import javax.xml.soap.SOAPException;

import org.apache.axis.AxisFault;
import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPFault;
import org.apache.axis.message.SOAPHeaderElement;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public abstract class BasePersonalDataBean {
	/**
	 * Supplies the form parameters and context attributes; null until setRequest, and
	 * doConversation, commitFault and the context getters all dereference it.
	 */
	protected HttpServletRequest mRequest;
	/**
	 * XML text of the service result, set by either setResponse overload; stays null after a
	 * cancel or a stored fault.
	 */
	private String mResponse = null;
	/**
	 * Holds the RemoteException caught in doConversation; commitFault turns it into the context's
	 * Fault.
	 */
	protected Exception mSoapFault = null;
	

	protected BasePersonalDataBean() {
	};

	/**
	 * An unknown or null command name yields null, so callers must check the result before using
	 * it.
	 */
	public static BasePersonalDataBean create(String commandName) {
		if ("processPersonalData".equals(commandName))
			return new ProcessDataBean();
		else if ("addPersonalData".equals(commandName))
			return new AddDataBean();
		else if ("getPersonalData".equals(commandName))
			return new GetDataBean();
		else if ("processExtractReport".equals(commandName))
			return new ProcessExtractReportBean();
		else if ("getQuerySubjectData".equals(commandName))
			return new GetQuerySubjectDataBean();
		return null;
	}
	
	/**
	 * Called only when a fresh request is sent, not when resuming from a serialized header or when
	 * cancelling.
	 */
	protected abstract MetadataServiceLineageSpecification buildRequestBody();
	
	public void setRequest(HttpServletRequest request ) {
		this.mRequest = request;
	}
	
	public Exception getFault() {
		return mSoapFault;
	}
	
	/**
	 * The producer, and through it the dispatcher URL, is read from a request attribute.
	 */
	private UIHandler getProducer() {
		return (UIHandler) mRequest.getAttribute("producer");
	}
	
	protected MessageContext getContext() {
		return (MessageContext) mRequest.getAttribute("bibus.context");
	}
	
	/**
	 * The incoming envelope is read from the context property "request.envelope"; doConversation
	 * builds the outgoing service header from it.
	 */
	protected BIBusEnvelope getEnvelope() {
		return (BIBusEnvelope) getContext().getProperty("request.envelope");
	}
	
	public String getResponse() {
		return mResponse;
	}
    
    // Starts, continues or cancels the metadata service conversation; returns the serialized
    // BIBus header while the conversation is still in progress, otherwise null.
	public String doConversation(String seralizedHeaderFieldName, String actionFieldName ){
		MetadataService_PortType port = null;
		try {
        
			Object str = mRequest.getParameter(seralizedHeaderFieldName);
			AsynchReply reply = null;
			// An absent parameter becomes the empty string; both the empty string and the text
			// "null" count as no saved conversation for a non-cancel request.
			String sContext = str != null ? str.toString() : ""; 
			boolean alreadyInConversation = !"".equals(sContext) && sContext != null;
			port = getMetadataServicePort();
			ParameterValue[] paramValues = new ParameterValue[0];
			Option[] options = getOptions();

			boolean cancelled = false;
			boolean cancelRequested = "cancel".equals(mRequest.getParameter(actionFieldName));
			// A fresh request sends buildRequestBody's spec with a header built from the incoming
			// envelope and keeps the first reply. A saved header is restored onto the stub
			// instead, leaving reply null so the wait loop below continues that conversation. A
			// cancel with no saved header sends nothing here.
			if (!cancelRequested && (sContext.equals("") || sContext.equals("null"))) {
				MetadataServiceLineageSpecification requestSpec = buildRequestBody();
				BiBusHeader header = MFWBiBusHelper.buildBiBusHeaderFrom(getEnvelope());
			    ((Stub)port).setHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader", header);
			    reply = port.runSpecification(requestSpec, paramValues, options);
			}
			else if (alreadyInConversation) {
				// Base64 text is decoded to bytes, and those bytes are read back as a serialized
				// BiBusHeader through LookAheadObjectInputStream.
				byte[] decodedValue = base64.decode(0, sContext );
				ByteArrayInputStream inStream = new ByteArrayInputStream(decodedValue);
				LookAheadObjectInputStream laoistream = new LookAheadObjectInputStream(inStream);
				//restore the bibus header and set it for the next request

				BiBusHeader header = (BiBusHeader)laoistream.readObject();
				Stub stub = (Stub)port;	  
				stub.setHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader", header);  	
			}

			// A null reply or a working or stillWorking status means the result is not ready yet;
			// a reply that is already final skips this block.
			if (reply == null || 
					AsynchReplyStatusEnum.working == reply.getStatus()  || AsynchReplyStatusEnum.stillWorking == reply.getStatus()) {
				if (cancelRequested) {
					// Cancel contacts the service only when a saved header exists; either way the
					// method then ends without a response.
					if (alreadyInConversation) {
						AsynchRequest primary = reply != null ? reply.getPrimaryRequest() : null;
						port.cancel(primary);
					}
					cancelled = true;
				}
				else {
					// Polls until complete or conversationComplete. Before each wait, the header
					// returned by the previous call replaces all stub headers, so each wait
					// carries the latest conversation state.
					do {
						AsynchRequest primary = reply != null ? reply.getPrimaryRequest() : null;
						SOAPHeaderElement responseHeader = ((Stub)port).getResponseHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader");
						//clear existing traceinfo headers, if any, before we replace or set the BIBus header 
						//for the following waitRequest
						if (responseHeader != null){
							((Stub)port).clearHeaders();
							BiBusHeader bibus = (BiBusHeader) responseHeader.getObjectValue(BiBusHeader.class);
							((Stub)port).setHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader", bibus);
						}
						reply =  port.wait(primary, paramValues, options);
					} while (!reply.getStatus().equals(AsynchReplyStatusEnum.complete)&&!reply.getStatus().equals(AsynchReplyStatusEnum.conversationComplete));
				}
			}				
			// With a final reply, the first SOAP attachment (or else the first detail) is parsed
			// and stored in mResponse.
			if (reply != null && 
					(!(AsynchReplyStatusEnum.working == reply.getStatus()) && !(AsynchReplyStatusEnum.stillWorking == reply.getStatus()))) {
					AsynchDetail []details = reply.getDetails();
					InputStream ds = getResultStream(port, details[0]);					
					setResponse(ds);
						return null;
			}

			if (cancelled) {
				return null;
			}

			//capture the bibus header from the web service request, for inclusion in the servlet response,
			// to retain the conversation between requests.
			Stub stub = (Stub)port;	  
			SOAPHeaderElement header = stub.getHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader");
			BiBusHeader bibus = (BiBusHeader) header.getObjectValue(BiBusHeader.class);
			
			ByteArrayOutputStream outArray = new ByteArrayOutputStream();
			ObjectOutputStream outStream = new ObjectOutputStream(outArray);
			outStream.writeObject(bibus);
			outStream.close();
			return base64.encode( 0, outArray.toByteArray() );
		}
		catch( RemoteException e ) {
			mSoapFault = e;
		}
		catch(Exception e) {			
			throw new RuntimeException(e);
		}
		return null; 
	}

	/**
	 * Does nothing unless doConversation stored a fault. An AxisFault is rebuilt into the response
	 * envelope: its SOAP header elements become the envelope's header and the SOAP fault is
	 * appended to the body. If that fails, a plain Fault carrying the fault dump as detail is set
	 * instead. Other exceptions become a Fault with their message and cause.
	 */
	public void commitFault() {
		MessageContext myContext = (MessageContext) mRequest.getAttribute("bibus.context");
		if (mSoapFault != null) {
			if (mSoapFault instanceof AxisFault) {
				AxisFault axisFault = (AxisFault) mSoapFault;
				SOAPFault fault = new SOAPFault(axisFault);
				try {	
					BIBusEnvelope responseEnvelope = (BIBusEnvelope) myContext.getProperty("response.envelope");
					ArrayList al = axisFault.getHeaders();
					// Only SOAPHeaderElement entries are parsed, and the nil exception cleanup
					// runs after each one.
					for(int i=0;i<al.size();i++){
						Object obj=al.get(i);
						if(obj instanceof SOAPHeaderElement) {
							String xml = obj.toString();
							Element header = DOMUtil.parse( xml );
							responseEnvelope.setBIBusHeader( header );
							//AxisFault returns an empty exception 
							//attribute of nil=true in its header element. Remove it.
							Element cam = responseEnvelope.getCAM();
							Element exc = cam.element("exception");
							if (exc != null) {
								Attribute att = exc.attribute("nil");
								if (att != null && "true".equals(att.getValue())){
									cam.remove(exc);
								}
							}					 
						}
					} 
					// The fault is converted from W3C DOM to dom4j and detached first, because
					// dom4j will not add an element that still has a parent.
					Element dom4jFault = DOMUtil.toDOM4J(fault.getAsDOM());
					dom4jFault.detach();
					Element responseBody = responseEnvelope.getBody();
					responseBody.add(dom4jFault);
					Fault f = new Fault (axisFault.getMessage(), responseEnvelope);
					myContext.setFault(f);
				}
				catch (Exception e) {
					Fault f = new Fault(axisFault.getMessage() );
					f.addDetail(axisFault.dumpToString());
					myContext.setFault(f);					
				}
			} else {
				Fault f = new Fault(mSoapFault.getMessage(), mSoapFault);
				myContext.setFault(f);
			}
		}
	}


	//Converts the response to a string for passing back to the client
	private void setResponse(InputStream strResponse) throws DocumentException {
		SAXReader reader = new SAXReader();
		Document document = null;
		try {
			// DOCTYPE declarations are rejected and external entities are turned off, so the
			// service output cannot declare a DTD or pull in outside content.
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			document = reader.read(strResponse);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		// Uses the root element if it is named output, otherwise if it is named html; a bare name
		// on the Document matches only the root.
		Element elmResponse = (Element) document
		.selectSingleNode("output");
		if (elmResponse == null) {
			elmResponse = (Element) document.selectSingleNode("html");
		}
		mResponse = elmResponse.asXML();
	}
	
	/**
	 * Lets subclasses store a response string directly, without XML parsing.
	 */
	protected void setResponse(String strResponse) {
		mResponse = strResponse;
	}
	
	/**
	 * Asks for compressed MIME attachments and a primary wait threshold of 7; a new array is built
	 * on each call and used for both run and wait.
	 */
	private Option[] getOptions() {
		AsynchOptionEncoding encoding = new AsynchOptionEncoding();
		encoding.setName(AsynchOptionEnum.attachmentEncoding);
		encoding.setValue(EncodingEnum.MIMECompressed);
		AsynchOptionInt primaryWaitThreshold = new AsynchOptionInt();
		primaryWaitThreshold.setName(AsynchOptionEnum.primaryWaitThreshold);
		primaryWaitThreshold.setValue(7);
		Option[] options = new Option[] {encoding, primaryWaitThreshold};
		return options;
	}

	
    /**
     * Builds a new port on each call, addressed at the producer's internal dispatcher URL. Turning
     * off sendMultiRefs makes Axis serialize each object inline instead of as href references.
     */
    private MetadataService_PortType getMetadataServicePort() throws MalformedURLException, ServiceException {
    	MetadataService_ServiceLocator serviceLocator = new MetadataService_ServiceLocator();
    	MetadataService_PortType port = null;
		String dispatcherURL = getProducer().getInternalDispatcher();
		port = serviceLocator.getmetadataService(new URL(dispatcherURL));
		((Stub) port)._setProperty("sendMultiRefs", Boolean.FALSE);
    	return port;
    }
    /**
     * Prefers the first SOAP attachment, wrapped in GZIPInputStream when its Content-Encoding is
     * gzip. With no attachments, the detail is cast to AsynchDetailMIMEAttachment and its data is
     * served as UTF-8 bytes. IO and SOAP errors are rethrown unchecked.
     */
    private InputStream getResultStream(MetadataService_PortType port, AsynchDetail detail) {
    	try {
    	Object[] attachments = ((Stub) port).getAttachments();
    	if (attachments.length > 0) {
    		AttachmentPart attach = (AttachmentPart)attachments[0];
    		InputStream is = attach.getDataHandler().getInputStream();
    		String[] contentEncodingHeader = attach.getMimeHeader("Content-Encoding");
    		if (contentEncodingHeader != null && contentEncodingHeader.length > 0 && contentEncodingHeader[0].equals("gzip")) {
    			return new GZIPInputStream(is);
    		}
    		return is;
    	} else {
    		String result = new String(((AsynchDetailMIMEAttachment) detail).getData(), "UTF8");
    		return new ByteArrayInputStream(result.getBytes("UTF8"));		
    	}
    	} catch (IOException io) {
    		throw new RuntimeException(io.getMessage(), io);
    	} catch (SOAPException se) {
    		throw new RuntimeException(se.getMessage(), se);
    	}
    }	
	
	
	// Reads the part contents and returns it as a ByteArrayOutputStream object
	private ByteArrayOutputStream readHeaderContent(InputStream isPart) {
		try {
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;

			// Copies until read reports no more bytes, then closes the part stream, so the part
			// cannot be read again afterwards.
			while ((len = isPart.read(buf)) > 0) {
				bOut.write(buf, 0, len);
			}
			isPart.close();
			return bOut;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	

	// Extracts each content from the attachments and creates a key-value pair
	// map. Content-Disposition header will hold the input field name. If the
	// uploaded object is a file, its filename is appended to filePath.
	
	protected Map<String, ByteArrayOutputStream> getInputFields(MessageContext messageContext, StringBuffer filePath) {
		Map<String, ByteArrayOutputStream> outMap = new HashMap<String, ByteArrayOutputStream>();
		try {
			// Parts come from the context property "request.attachments"; if that is absent, the
			// map is returned empty.
			Iterator it = (Iterator) messageContext.getProperty("request.attachments");
			while (it != null && it.hasNext()) {
				InputStream isPart =( InputStream) it.next();
				// InternetHeaders reads the part's header lines up to the blank line, leaving the
				// stream at the body that readHeaderContent copies.
				InternetHeaders headers = new InternetHeaders(isPart);
				// Several Content-Disposition values are joined with %%. Example: for form-data;
				// name="inSpec"; filename="C:\d\x.csv", idx lands just after name=" so the key is
				// inSpec, and filePath gets C:\d\x.csv. That path is taken from ten characters
				// past filename=, which skips the opening quote, up to the last quote.
				String hValues = headers.getHeader("Content-Disposition", "%%");
				int idx = hValues.indexOf("name=\"") +6;
				String name = hValues.substring(idx, hValues.indexOf("\"", idx+1));
				if (name != null) {
					// A repeated field name replaces the earlier part's content in the map.
					outMap.put(name, readHeaderContent(isPart));
				}
				idx = hValues.indexOf("filename=");
				if (idx >= 0 && filePath != null){
					filePath.append(hValues.substring(idx+10, hValues.lastIndexOf("\"")));
				}
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return outMap;
	}

}
