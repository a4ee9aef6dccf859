/*
 * Runs a conversation with a metadata service for one named model. Each public step builds an
 * mdprovider XML command, and invokeRequest sends it through the RequestInvoker in a new envelope
 * that copies the caller's bus header. The first successful reply supplies a conversation context,
 * which is stored and attached to every later request. openCreateModel records whether to create
 * or open, and execute reuses that choice. When the service reports that the model's process is
 * gone, execute clears the context, reopens the model and retries. Other faults become runtime
 * exceptions or a QFException.
 */
package com.norbevia.metadataService.command.personalData;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.mfw4j.utilities.QFException;
import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.reportservice.RequestInvoker;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.InternetHeaders;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

@SuppressWarnings("unchecked")
public class UpdateMetadataHandler
{
	/**
	 * Tail of every mdprovider start tag that follows the model and action attributes: the seq
	 * attribute, the namespace declarations and the '>' that closes the tag.
	 */
	private final static String MDSERVICE = " seq=\"1\" xmlns:xtsext=\"xalan://com.norbevia.xts.ext.XTSExt\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:md1=\"http://developer.norbevia.com/schemas/metadataService/1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xts=\"http://developer.norbevia.com/schemas/xts/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">";
	
	/**
	 * Commands are built as OPEN_MDPROVIDER + model name + one action suffix + MDSERVICE +
	 * optional body + CLOSE_MDPROVIDER, and each suffix starts with the quote that ends the model
	 * attribute. For example, model m1 with GENERIC_OPEN_MODEL gives <mdprovider model="m1"
	 * type="generic" action="openModel" seq="1" ...></mdprovider>.
	 */
	private final static String OPEN_MDPROVIDER = "<mdprovider model=\"";
	private final static String CLOSE_MDPROVIDER = "</mdprovider>";
	private final static String ACTION_EXECUTE = "\" type=\"action\" action=\"execute\"";
	private final static String GENERIC_CREATE_MODEL = "\" type=\"generic\" action=\"createModel\"";
	private final static String GENERIC_OPEN_MODEL = "\" type=\"generic\" action=\"openModel\"";
	private final static String GENERIC_CLOSE_MODEL = "\" type=\"generic\" action=\"closeModel\"";
	
	private String mModelName;
	/**
	 * Set by openCreateModel so that the recovery path in execute reopens the model the same way;
	 * it is false if openCreateModel was never called.
	 */
	private boolean mIsCreate;
	private BIBusEnvelope mBIBusEnvelope;
	private RequestInvoker mRequestInvoker;
	
	/**
	 * Marks a missing service process; invokeRequest and checkQF throw it, and each caller decides
	 * whether to rethrow, retry or ignore it.
	 */
	private static class BMEModelCloseException extends Exception
	{
		BMEModelCloseException()
		{
			// Dummy Exception class for handling model close
		}
	}

	/**
	 * Null until the first successful reply. While it is null, requests use the plain soap action;
	 * once set, it is added to each request's tracking and the '.absolute' action is used.
	 */
	private Element mConversationContext = null;
	
	/**
	 * Fails fast on a null envelope or invoker, because invokeRequest dereferences both on every
	 * call; modelName is not checked.
	 */
	UpdateMetadataHandler(String modelName, BIBusEnvelope biBusEnvelope, RequestInvoker reqInvoker)
	{
		mModelName = modelName;
		if(biBusEnvelope == null)
		{
			throw new RuntimeException("Invalid request envelope when using UpdateMetadataHandler class");
		}
		mBIBusEnvelope = biBusEnvelope;
		if(reqInvoker == null)
		{
			throw new RuntimeException("Invalid Request invoker when using UpdateMetadataHandler class");
		}
		mRequestInvoker = reqInvoker;
	}

	/*
	 * 
	 * Open connection to the model created by QF engine
	 * to update metadata
	 * 
	 */
	void openCreateModel(boolean create)
	{
		// Stored before sending, so that a later retry repeats the same create-or-open choice.
		mIsCreate = create;
		StringBuffer commandStr = new StringBuffer(OPEN_MDPROVIDER);
		commandStr.append(mModelName);
		commandStr.append(create ? GENERIC_CREATE_MODEL : GENERIC_OPEN_MODEL);
		commandStr.append(MDSERVICE);
		commandStr.append(CLOSE_MDPROVIDER);
		
		try
		{
			this.invokeRequest(commandStr.toString());
		}
		catch(BMEModelCloseException mc)
		{
			// This exception is an error when it happens within this method.
			throw new RuntimeException(mc);
		}
	}
	
	/*
	 * 
	 * Run command to metadata service to update model
	 * 
	 */	
	Element execute(String mdTransaction)
	{
		StringBuffer commandStr = new StringBuffer(OPEN_MDPROVIDER);
		commandStr.append(mModelName);
		commandStr.append(ACTION_EXECUTE);
		commandStr.append(MDSERVICE);
		// The transaction text is inserted verbatim as the content of mdprovider, so the whole
		// string must still parse as XML in invokeRequest.
		commandStr.append(mdTransaction);
		commandStr.append(CLOSE_MDPROVIDER);
		
		try
		{
			String res = this.invokeRequest(commandStr.toString());
			// The reply is parsed with doctype declarations disallowed and external entities off;
			// setFeature can throw the SAXException handled below.
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document resultsDoc = reader.read(new StringReader(res));
			return resultsDoc.getRootElement();
		}
		catch(DocumentException de)
		{
			throw new RuntimeException(de.getMessage(), de);
		}
		catch(BMEModelCloseException mc)
		{
			// Clearing the stale context makes the reopen request go out without it and pick up a
			// fresh one from the reply. The same transaction is then re-run, and if the fault
			// recurs this path runs again.
			mConversationContext  = null;
			this.openCreateModel(mIsCreate);
			return this.execute(mdTransaction);
		}
		catch(SAXException e)
		{
			throw new CCLRuntimeException(e, e.getMessage());
		}
	}

	/**
	 * Sends closeModel; a missing-process fault means there is nothing left to close. The stored
	 * conversation context is left as it is.
	 */
	public void closeModel()
	{
		StringBuffer commandStr = new StringBuffer(OPEN_MDPROVIDER);
		commandStr.append(mModelName);
		commandStr.append(GENERIC_CLOSE_MODEL);
		commandStr.append(MDSERVICE);
		commandStr.append(CLOSE_MDPROVIDER);
		
		try
		{
			this.invokeRequest(commandStr.toString());
		}
		catch(BMEModelCloseException mc)
		{
			// Nothing to do here this is just a normal exception case for error handling
		}
	}
	
	/*
	 * 
	 * Send request to the metadata service to run command
	 * 
	 */
	private String invokeRequest(String commandStr) throws BMEModelCloseException
	{
		
		try
		{
			MessageContext mc = new MessageContextImpl();
			
			// Each call gets a fresh envelope. The caller's header is cloned and detached so that
			// the original envelope is not changed, and the parsed command root is moved into the
			// SOAP body.
			BIBusEnvelope requestEnvelope = new BIBusEnvelope();
			Element header = mBIBusEnvelope.getBIBusHeader();
			header = (Element)header.clone();
			header.detach();
			requestEnvelope.setBIBusHeader(header);
			Element soapBody = requestEnvelope.getBody();
			Document request = DocumentHelper.parseText(commandStr);
			Element requestBody = request.getRootElement();
			requestBody.detach();
			soapBody.add(requestBody);
			mc.setProperty("request.envelope", requestEnvelope);
			/* Handle request */
			Element tracking = requestEnvelope.getTracking();
			// Tracking is rebuilt on every request. The stored context is detached first because a
			// dom4j element has one parent, so the same element moves from the previous request to
			// this one.
			tracking.clearContent();
			Element context = tracking.addElement(BIBusEnvelope.BUS_REQUEST_CONTEXT.getName());
			context.setText("bibustkServer");
			
			if(mConversationContext == null)
			{
				mc.setProperty("request.soapaction", "bibustkServer");
			}
			else
			{
				mc.setProperty("request.soapaction", "bibustkServer.absolute");
				mConversationContext.detach();
				tracking.add(mConversationContext);
			}
			
			mc.setProperty("request.headers", new InternetHeaders());
			// The invoker can register objects in this list. After the call, each entry
			// implementing Cleanable is cleaned with the same context, before any fault is
			// examined.
			ArrayList toClean = new ArrayList();
			mc.setProperty("cleanup", toClean);

		  // Invoke the query.
			mRequestInvoker.invoke(mc);

			for (int i=0; i < toClean.size(); i++)
			{
				Object cleanable = toClean.get(i);
				if (cleanable instanceof Cleanable)
				{
					((Cleanable)cleanable).clean(mc);
				}
			}

			/* Handle Fault */
			Fault f = mc.getFault();
			// Only the missing-process message code becomes the recoverable exception; any other
			// fault code becomes a RuntimeException carrying that code.
			if(f != null)
			{
				if("MDSRVHandler.missingProcess".equals(f.getMessageCode()))
				{
					throw new BMEModelCloseException();
				}
				throw new RuntimeException(f.getMessageCode());
			}
			BIBusEnvelope envelope = (BIBusEnvelope) mc.getProperty("response.envelope");
			Element responseBody = envelope.getBody();
			// The body is serialized before checkQF, which may throw instead of letting it be
			// returned.
			String outResponse = responseBody.asXML();

			checkQF(envelope.getEnvelope());

			// The context comes only from the first successful reply; it is cloned and detached so
			// it can be attached to later requests. A reply without a conversationContext element
			// leaves convo null, and the clone call then throws.
			if(mConversationContext == null)
			{
				Element convo = (Element)envelope.getTracking().selectSingleNode("*[local-name()='conversationContext']");
				mConversationContext = (Element) convo.clone();
				mConversationContext.detach();
			}

			return (outResponse);
		}
		catch(DocumentException de)
		{
			throw new RuntimeException(de.getMessage(), de);
		}
	}

	/**
	 * Searches below the envelope for a Fault. A code not starting with CQE is a service error: if
	 * the first errorCode equals BME-AS-0022, the process was reaped and a retry is triggered;
	 * otherwise every messageString, each on a new tab-indented line, forms the exception text.
	 * CQE codes go to processQF, and a Fault without a faultcode is ignored.
	 */
	private static void checkQF(Element soapEnvelope) throws BMEModelCloseException
	{
		Element fault = (Element)soapEnvelope.selectSingleNode("*//*[local-name()='Fault']");
		if (fault != null)
		{
			Element faultCode = (Element)fault.selectSingleNode("faultcode");
			if (faultCode != null)
			{
				String code = faultCode.getTextTrim();

				if(!code.startsWith("CQE"))
				{
					List errorCode = fault.getDocument().selectNodes("//errorCode");
					if(errorCode.size() > 0)
					{
						Element err = (Element)errorCode.get(0);
						if("BME-AS-0022".equals(err.getTextTrim()))
						{
							// Process has been reaped. Catch this exception and reopen the model and try again.
							throw new BMEModelCloseException();
						}
					}

					List msgs = fault.getDocument().selectNodes("//messageString");
					StringBuffer outMsg = new StringBuffer();
					for(int idx = 0 ; idx < msgs.size(); idx++)
					{
						outMsg.append("\n\t");
						outMsg.append(((Element)msgs.get(idx)).getText());
					}
					throw new RuntimeException(outMsg.toString());
				}

				Element faultString = (Element)fault.selectSingleNode("faultstring");
				processQF(code, faultString.getTextTrim(), fault.getDocument());
			}
		}
	}

	private static void processQF(String faultCodeText, String faultStringText, Document responseDoc)
	{
		// The code after its first four characters must parse as an int; for example, "CQE-1234"
		// gives 1234, and a non-numeric tail throws NumberFormatException.
		String code = faultCodeText.substring(4);
		// The response must contain a dataSource element, since its clone goes into the detail
		// Fault that becomes the QFException's DOM.
		Element ds = (Element)responseDoc.selectSingleNode("//*[local-name()='dataSource']");

		// The QFException requires a detail document.
		Document document = DocumentHelper.createDocument();
		Element fault = document.addElement("Fault");

		Element faultCode = fault.addElement("faultcode");
		faultCode.setText(faultCodeText);

		Element faultString = fault.addElement("faultstring");
		faultString.setText(faultStringText);

		Element newDs =  (Element)ds.clone();
		newDs.detach();
		fault.add(newDs);

		// The method always ends by throwing, so checkQF never continues after it.
		QFException qf = new QFException(Integer.parseInt(code));
		qf.setDOM(fault);
		throw qf;
	}
}
