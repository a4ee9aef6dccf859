package com.norbevia.metadataService.ui.jsp.base;

import com.norbevia.cclcfgapi.base64;
import com.norbevia.developer.schemas.bibus._3.AsynchDetailReportMetadata;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchOptionInt;
import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchRequest;
import com.norbevia.developer.schemas.bibus._3.BiBusHeader;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ReportServiceMetadataSpecification;
import com.norbevia.developer.schemas.bibus._3.ReportService_PortType;
import com.norbevia.developer.schemas.bibus._3.ReportService_ServiceLocator;
import com.norbevia.developer.schemas.bibus._3.Specification;
import com.norbevia.metadataService.ui.jsp.LookAheadObjectInputStream;
import com.norbevia.mfw4j.utilities.MFWBiBusHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

import javax.servlet.http.HttpServletRequest;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPHeaderElement;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 
 * The BaseMARequestHelper is the base class of any classes
 * that need to issue a runSpecification() -> wait() request to
 * the report service in order to retrieve metadata.  Subclasses
 * only need to supply a buildMetadataRequest() method to provide
 * the request specifics.
 * 
 */
public abstract class BaseMARequestHelper extends BaseHelper
{
    protected String mResponse = null;
    
	public String getResponse()
	{
		return mResponse;
	}
    
    public BaseMARequestHelper()
    {
    }
    
    public void setRequest(HttpServletRequest request)
    {
        super.setRequest(request);
    }
    
	private ReportService_PortType getReportServicePort() throws MalformedURLException, ServiceException
	{
		// Get a binding stub to the report service
		ReportService_ServiceLocator serviceLocator = new ReportService_ServiceLocator();
		ReportService_PortType port = null;
		String dispatcherURL = getInternalDispatcher();
		port = serviceLocator.getreportService(new URL(dispatcherURL));
		
		((Stub)port)._setProperty("sendMultiRefs", Boolean.FALSE);
		
		return port;
	}
    
    //sets up the svc port and runs the "conversation"... returns the next header field to be used
    //by the accompanying presentation level code for subsequent (re)conversations.
    //The underlying func does the following:
    //	1) check fieldname and actionfield name to see if we're starting the first hop of a new conversation, 
    // 	   a subsequent hop of a re-conversation, or a cancel request
    //  2) checks if it needs to grab server state info from the client
    //  3) sets up the server's post-response state info in the bibus header response so that the client can store it and
    //     to bring back for the next request
    public String doConversation(	String seralizedHeaderFieldName, 
    								String actionFiledName) 
    {
    	try
        {
    		Object contextValue = m_request.getParameter(seralizedHeaderFieldName);
    		String sContext = contextValue != null ? contextValue.toString() : "";
    		
    		//check if we are already in conversation 
    		boolean alreadyInConversation = !"".equals(sContext) && sContext!=null;
    		
    		//get the port for the report service
    		ReportService_PortType port = getReportServicePort();
    		
    		//Asynch Options
    		Option[] options = new Option[2];
    		AsynchOptionInt primaryThreshold = new AsynchOptionInt();			
    		AsynchOptionInt secondaryThreshold = new AsynchOptionInt();
    		
    		primaryThreshold.setName(AsynchOptionEnum.primaryWaitThreshold); 
    		primaryThreshold.setValue(5);
    		
    		secondaryThreshold.setName(AsynchOptionEnum.secondaryWaitThreshold);
    		secondaryThreshold.setValue(2);
       		options[0] = primaryThreshold;
    		options[1] = secondaryThreshold;

    		//list of parameter values, not used
    		ParameterValue[] paramValues =  new ParameterValue[0];
    		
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
    			ReportServiceMetadataSpecification requestSpec = buildRequestBody();
    			if (requestSpec != null)
    			{
    				//we've got a request spec so set the bibus header into the stub 
    				//and sumbit asynch request on port
    				BiBusHeader header = MFWBiBusHelper.buildBiBusHeaderFrom(getEnvelope());
    				((Stub)port).setHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader", header); 
    				reply = port.runSpecification(requestSpec, paramValues , options);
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
					reply = port.wait(primary, paramValues , options);
				}
    		}
    		
    		//if the reply's good,
    		if ((reply != null) && (AsynchReplyStatusEnum.working != reply.getStatus()) 
    		    && (AsynchReplyStatusEnum.stillWorking != reply.getStatus()))     		
    		{
                SOAPHeaderElement responseHeader = ((Stub)port).getResponseHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader");
                
                if(responseHeader != null) {
                  //server side state changed                 
                  ((Stub)port).clearHeaders();                  
                  BiBusHeader bibus = (BiBusHeader) responseHeader.getObjectValue(BiBusHeader.class);                  
                  
                  ((Stub)port).setHeader("http://developer.norbevia.com/schemas/bibus/3/", "biBusHeader", bibus);
                }

    			AsynchRequest primary = reply.getPrimaryRequest();
				port.release(primary);
		
				boolean foundMetadata = false;
				AsynchDetailReportMetadata reportMetadata = new AsynchDetailReportMetadata();
				for (int i=0; i<reply.getDetails().length && !foundMetadata; i++)
				{
					if (reply.getDetails()[i] instanceof AsynchDetailReportMetadata)
					{
						foundMetadata = true;
						reportMetadata = (AsynchDetailReportMetadata)reply.getDetails()[i];
						String strResult = reportMetadata.getMetadata().toString();
			   
						this.mResponse = setResponse( strResult );
					}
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
			super.setFault(e);
			return null;
		}
		catch (Exception e)
		{
			super.setFault(e);
			return null;
		}
    } //end DoConversation
  
    protected abstract String buildMetadataRequest();
    
    protected ReportServiceMetadataSpecification buildRequestBody() 
    {  	
    	ReportServiceMetadataSpecification metadataSpec = new ReportServiceMetadataSpecification();
    	
    	String sRequestSpec = buildMetadataRequest();
    	metadataSpec.setValue(new Specification(sRequestSpec));

    	return metadataSpec;
    }

    protected String setResponse(String strResult ) throws DocumentException
	{
		try
		{
			Document oDom = null;

			String sMetaData = strResult.indexOf("?>") >= 0 ? strResult.substring(strResult.indexOf("?>")+2) : strResult;

			SAXReader xmlReader = new SAXReader();
			
			xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			
			ByteArrayInputStream bais = new ByteArrayInputStream(sMetaData.getBytes("UTF-8"));
			oDom = xmlReader.read(bais);
			
			
		    strResult = oDom.asXML();

		    // use only the embedded metadata element if present
		    Element elmResponse = (Element)oDom.selectSingleNode("//metadata");
		    if(elmResponse != null) {
		    	strResult = elmResponse.asXML();
		    }
		}
		catch (UnsupportedEncodingException e)
		{
			 throw new RuntimeException(e.getMessage(), e);
		}
		catch (SAXException e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
		return strResult;
	}	

}
