package com.norbevia.metadataService.bibusHandler;

import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.metadataService.bibusHandler.soaphelpers.AsyncResponseHelper;
import com.norbevia.metadataService.bibusHandler.soaphelpers.RequestOptions;
import com.norbevia.metadataService.command.Command;
import com.norbevia.metadataService.command.CommandFactory;
import com.norbevia.metadataService.command.CommandFixtures;
import com.norbevia.metadataService.command.CommandKey;
import com.norbevia.metadataService.command.lineage.adapters.request.DataTypeAquisition;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.metadataService.util.errors.QFFault;
import com.norbevia.metadataService.util.logging.MDSRVLogUtil;
import com.norbevia.metadataService.util.logging.ServicePerfMarker;
import com.norbevia.mfw4j.utilities.QFException;
import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.async.AsyncServiceBase;
import com.norbevia.pogo.async.AsyncState;
import com.norbevia.pogo.async.service.AsyncBIBusXMLHelper;
import com.norbevia.pogo.http.mime.MIMEPartParser;
import com.norbevia.pogo.http.mime.MimeParseInputStream;
import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class MDSRVAsyncService extends AsyncServiceBase {
	private int m_secondaryThreshold;

	private boolean m_alwaysIncludePrimaryRequest;
	HashMap<CommandFixtures, Object> m_serviceParams;
	CommandFactory m_commandFactory;
	// Assigned only in invoke(); may still be null if the job is cancelled
	// or abandoned before a command was created.
	Command m_command = null;
	String m_cleanListName;
	BIBusEnvelope m_commandResponseEnv = null;

	public MDSRVLogUtil m_logUtil = null;

	MDSRVAsyncService(CommandFactory commandFactory,
			HashMap<CommandFixtures, Object> serviceParams,
			int  threshold, String cleanListName) {

		// The secondary threshold is fixed at 1 here; only the initial threshold comes from the
		// caller.
		m_secondaryThreshold = 1;
		m_alwaysIncludePrimaryRequest = false;
		m_command = null;
		m_commandResponseEnv = null;
		m_logUtil = MDSRVLogUtil.getLogUtilInstance();
		m_commandFactory = commandFactory;
		m_serviceParams = serviceParams;
		m_cleanListName = cleanListName;

		if (m_logUtil.isTraceInformativeEnabled()) {
			m_logUtil.traceInformative( //$NON-NLS-1$
					"MDSRVAsyncService.constructor, threshold: " + threshold); //$NON-NLS-1$
		}

		setAsyncThreshold(threshold);
	}

    /**
     * invoke
     */
    public void invoke(AsyncContext ac) {

    	ServicePerfMarker sp = new ServicePerfMarker(getClass().getName() + ".invoke", "BEGIN"); //$NON-NLS-1$ //$NON-NLS-2$

    	MessageContext mc = ac.getMessageContext();
    	BIBusEnvelope requestEnvelope = (BIBusEnvelope) mc
    			.getProperty("request.envelope"); //$NON-NLS-1$
    	m_logUtil.startMDSRVRequest(requestEnvelope);

    	// The conversation-context check runs inside this try, so its MDSRVException becomes a
    	// client fault on mc.
    	try {
        	// check for missing conversationContextProcessId parameter in conversationContext.absolute operation
        	validateRequestConversationContext(mc, requestEnvelope);

        	CommandKey commandKey = new CommandKey(mc);
        	m_command = m_commandFactory.getCommand(
					commandKey.getCommandElem(), m_serviceParams);
			// Handled by the MDSRVException catch below as a client fault.
			if (m_command == null) {
				// command not found.
				throw new MDSRVException(MDSRVErrorType.CLIENT,
						MDSRVErrorCode.MSR_MSR_CommandNotFound);
			}

			// cache the request information in case of possible async execution
			AsyncBIBusXMLHelper asyncBIBusXMLHelper = new AsyncBIBusXMLHelper();
			// The primary request is cached before the command runs so a later asynchronous reply
			// can use it; the include flag is whatever was set before invoke, false by default.
			asyncBIBusXMLHelper.cachePrimaryRequestInfo(requestEnvelope,m_alwaysIncludePrimaryRequest);
			mc.setProperty("xmlhelper", asyncBIBusXMLHelper); //$NON-NLS-1$

        	// now let's execute the command
        	m_command.invokeRequest(mc);
        	
        	// Stays null when the command fails, which suppresses the payload reply in replyNow.
        	m_commandResponseEnv = (BIBusEnvelope) mc.getProperty("response.envelope"); //$NON-NLS-1$
    	
		} catch (QFException qfException) {
			boolean processed = false;
			CommandKey commandKey = new CommandKey(mc);
			Element requestElem = commandKey.getCommandElem();

			if ("lineageRequest".equals(requestElem.getName())) { //$NON-NLS-1$

				// CQE-804 is detected by a substring match on the fault XML, so a change in the
				// fault's serialized form bypasses the lineage handling.
				String errorMsg = qfException.getDOM().asXML();
				// CQE-804 may have been thrown
				if (errorMsg.indexOf("<faultcode>CQE-804") != -1) { //$NON-NLS-1$

					String passport = commandKey.getRequest().getPassportID();
					String searchPath = null;

					Iterator<Element> requestChildElemIter = commandKey
							.getCommandElem().elementIterator();

					while (requestChildElemIter.hasNext()) {

						Element requestChildElem = requestChildElemIter.next();
						String elemName = requestChildElem.getName();

						if (!elemName.equals("connection")) { //$NON-NLS-1$
							continue;
						}
						// Only the first child element of the first connection element is used to
						// read the search path.
						List cnt = requestChildElem.content();
						if (cnt == null) {
							continue;
						}
						Iterator it = cnt.iterator();
						while (it.hasNext()) {
							Object node = it.next();
							if (node instanceof Element) {
								searchPath = ((Element) node).getText();
								break;
							}
						}
						if (searchPath != null) {
							break;
						}
					}

					// Check that we received the connection and then
					// determine if the datasource is combined or not
					if (searchPath != null && !searchPath.isEmpty()) {
						// Anything thrown from here on escapes invoke, because the sibling catch
						// clauses do not cover code inside this catch block.
						DataTypeAquisition dta = new DataTypeAquisition(
								searchPath, passport);
						// First test whether its readable
						dta.testQueryModelDataSources();
						if (dta.hasMixedDatasources()) {
							// mixed data sources: no lineage available
							MDSRVException mdsrvExc = new MDSRVException(
									MDSRVErrorType.CLIENT,
									MDSRVErrorCode.MSR_LIN_NoROLAPLineage,
									"objectQuery"); //$NON-NLS-1$
							m_logUtil.runtimeError(mdsrvExc, requestEnvelope);
							if (m_command != null) {
								m_command.release();
							}
							Fault fault = mdsrvExc.getFault();
							mc.setFault(fault);
							processed = true;
						}
					}
				}
			}

			// Reached unprocessed when the fault is not CQE-804, no connection text was found, or
			// the data sources are not mixed; the original QFException then becomes the fault.
			if (!processed) {
				m_logUtil.promptException(qfException, requestEnvelope);
				if (m_command != null) {
					m_command.release();
				}
				mc.setFault(new QFFault(qfException));
			}
    	} catch (MDSRVException mdsrvExc) {
    		m_logUtil.runtimeError(mdsrvExc, requestEnvelope);
    		if (m_command != null) {
    			m_command.release();
    		}
    		Fault fault = mdsrvExc.getFault();
    		mc.setFault(fault);

    	} catch (Exception ex) {
    		// handle all other Exception types here.
    		m_logUtil.runtimeError(ex, requestEnvelope);
    		if (m_command != null) {
    			m_command.release();
    		}

    		// no error text is specified, only the error code

    		Fault fault = new Fault(MDSRVException.determineMessageCode(ex), ex);
    		// This fault keeps the exception as its cause; the Throwable branch below passes only
    		// the message code.
    		mc.setFault(fault);
    	} catch (Throwable th) {
    		// handle all other Throwable types here.
    		m_logUtil.runtimeError(th, requestEnvelope);
    		if (m_command != null) {
    			m_command.release();
    		}

    		// no error text is specified, only the error code

    		Fault fault = new Fault(MDSRVException.determineMessageCode(th));
    		mc.setFault(fault);
    	}
    	// Runs on every path that reaches it, success or handled failure.
    	if (m_command != null) {
    		m_command.release();
    	}

    	sp.endPerf();
    	
    	// The response envelope passed here is null after a failure.
    	m_logUtil.endMDSRVRequest(m_commandResponseEnv);
    }

    /**
     * Reads the request options and sets the async threshold to the secondary threshold.
     */
    public void waitReceived(MessageContext mc, AsyncContext ac) {
    	if (m_logUtil.isMethodTraceEnabled()) {
    		m_logUtil.methodStart("MDSRVAsyncService.waitReceived "); //$NON-NLS-1$
    	}

    	// An absent option keeps the current field value.
    	m_alwaysIncludePrimaryRequest = getAlwaysIncludePrimaryRequestOption(m_alwaysIncludePrimaryRequest, mc);

    	RequestOptions requestOptions = new RequestOptions(mc);

    	int tempST = requestOptions.getIntValue("secondaryWaitThreshold"); //$NON-NLS-1$
    	// Only non-negative values are traced.
    	if ( tempST >=0  && m_logUtil.isTraceInformativeEnabled() ) {
    		m_logUtil.traceInformative("MDSRVAsyncService.waitReceived " + //$NON-NLS-1$
    				" request contained secondary threshold = " + tempST); //$NON-NLS-1$
    	}

    	if ( m_logUtil.isMethodTraceEnabled() ) {
    		m_logUtil.methodEnd("MDSRVAsyncService.waitReceived " + //$NON-NLS-1$
    				" setting async threshold to secondaryThreshold = " + m_secondaryThreshold ); //$NON-NLS-1$
    	}
    	// The requested secondaryWaitThreshold is only traced; the threshold applied is always
    	// m_secondaryThreshold, which the constructor sets to 1.
    	setAsyncThreshold(m_secondaryThreshold);
    }

    public void workingImpl(MessageContext mc, AsyncContext ac) {
    	if (m_logUtil.isMethodTraceEnabled()) {
    		m_logUtil.methodStart("MDSRVAsyncService.workingImpl "); //$NON-NLS-1$
    	}
    	
    	AsyncResponseHelper asyncResponseHelper = new AsyncResponseHelper();
        // Status-only reply: no envelope and no attachments.
        asyncResponseHelper.writeResponse(mc, AsynchReplyStatusEnum.working, null, null);

    	if (m_logUtil.isMethodTraceEnabled()) {
    		m_logUtil.methodEnd("MDSRVAsyncService.workingImpl "); //$NON-NLS-1$
    	}
    }

    public void stillWorkingImpl(MessageContext mc, AsyncContext ac) {
    	if (m_logUtil.isMethodTraceEnabled()) {
    		m_logUtil.methodStart("MDSRVAsyncService.stillWorkingImpl "); //$NON-NLS-1$
    	}

    	AsyncResponseHelper asyncResponseHelper = new AsyncResponseHelper();
    	// Status-only reply: no envelope and no attachments.
    	asyncResponseHelper.writeResponse(mc, AsynchReplyStatusEnum.stillWorking, null, null);

        if ( m_logUtil.isMethodTraceEnabled() ) {
        	m_logUtil.methodEnd("MDSRVAsyncService.stillWorkingImpl "); //$NON-NLS-1$
        }
    }

    /**
     * cancelImpl
     */
    protected void cancelImpl(MessageContext mc, AsyncContext ac) {
    	if (m_logUtil.isMethodTraceEnabled()) {
    		m_logUtil.methodStart("MDSRVAsyncService.cancelImpl "); //$NON-NLS-1$
    	}
    	// m_command may be null if no command was created
    	if (m_command != null ) {
    		m_command.cancelRequest(mc, ac);
    	}
    	if (m_logUtil.isMethodTraceEnabled()) {
    		m_logUtil.methodEnd("MDSRVAsyncService.cancelImpl "); //$NON-NLS-1$
    	}
    }

    /**
     * abandonImpl
     */
    public void abandonImpl(AsyncContext ac) {
    	if (m_logUtil.isMethodTraceEnabled()) {
    		m_logUtil.methodStart("MDSRVAsyncService.abandonImpl "); //$NON-NLS-1$
    	}
    	// Null when the job is abandoned before invoke created a command.
    	if (m_command != null ) {
    		m_command.abandonRequest(ac.getMessageContext(), ac);
    	}
    	if ( m_logUtil.isMethodTraceEnabled() ) {
    		m_logUtil.methodEnd("MDSRVAsyncService.abandonImpl "); //$NON-NLS-1$
    	}
    }

    /**
     * releaseImpl
     */
    public void releaseImpl(MessageContext mc) {
    	if (m_logUtil.isMethodTraceEnabled()) {
    		m_logUtil.methodStart("MDSRVAsyncService.releaseImpl "); //$NON-NLS-1$
    	}
    	// m_command is null for a command-less release or a job never invoked
    	if (m_command != null ) {
    		m_command.releaseRequest(mc);
    	}
    }


    /**
     * If responseReady, then call replyNow()
     */
    public void responseReadyImpl(MessageContext mc, AsyncContext ac) {
    	if (m_logUtil.isMethodTraceEnabled()) {
    		m_logUtil.methodStart("MDSRVAsyncService.responseReadyImpl "); //$NON-NLS-1$
    	}
    	replyNow( mc, ac );
    	if (m_logUtil.isMethodTraceEnabled()) {
    		m_logUtil.methodEnd("MDSRVAsyncService.responseReadyImpl "); //$NON-NLS-1$
    	}
    }


    public void getOutputImpl(MessageContext mcGetOutput, AsyncContext ac) {
    	if (m_logUtil.isMethodTraceEnabled()) {
    		m_logUtil.methodStart("MDSRVAsyncService.getOutputImpl "); //$NON-NLS-1$
    	}

    	// get the fault or the reponse envelope
    	BIBusEnvelope respEnv = (BIBusEnvelope) ac.getMessageContext().getProperty("response.envelope"); //$NON-NLS-1$

    	// find myMethodResponse
    	Element eMyMethodResponse = respEnv.getBody().element("myMethodResponse"); //$NON-NLS-1$
    	// Detaching removes myMethodResponse from the stored envelope's body before it is marked
    	// complete.
    	eMyMethodResponse.detach();  

    	respEnv.setConversationContextStatus(AsynchReplyStatusEnum.complete.getValue());

    	if (m_logUtil.isMethodTraceEnabled()) {
    		m_logUtil.methodEnd("MDSRVAsyncService.getOutputImpl "); //$NON-NLS-1$
    	}
    }

    /**
     * Each MIME part is copied into memory so the returned streams stay readable apart from the
     * parser; a missing response.attachments property yields an empty list.
     */
    private ArrayList<InputStream> getAttachments(MessageContext mc) {
    	MIMEPartParser itOldList = (MIMEPartParser) mc.getProperty("response.attachments"); //$NON-NLS-1$

    	ArrayList<InputStream> newList = new ArrayList<InputStream>();
    	MimeParseInputStream stream = null;

    	while (itOldList != null) {
    		if (!itOldList.hasNext()) break;
    		stream = (MimeParseInputStream) itOldList.next();
    		newList.add(copyInputStream(stream));
    	}

    	return newList;
    }

    // This method makes a "deep clone" of any <code>InputStream</code>.
    // @param in The <code>InputStream</code> to be cloned.
    // @return The clone of <code>in</code>.
    public static InputStream copyInputStream(InputStream in) {

    	// Reads the whole stream into memory, so a 3-byte input gives a 3-byte
    	// ByteArrayInputStream; the input is not closed, and any exception is rethrown as a
    	// RuntimeException.
    	try { 
    		BufferedInputStream buffIS = new BufferedInputStream(in);

    		ByteArrayOutputStream byteOS = new ByteArrayOutputStream();

    		int result = buffIS.read();
    		while (result != -1) {
    			byte b = (byte) result;
    			byteOS.write(b);
    			result = buffIS.read();
    		}

    		byteOS.flush();

    		ByteArrayInputStream byteIS = new ByteArrayInputStream(byteOS.toByteArray());

    		return byteIS;
    	} catch (Exception e) { 
    		throw new RuntimeException(e.getMessage(), e);
    	}
    }

    /**
     * Both mc and the async context's message context must be MessageContextImpl, or the casts
     * fail.
     */
    public void replyNow(MessageContext mc, AsyncContext ac) {
    	if (m_logUtil.isMethodTraceEnabled()) {
    		m_logUtil.methodStart("MDSRVAsyncService.replyNow "); //$NON-NLS-1$
    	}

    	((MessageContextImpl)mc).collectResponse((MessageContextImpl)ac.getMessageContext());

        // The response envelope gathered by the async job is copied onto the reply context.
        mc.setProperty("response.envelope", ((MessageContextImpl)ac.getMessageContext()).getProperty("response.envelope")); //$NON-NLS-1$ //$NON-NLS-2$

        BIBusEnvelope reqEnv = (BIBusEnvelope)mc.getProperty("request.envelope"); //$NON-NLS-1$
        // mark the async request context status as complete
        reqEnv.setConversationContextStatus(AsynchReplyStatusEnum.complete.toString());

    	ArrayList<InputStream> attachmentList = getAttachments(mc);

    	AsyncResponseHelper responseHelper = new AsyncResponseHelper();

    	// send back the reply with the payload if necessary
    	responseHelper.writeResponse(mc, AsynchReplyStatusEnum.complete, null, null);

    	// A status-only complete reply has just been written; the payload reply follows only when
    	// invoke stored a response envelope and the job reached OUTPUTREADY.
    	if (m_commandResponseEnv != null && ac.getState().equals(AsyncState.OUTPUTREADY)) {
    		responseHelper.writeResponse(mc, AsynchReplyStatusEnum.complete, m_commandResponseEnv, attachmentList);
    	}

    	if ( m_logUtil.isMethodTraceEnabled() ) {
    		m_logUtil.traceInformative( mc.toString() );
    		m_logUtil.methodEnd("MDSRVAsyncService.replyNow "); //$NON-NLS-1$
    	}
    }

    public static boolean getAlwaysIncludePrimaryRequestOption(boolean defaultValue, MessageContext mc) {

    	boolean boolOptionValue = defaultValue;
    	RequestOptions requestOptions = new RequestOptions(mc);

    	String optionValue = requestOptions.getStringValue("alwaysIncludePrimaryRequest"); //$NON-NLS-1$
    	if (optionValue != null) {
    		try {
    			// Boolean.valueOf gives true only for "true" in any case, so "TRUE" yields true
    			// and "yes" yields false; only an absent option keeps defaultValue.
    			boolOptionValue = Boolean.valueOf(optionValue);
    		} catch (Throwable t) {
    			// keep the default value
    		}
    	}
    	return boolOptionValue;
    }

    /**
     * Throws only when the process ID is -1 and the SOAP action ends in .control or .absolute;
     * other actions pass with -1.
     */
    static void validateRequestConversationContext (MessageContext mc, BIBusEnvelope request) {

    	String action = (String) mc.getProperty("request.soapaction"); //$NON-NLS-1$
    	// Check if request has a valid conversationContextProcessId.  If not, ensure request is not a
    	// control or absolute request.
    	if (request.getConversationContextProcessID() == -1 &&
    			(action.endsWith(".control") || action.endsWith(".absolute"))) { //$NON-NLS-1$ //$NON-NLS-2$
    		// Cannot control or make absolute requests without a valid ConversationContextProcessId
    		throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "conversationContextProcessID"); //$NON-NLS-1$
    	}
    }

    public void setAlwaysIncludePrimaryRequest (boolean alwaysIncludePrimaryRequest) {
    	m_alwaysIncludePrimaryRequest = alwaysIncludePrimaryRequest;
    }

	@Override
	public void closeContext() {

		super.closeContext();
	}
}
