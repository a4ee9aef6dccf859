/*
 * Drives an asynchronous SOAP conversation with a service on localhost port 9300: a run or
 * runSpecification request starts it, and wait requests poll until the reported status shows it is
 * finished. Each request method builds its operation element in the inherited request envelope,
 * sets the affinity used for the SOAPAction header, calls execute(), then detaches the element so
 * the envelope can be reused. After each response, the header and primaryRequest element are
 * copied into fields. Later wait and cancel requests send that cached header, so they depend on a
 * run call having completed first. The requestContext found in the response's tracking header is
 * kept in a static field shared by all instances.
 */
package com.norbevia.metadataService.util.misc;

import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchRequest;
import com.norbevia.developer.schemas.bibus._3.AsynchSpecification;
import com.norbevia.developer.schemas.bibus._3.MetadataService_PortType;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.XmlEncodedXML;
import com.norbevia.pogo.bibus.BIBusCommand;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.http.ConnectionPool;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.xml.SAXReaderPool;

import java.rmi.RemoteException;
import java.util.List;

import org.apache.axis.message.RPCElement;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.DOMReader;
import org.w3c.dom.Document;

public class MDSRVBIBusCommand extends BIBusCommand implements
		MetadataService_PortType {

	/**
	 * Single instance used by main; it is created when the class loads, and its constructor builds
	 * its connection pool at that point.
	 */
	private static MDSRVBIBusCommand request = new MDSRVBIBusCommand();
	/**
	 * Set from the first command-line argument in main and used in every SOAPAction header.
	 */
	private static String serviceName = null;
	/**
	 * Sent as the objectPath of run requests; main replaces it only when exactly two arguments are
	 * passed.
	 */
	private static String searchPath = "/content/package[@name='Sales']";
	/**
	 * Static, so it holds the value last cached by any instance; it stays null until a response
	 * header carries tracking/requestContext.
	 */
	private static String requestContext = null;

	/**
	 * Suffix for the SOAPAction version; each request method sets it just before calling
	 * execute().
	 */
	private String affinity = null;
	/**
	 * Copy of the last response's header, sent again as the header of wait and cancel requests.
	 */
	private Element headerElement = null;
	private Element primaryRequestElement = null;
	private Element conversationElement = null;

	private ConnectionPool serviceConnectionPool = null;

	/**
	 * Names matched against children of the response header and body, and option names written
	 * into the requests.
	 */
	private static final String TRACKING = "tracking";
	private static final String REQUEST_CONTEXT = "requestContext";
	private static final String PRIMARY_REQUEST = "primaryRequest";
	private static final String PRIMARY_WAIT_THRESHOLD = "primaryWaitThreshold";
	private static final String SECONDARY_WAIT_THRESHOLD = "secondaryWaitThreshold";

	private static final String HOST = "localhost";
	private static final int PORT = 9300;

	/**
	 * Option values are written as element text typed xsd:int, hence they are kept as strings.
	 */
	private static final String DEFAULT_PRIMARY_WAIT_THRESHOLD = "7";
	private static final String DEFAULT_SECONDARY_WAIT_THRESHOLD = "30";

	/**
	 * Unqualified names for the operation elements added to the request body.
	 */
	private static final QName RUN_REQUEST = DocumentHelper
			.createQName("run");
	private static final QName RUNSPECIFICATION_REQUEST = DocumentHelper
	.createQName("runSpecification");
	private static final QName CANCEL_REQUEST = DocumentHelper
			.createQName("cancel");
	private static final QName WAIT_REQUEST = DocumentHelper
			.createQName("wait");

	private static final QName OBJECT_PATH = DocumentHelper
			.createQName("objectPath");
	/**
	 * Bus-namespaced names, used only through getQualifiedName() as xsi:type attribute values,
	 * never as element names.
	 */
	private static final QName BUS_SEARCH_PATH_SINGLE_OBJECT = DocumentHelper
			.createQName("searchPathSingleObject", BIBusEnvelope.NS_BUS);

	private static final QName OPTION = DocumentHelper.createQName("option");
	private static final QName NAME = DocumentHelper.createQName("name");
	private static final QName VALUE = DocumentHelper.createQName("value");
	private static final QName OPTIONS = DocumentHelper.createQName("options");

	private static final QName PARAMETER_VALUE = DocumentHelper
			.createQName("parameterValue");
	private static final QName PARAMETER_VALUES = DocumentHelper
			.createQName("parameterValues");

	private static final QName CONVERSATION = DocumentHelper
			.createQName("conversation");

	private static final QName BUS_ASYNC_REQUEST = DocumentHelper.createQName(
			"asynchRequest", BIBusEnvelope.NS_BUS);
	private static final QName BUS_ASYNC_OPTION_INT = DocumentHelper
			.createQName("asynchOptionInt", BIBusEnvelope.NS_BUS);
	private static final QName BUS_ASYNC_OPTION_ENUM = DocumentHelper
			.createQName("asynchOptionEnum", BIBusEnvelope.NS_BUS);

	protected void executeImpl(Element bodyElement) throws CommandExecutionException {

	}

	protected String fetchRequestContext() {

		// This is context of run
		return "/p2pd/servlet/dispatch";
	}

	/**
	 * Builds the SOAPAction header from serviceName and affinity. With service "metadataService"
	 * and affinity "absolute" it ends in "/schemas/metadataService/1.absolute"; with an empty
	 * affinity it ends in "/schemas/metadataService/1". affinity must already be non-null here,
	 * and each request method in this class assigns it before calling execute().
	 */
	protected ServerConnection fetchServerConnection() {

		ServerConnection connection = serviceConnectionPool.getConnection();

		if (affinity.length() > 0)
			connection.addRequestHeader("SOAPAction",
					"http://developer.norbevia.com/schemas/" + serviceName
							+ "/1." + affinity);
		else
			connection.addRequestHeader("SOAPAction",
					"http://developer.norbevia.com/schemas/" + serviceName + "/1");

		return connection;
	}

	protected void handleResponseImpl(Element bodyElement)
			throws CommandExecutionException {

	}

	/**
	 * Any earlier header copy is detached from whatever parent it has before a copy of this
	 * response's header replaces it.
	 */
	private void cacheHeaderInfo(BIBusEnvelope envelope) {
		if (headerElement != null) {
			headerElement.detach();
		}

		headerElement = envelope.getBIBusHeader().createCopy();
		Element tracking = null;

		// Only the first child element named "tracking" is searched, and within it only the first
		// "requestContext". If either is absent, the static requestContext keeps its earlier
		// value.
		List<Node> bodyContent = headerElement.content();
		for (int i = 0; i < bodyContent.size(); i++) {
			if (bodyContent.get(i) instanceof Element) {
				Element ele = (Element) bodyContent.get(i);
				if (ele.getName().compareTo(TRACKING) == 0) {
					tracking = ele;
					break;
				}
			}
		}

		if (tracking != null) {
			bodyContent = tracking.content();
			for (int i = 0; i < bodyContent.size(); i++) {
				if (bodyContent.get(i) instanceof Element) {
					Element ele = (Element) bodyContent.get(i);
					if (ele.getName().compareTo(REQUEST_CONTEXT) == 0) {
						requestContext = ele.getText();
						break;
					}
				}
			}
		}
	}

	/**
	 * Copies the first "primaryRequest" element in the response body; if there is none, the
	 * earlier copy stays. The conversation element is a copy of it renamed "conversation", and any
	 * previous one is detached first.
	 */
	private void cachePrimaryRequestInfo(BIBusEnvelope envelope) {
		Element requestBody = envelope.getBody();
		List<Node> bodyContent = requestBody.content();
		for (int i = 0; i < bodyContent.size(); i++) {
			if (bodyContent.get(i) instanceof Element) {
				Element ele = (Element) bodyContent.get(i);
				if (ele.getName().compareTo(PRIMARY_REQUEST) == 0) {
					primaryRequestElement = ele.createCopy();
					break;
				}
			}
		}

		if (primaryRequestElement != null) {
			if (conversationElement != null) {
				conversationElement.detach();
			}

			conversationElement = primaryRequestElement.createCopy(CONVERSATION);
		}
	}

	/**
	 * Builds a run element whose objectPath holds searchPath, with an empty parameterValues array
	 * and an options array holding one option, primaryWaitThreshold = 7. After executing, it
	 * caches the reply's header and primaryRequest and returns the conversation status.
	 */
	private String runRequest() throws CommandExecutionException {
		BIBusEnvelope request = getRequestEnvelope();

		// Create run request
		Element runRequest = request.getBody().addElement(RUN_REQUEST);
		runRequest.addAttribute(BIBusEnvelope.XSI_TYPE, BUS_ASYNC_REQUEST
				.getQualifiedName());
		Element objectPath = runRequest.addElement(OBJECT_PATH);
		objectPath.addAttribute(BIBusEnvelope.XSI_TYPE,
				BUS_SEARCH_PATH_SINGLE_OBJECT.getQualifiedName());
		objectPath.setText(searchPath);

		// Create parameterValues
		Element paramsElement = runRequest.addElement(PARAMETER_VALUES);
		paramsElement.addAttribute(BIBusEnvelope.XSI_TYPE,
				SOAPEnvelope.SOAP_ENC_ARRAY);
		// The arrayType suffix gives the element count: "[0]" for no parameter values, and "[1]"
		// below for the single option.
		paramsElement.addAttribute(BIBusEnvelope.SOAP_ENC_ARRAYTYPE,
				PARAMETER_VALUE.getQualifiedName() + "[0]");

		// Create options
		Element optionsElement = runRequest.addElement(OPTIONS);
		optionsElement.addAttribute(SOAPEnvelope.XSI_TYPE,
				SOAPEnvelope.SOAP_ENC_ARRAY);
		optionsElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, OPTION
				.getQualifiedName()
				+ "[1]");
		Element primaryWaitThreshold = optionsElement.addElement(OPTION);
		primaryWaitThreshold.addAttribute(SOAPEnvelope.XSI_TYPE,
				BUS_ASYNC_OPTION_INT.getQualifiedName());
		Element name = primaryWaitThreshold.addElement(NAME);
		name.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_ASYNC_OPTION_ENUM
				.getQualifiedName());
		name.setText(PRIMARY_WAIT_THRESHOLD);
		Element value = primaryWaitThreshold.addElement(VALUE);
		value.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_INT);
		value.setText(DEFAULT_PRIMARY_WAIT_THRESHOLD);

		// Execute run operation
		affinity = "";
		execute();
		// Detaching after execute() keeps the run element out of the next request built on the
		// same envelope.
		runRequest.detach();

		// Response for run operation
		BIBusEnvelope response = getResponseEnvelope();
		cacheHeaderInfo(response);
		cachePrimaryRequestInfo(response);

		String status = response.getConversationContextStatus();
		// A response without a conversation status counts as finished, which ends the wait loop in
		// main.
		if (status == null) {
			status = "conversationComplete";
		}
		
		return status;
	}
	
	/**
	 * Works like runRequest but sends a runSpecification element with no objectPath, and returns
	 * the status the same way.
	 */
	String runSpecificationRequest() throws CommandExecutionException {
		BIBusEnvelope request = getRequestEnvelope();

		// Create run request
		Element runRequest = request.getBody().addElement(RUNSPECIFICATION_REQUEST);
		runRequest.addAttribute(BIBusEnvelope.XSI_TYPE, BUS_ASYNC_REQUEST
				.getQualifiedName());

		// Create parameterValues
		Element paramsElement = runRequest.addElement(PARAMETER_VALUES);
		paramsElement.addAttribute(BIBusEnvelope.XSI_TYPE,
				SOAPEnvelope.SOAP_ENC_ARRAY);
		paramsElement.addAttribute(BIBusEnvelope.SOAP_ENC_ARRAYTYPE,
				PARAMETER_VALUE.getQualifiedName() + "[0]");

		// Create options
		Element optionsElement = runRequest.addElement(OPTIONS);
		optionsElement.addAttribute(SOAPEnvelope.XSI_TYPE,
				SOAPEnvelope.SOAP_ENC_ARRAY);
		optionsElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, OPTION
				.getQualifiedName()
				+ "[1]");
		Element primaryWaitThreshold = optionsElement.addElement(OPTION);
		primaryWaitThreshold.addAttribute(SOAPEnvelope.XSI_TYPE,
				BUS_ASYNC_OPTION_INT.getQualifiedName());
		Element name = primaryWaitThreshold.addElement(NAME);
		name.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_ASYNC_OPTION_ENUM
				.getQualifiedName());
		name.setText(PRIMARY_WAIT_THRESHOLD);
		Element value = primaryWaitThreshold.addElement(VALUE);
		value.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_INT);
		value.setText(DEFAULT_PRIMARY_WAIT_THRESHOLD);

		// Execute run operation
		affinity = "";
		execute();
		runRequest.detach();

		// Response for run operation
		BIBusEnvelope response = getResponseEnvelope();
		cacheHeaderInfo(response);
		cachePrimaryRequestInfo(response);

		String status = response.getConversationContextStatus();
		if (status == null) {
			status = "conversationComplete";
		}
		
		return status;
	}
	
	/**
	 * Replaces the envelope's header with the cached one and removes any leftover wait element
	 * from the body before adding an empty cancel element. Afterwards the cached header and
	 * primaryRequest are cleared, so a later wait first needs a new run to cache them again.
	 */
	String cancelRequest() throws CommandExecutionException {

		BIBusEnvelope request = getRequestEnvelope();

		// Create header for cancel
		Element ele = request.getBIBusHeader();
		ele.detach();
		request.setBIBusHeader(headerElement);
		List<Node> bodyContent = request.getBody().content();
		for (int i = 0; i < bodyContent.size(); i++) {
			if (bodyContent.get(i) instanceof Element) {
				ele = (Element) bodyContent.get(i);
				if (ele.getName().compareTo(WAIT_REQUEST.getName()) == 0) {
					ele.detach();
					break;
				}
			}
		}

		// Create cancel request
		Element cancelRequest = request.getBody().addElement(CANCEL_REQUEST);

		// Execute cancel operation
		affinity = "";
		execute();
		cancelRequest.detach();
		headerElement = null;
		primaryRequestElement = null;

		// Cancel response
		BIBusEnvelope response = getResponseEnvelope();
		String status = response.getConversationContextStatus();
		if (status == null) {
			status = "conversationComplete";
		}
		
		return status;
	}

	/**
	 * Polls the conversation by sending the cached header with a wait element carrying
	 * secondaryWaitThreshold = 30, using affinity "absolute". It then refreshes the cached header
	 * and primaryRequest from the reply and returns its status. It requires headerElement from an
	 * earlier run.
	 */
	private String waitForResponse() throws CommandExecutionException {
		BIBusEnvelope request = getRequestEnvelope();

		// Create header for wait
		Element ele = request.getBIBusHeader();
		// The envelope's own header is removed and replaced by the header cached from the previous
		// response.
		ele.detach();
		request.setBIBusHeader(headerElement);

		// Create wait request
		Element waitRequest = request.getBody().addElement(WAIT_REQUEST);
		waitRequest.addAttribute(BIBusEnvelope.XSI_TYPE, BUS_ASYNC_REQUEST
				.getQualifiedName());

		// Create parameterValues
		Element paramsElement = waitRequest.addElement(PARAMETER_VALUES);
		paramsElement.addAttribute(BIBusEnvelope.XSI_TYPE,
				SOAPEnvelope.SOAP_ENC_ARRAY);
		paramsElement.addAttribute(BIBusEnvelope.SOAP_ENC_ARRAYTYPE,
				PARAMETER_VALUE.getQualifiedName() + "[0]");

		// Create options
		Element optionsElement = waitRequest.addElement(OPTIONS);
		optionsElement.addAttribute(SOAPEnvelope.XSI_TYPE,
				SOAPEnvelope.SOAP_ENC_ARRAY);
		optionsElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, OPTION
				.getQualifiedName()
				+ "[1]");
		Element secondaryWaitThreshold = optionsElement.addElement(OPTION);
		secondaryWaitThreshold.addAttribute(SOAPEnvelope.XSI_TYPE,
				BUS_ASYNC_OPTION_INT.getQualifiedName());
		Element name = secondaryWaitThreshold.addElement(NAME);
		name.addAttribute(SOAPEnvelope.XSI_TYPE, BUS_ASYNC_OPTION_ENUM
				.getQualifiedName());
		name.setText(SECONDARY_WAIT_THRESHOLD);
		Element value = secondaryWaitThreshold.addElement(VALUE);
		value.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_INT);
		value.setText(DEFAULT_SECONDARY_WAIT_THRESHOLD);

		// Execute wait operation
		affinity = "absolute";
		execute();
		waitRequest.detach();

		// Response for wait operation
		BIBusEnvelope response = getResponseEnvelope();
		cacheHeaderInfo(response);
		cachePrimaryRequestInfo(response);

		String status = getResponseEnvelope()
				.getConversationContextStatus();
		if (status == null) {
			status = "conversationComplete";
		}
		
		
		return status;
	}

	/**
	 * Each instance builds its own connection pool for HOST and PORT, and fetchServerConnection
	 * takes its connections from it.
	 */
	public MDSRVBIBusCommand() {
		serviceConnectionPool = new ConnectionPool(HOST, PORT, false, 0);
	}

	/**
	 * @param args service name, optionally followed by a search path
	 */
	public static void main(String[] args) {

		// Expects the service name in args[0] and, optionally, a search path in args[1]. With no
		// arguments, reading args[0] throws inside the try and only the exception's message is
		// printed; an empty name returns before any request. Otherwise it runs once and keeps
		// sending wait requests until the status is "complete" or "conversationComplete".
		try {
			SAXReaderPool.prepare(false, 0);

			serviceName = args[0];
			if (serviceName == null || serviceName.length() == 0) {
				return;
			}

			if (args.length == 2) {
				searchPath = args[1];
			}

			// Run
			String status = request.runRequest();

			// Upon response, check the status, call wait until conversation is
			// complete
			while (!(status.compareTo("complete") == 0 || status
					.compareTo("conversationComplete") == 0)) {

				// Wait request
				status = request.waitForResponse();
			}

		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	@Override
	public void cancel(AsynchRequest conversation) throws RemoteException {

	}

	public XmlEncodedXML queryMetadata(XmlEncodedXML request)
			throws RemoteException {
		return null;
	}

	public void release(AsynchRequest conversation) throws RemoteException {

	}

	public AsynchReply run(SearchPathSingleObject objectPath,
			ParameterValue[] parameterValues, Option[] options)
			throws RemoteException {
		return null;
	}

	/**
	 * Serializes the arguments with toRequestElem, appends the result to the request body and
	 * executes with an empty affinity. A CommandExecutionException is rethrown as RemoteException
	 * with the cause attached. Like runRequest, it then caches the reply's header and
	 * primaryRequest.
	 */
	@Override
	public AsynchReply runSpecification(AsynchSpecification specification,
			ParameterValue[] parameterValues, Option[] options)
			throws RemoteException {
		BIBusEnvelope request = getRequestEnvelope();

		// Create run request
		Element runRequest = request.getBody();
		Element domElem = toRequestElem(specification, parameterValues, options);
		runRequest.add(domElem);

		// Execute run operation
		affinity = "";
		try {
			execute();
		} catch (CommandExecutionException e) {
			throw new RemoteException("CommandExecutionException occurred", e);
		}

		// Detached so that the next request built on this envelope does not carry the element
		// again.
		domElem.detach();

		// Response for run operation
		BIBusEnvelope response = getResponseEnvelope();

		cacheHeaderInfo(response);
		cachePrimaryRequestInfo(response);

		String status = response.getConversationContextStatus();
		if (status == null) {
			status = "conversationComplete";
		}
	
		return new AsynchReply();
	}

	/**
	 * Generate the DOM representation of the request based on the Norbevia SOAP
	 * Envelope specification.  
	 * This serializes the Axis generated data structure and produces a dom4j structure. 
	 * 
	 * @param specification  dataset specification
	 * @return the dom4j Element of the specification
	 * @throws RemoteException
	 */
	private Element toRequestElem(AsynchSpecification specification, ParameterValue[] parameterValues, Option[] options)
			throws RemoteException {
		// Axis builds the RPC call element in the metadataService namespace with the three
		// arguments as its parameters. It is turned into a W3C DOM document and then read into
		// dom4j.
		Object[]  args = new Object[]{specification, parameterValues, options};
		Namespace serviceNamespace = new Namespace("mds",
				"http://developer.norbevia.com/schemas/metadataService/1");
		QName commandName = new QName("runSpecification", serviceNamespace);
		Element domElem = null;
		try {
			RPCElement callElem = new RPCElement(commandName.getNamespaceURI(),
					commandName.getName(), args);
			Document w3cDom = callElem.getAsDocument();
			DOMReader w3cDomReader = new DOMReader();
			org.dom4j.Document dom4jDoc = w3cDomReader.read(w3cDom);
			domElem = dom4jDoc.getRootElement();
			// Detaching removes the root from the temporary dom4j document before it is returned
			// to be added to the request body.
			domElem.detach();

		} catch (Exception e) {
			// Any failure while building or converting the call element is rethrown as
			// RemoteException carrying the cause.
			throw new RemoteException(
					"Exception occurred when serializing the request", e);
		}
		return domElem;

	}

	public void testDataSourceConnection(String connectionString,
			XmlEncodedXML credentials) throws RemoteException {

	}

	public XmlEncodedXML updateMetadata(XmlEncodedXML request)
			throws RemoteException {
		return null;
	}

	@Override
	public AsynchReply wait(AsynchRequest conversation,
			ParameterValue[] parameterValues, Option[] options)
			throws RemoteException {
		return null;
	}

	/**
	 * Returns the requestContext last cached by any instance, or null if no response has supplied
	 * one.
	 */
	public static String getRequestContext() {
		return requestContext;
	}

}
