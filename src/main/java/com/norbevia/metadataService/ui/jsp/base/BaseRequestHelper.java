package com.norbevia.metadataService.ui.jsp.base;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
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
import com.norbevia.metadataService.ui.jsp.LookAheadObjectInputStream;
import com.norbevia.mfw4j.utilities.MFWBiBusHelper;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.zip.GZIPInputStream;

import javax.xml.rpc.ServiceException;
import javax.xml.soap.SOAPException;

import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPHeaderElement;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 
 * The BaseRequestHelper is the base class of any classes
 * that needs to issue an asynch() -> wait() request to
 * the BIBus service layer.  If the service request involves
 * large amount of data transfer, the request is returned as
 * a MIME attachment.  BaseRequestHelper provides the functionality
 * to handle the processing of MIME/single request
 * attachment.  Subclasses of BaseRequestHelper only need
 * to supply a buildRequestBody() method to provide the request
 * specifics.
 * 
 */
public abstract class BaseRequestHelper extends BaseHelper
{
    private String      mResponse = null;	
    protected String	mResponseTwoLevels = null;
    
    public String getResponse()
	{
		return mResponse;
	}
    public String getResponseTwoLevels()
    {
    	return mResponseTwoLevels;
    }

    public String decodeResultString(String strResult)
    {
    	strResult = strResult.replaceAll("&gt;",">");
    	strResult = strResult.replaceAll("&lt;","<");
    	strResult = strResult.replaceAll("&quot;","\"");
    	return strResult;
    }
    public String encodeString(String strResult)
    {
    	strResult = strResult.replaceAll(">","&gt;");
    	strResult = strResult.replaceAll("<","&lt;");
    	strResult = strResult.replaceAll("\"","&quot;");
    	return strResult;
    }

	public String getMessage(String key)
	{
		return super.getMessage(key);
	}
	
    public String doConversation(	String seralizedHeaderFieldName, 
									String actionFiledName)
    {
    	try
        {
    		Object contextValue = m_request.getParameter(seralizedHeaderFieldName);
    		String sContext = contextValue != null ? contextValue.toString() : "";
    		
    		//check if we are already in conversation
    		boolean alreadyInConversation = !"".equals(sContext) && sContext!=null;
    		
    		//get the port for the metadata service
    		MetadataService_PortType port = getMetadataServicePort();
    		
    		//list of parameter values, not used
    		ParameterValue[] paramValues =  new ParameterValue[0];
    		Option[] options = getOptions();
    		
    		//are we cancelling a request?
    		boolean cancelRequested = "cancel".equals(m_request.getParameter(actionFiledName));
    		AsynchReply reply = null;
    		
    		//have we started the request flow?
    		//  1. is this the first time we're hitting the service? are we in conversation?
    		//  2. if we're in conversation, then the request will have the header in the header field.
    		//
    		if(cancelRequested || !sContext.equals("") && !sContext.equals("null")) {
    			//attempt to retrieve server state info
    			if(alreadyInConversation) {
					//this contructs the header object from the serialized header object
					byte[] decodedValue = base64.decode(0, sContext);
					ByteArrayInputStream inStream = new ByteArrayInputStream(decodedValue);
					LookAheadObjectInputStream laoistream = new LookAheadObjectInputStream(inStream);
					BiBusHeader header = (BiBusHeader)laoistream.readObject();
			
					Stub stub = (Stub) port;
					//put header into stub
					stub.setHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader", header);
		    	}
			}
    		else {
    			//start of new request, so build body (request specs, etc), and bibusheaders and add it to stub
    			MetadataServiceLineageSpecification requestSpec = buildRequestBody();
    			if (requestSpec != null)
    			{
    				//we've got a request spec so set the bibus header into the stub 
    				//and sumbit asynch request on port
    				BiBusHeader header = MFWBiBusHelper.buildBiBusHeaderFrom(getEnvelope());
    				((Stub)port).setHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader", header); 
    				reply = port.runSpecification(requestSpec, paramValues , options  );
    			}
    		}// request starts here
    		
    		//do we need to do a wait then?
    		boolean cancelled = false; 
    		if(reply == null ||
    		   (AsynchReplyStatusEnum.working == reply.getStatus()) ||
    			(AsynchReplyStatusEnum.stillWorking)== reply.getStatus()) {
				if( cancelRequested)
				{
					if (alreadyInConversation) {
						AsynchRequest primary = reply != null ? reply.getPrimaryRequest() : null;
						port.cancel(primary);
					}
						cancelled = true;
				}
				else {
					//chec for an updated server state
					SOAPHeaderElement responseHeader = ((Stub)port).getResponseHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader");
					if(responseHeader != null) {
						//server side state changed
						((Stub)port).clearHeaders();
						BiBusHeader bibus = (BiBusHeader) responseHeader.getObjectValue(BiBusHeader.class);
						((Stub)port).setHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader", bibus);
					}
				
					//send the wait() request with the new service state objects
					AsynchRequest primary = reply != null ? reply.getPrimaryRequest() : null;
					reply = port.wait(primary, paramValues ,options  );
				}
    		}
    		
    		//if the reply's good,
    		if ((reply != null) && (AsynchReplyStatusEnum.working != reply.getStatus()) 
    		    && (AsynchReplyStatusEnum.stillWorking != reply.getStatus()))     		
    		{
    			AsynchDetail[] details = reply.getDetails();

				//read the attachment stream 

				InputStream ds = getResultStream(port, details[0]);
				try {
					this.mResponse = setResponse(ds);
				} finally {
					ds.close();
				}

				return null; // no preContainerBody
    		}
    		else {
    			if(cancelled) {
    				return null;	//we've kept the DoConversation() logic so make our subclass happy.
    			}    			
    			else {
    				//all's good so persist server state in client
					Stub stub = (Stub)port;
					SOAPHeaderElement header = stub.getResponseHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader");
                    BiBusHeader bibus = (BiBusHeader) header.getObjectValue(BiBusHeader.class);
                    ByteArrayOutputStream outArray = new ByteArrayOutputStream();
                    ObjectOutputStream outStream = new ObjectOutputStream(outArray);
                    outStream.writeObject(bibus);
                    outStream.close();
                    
                    return base64.encode(0, outArray.toByteArray());
                }    
			}
		}catch (RemoteException e)
		{
			handleMultipleConnectionsFault(e, m_context);
			super.setFault(e);
			return null;
		}
		catch (Exception e)
		{
			super.setFault(e);
			return null;
		}
    } //end DoConversation

    protected void handleMultipleConnectionsFault(RemoteException e, MessageContext context) {
    }
    public abstract MetadataServiceLineageSpecification buildRequestBody();
    
	protected String setResponse(InputStream strResponse) throws DocumentException
	{
        String strResult = null;
        SAXReader reader = new SAXReader ();
		Document document = null;
			
		try
        {
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        	document = reader.read(strResponse);
        } 
        catch (SAXException e) {
            throw new CCLRuntimeException(e, e.getMessage());
        }    
 
        strResult = document .asXML();
	    // use only the embedded metadata element if present
	    Element elmResponse = (Element)document .selectSingleNode("//metadata");
	    if(elmResponse != null) {
	    	strResult = elmResponse.asXML();
	    }
	
		return strResult;
	}	

	private Option[] getOptions()
	{
		//options common to all asynch calls
		Option[] options = new Option[2];
		
		// Set the attachment encoding to MIME gzip
		AsynchOptionEncoding encoding = new AsynchOptionEncoding();
		encoding.setName(AsynchOptionEnum.attachmentEncoding);
		encoding.setValue(EncodingEnum.MIMECompressed);

		AsynchOptionInt primaryWaitThreshold = new AsynchOptionInt();
		primaryWaitThreshold.setName(AsynchOptionEnum.primaryWaitThreshold);
		primaryWaitThreshold.setValue(2);
		
		options[0] = encoding;
		options[1] = primaryWaitThreshold;
		
		return options;
	}
	private MetadataService_PortType getMetadataServicePort() throws MalformedURLException, ServiceException
	{
		// Get a binding stub to the metadata service
		MetadataService_ServiceLocator serviceLocator = new MetadataService_ServiceLocator();
		MetadataService_PortType port = null;
		String dispatcherURL = getInternalDispatcher();
		port = serviceLocator.getmetadataService(new URL(dispatcherURL));
		
		((Stub)port)._setProperty("sendMultiRefs", Boolean.FALSE); 
		
		return port;
	}
	
	private InputStream getResultStream(MetadataService_PortType port, AsynchDetail detail)
	{
		try
		{
	        Object[] attachments = ((Stub)port).getAttachments();
		
	        if (attachments.length > 0)
	        {
	            AttachmentPart attach = (AttachmentPart)attachments[0];
	            InputStream is =  attach.getDataHandler().getInputStream();
	            String[] contentEncodingHeader = attach.getMimeHeader("Content-Encoding");
	            if (null != contentEncodingHeader && 
	                 contentEncodingHeader.length > 0 && 
	                 contentEncodingHeader[0].equals("gzip"))
	            {
	                return new GZIPInputStream(is);
	            }
	            else {
	                return is;
	            }
	        }
	        // No SOAP attachment: the data is encoded in the asynch detail attachment field
	        String result = new String(((AsynchDetailMIMEAttachment)detail).getData(), "UTF8");
	        return new ByteArrayInputStream(result.getBytes("UTF8"));
		}
		catch (IOException io)
		{
			throw new RuntimeException(io.getMessage(), io);
		}
		catch (SOAPException se)
		{
			throw new RuntimeException(se.getMessage(), se);
		}
	}

}
