/*
 * Turns UI-handler request and response envelopes, metadata-service call starts and ends, and
 * errors into audit and trace indications, and hands them to typed loggers that are set up once in
 * a static block. Each public method first asks a create helper for an indication. The helper
 * returns null when static setup failed or the logger is disabled at the requested level, and the
 * method then skips all XML building. Request and session IDs come from the envelope's tracking
 * element. Payloads are built as XML strings and flattened to one line by setLogData before
 * logging.
 */
package com.norbevia.metadataService.ui.log;

import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.norbevia.developer.schemas.bibus._3.AsynchRequest;
import com.norbevia.developer.schemas.bibus._3.AsynchSpecification;
import com.norbevia.developer.schemas.bibus._3.MetadataServiceLineageSpecification;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.Specification;
import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogTraceIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.metadataService.util.logging.MDSRVLogUtil;
import com.norbevia.metadataService.util.misc.MDSRVVersionInfo;
import com.norbevia.metadataService.util.misc.XMLHelper;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.util.NameValuePair;

import java.util.List;

import org.dom4j.Element;

/**
 * Utility class to deal log preparation
 */
public final class LogControl
{	
	/**
	 * These stay null if the static block fails. ERROR_ON_INIT is checked before any of them is
	 * dereferenced in the create helpers.
	 */
	private static LogTypedLogger AUDIT_LOGGER_UI_HANDLER = null;
	private static LogTypedLogger AUDIT_LOGGER_RTUSAGE_UI_HANDLER = null;
	private static LogTypedLogger TRACE_LOGGER_UI_HANDLER = null;
	
	private static LogControl M_INSTANCE = null;
	private static boolean ERROR_ON_INIT = false;
	
	/**
	 * Every Throwable is caught so that class loading still succeeds. The instance is created
	 * before the loggers, so GetInstance still returns it after a logger lookup fails. The flag
	 * then makes every create helper return null, and all logging calls do nothing.
	 */
	static
	{
		try
		{
			M_INSTANCE = new LogControl();
			AUDIT_LOGGER_UI_HANDLER = LogTypedLogger.getInstance("Audit.MDSRV.UIHANDLER", LogAuditIndication.class);
			AUDIT_LOGGER_RTUSAGE_UI_HANDLER = LogTypedLogger.getInstance("Audit.RTUsage.MDSRV.UIHANDLER", LogAuditIndication.class);
			TRACE_LOGGER_UI_HANDLER = LogTypedLogger.getInstance("Trace.MDSRV.UIHANDLER", LogTraceIndication.class);
		}
		catch(Throwable th) 
		{
			ERROR_ON_INIT = true;
			th.printStackTrace();
		}
	}

	public static LogControl GetInstance()
	{
		return M_INSTANCE;
	}
	
	private LogControl()
	{
		
	}
	
	// Do Nothing
	public void uiHandlerStarted()
	{
	}
	
	// Do Nothing
	public void uiHandlerDisposed()
	{		
	}
	
	/**
	 * Writes up to two entries to the runtime-usage logger: an access entry at WARN with the form
	 * fields and an empty status, then an audit entry at INFO with IDs and the SOAP body. Each
	 * entry is gated on its own level, so either one may appear alone.
	 */
	public void startRequestUIHandler(BIBusEnvelope request)
	{
		LogAuditIndication li = createLogAuditAccessIndication("Request",MDSRVLogUtil.IPF_LEVEL_WARN, "",AUDIT_LOGGER_RTUSAGE_UI_HANDLER);

		if(li!=null)
		{
			String parametersXML = buildParametersValueForUIHandlerRequest(request);
			setLogData(parametersXML, li);
			
			AUDIT_LOGGER_RTUSAGE_UI_HANDLER.log(li);
		}
		
		li = createLogAuditIndication("Request",request,MDSRVLogUtil.IPF_LEVEL_INFO,AUDIT_LOGGER_RTUSAGE_UI_HANDLER);
		
		if(li!=null)
		{
			String requestBody = getSoapBody(request);
			setLogData(requestBody, li);

			AUDIT_LOGGER_RTUSAGE_UI_HANDLER.log(li);
		}
	}

	public void endRequestUIHandler(BIBusEnvelope response)
	{
		String fault = response.getFaultCode();
		
		// The status is "Failure" whenever the envelope carries a fault code, and "Success"
		// otherwise.
		LogAuditAccessIndication li = createLogAuditAccessIndication("Response",MDSRVLogUtil.IPF_LEVEL_WARN, fault != null ? "Failure" : "Success", AUDIT_LOGGER_RTUSAGE_UI_HANDLER);

		if(li!=null)
		{
			// Request and session IDs are taken from the response envelope
			populateRequestParameters(li, response);

			String parametersXML = buildParametersValueForUIHandlerRequest(response);
			setLogData(parametersXML, li);
			
			AUDIT_LOGGER_RTUSAGE_UI_HANDLER.log(li);
		}
		
		LogAuditIndication li2 = createLogAuditIndication("Response",response,MDSRVLogUtil.IPF_LEVEL_INFO, AUDIT_LOGGER_RTUSAGE_UI_HANDLER);
		
		if(li2!=null)
		{
			String responseBody = getSoapBody(response);
			setLogData(responseBody, li2);

			AUDIT_LOGGER_RTUSAGE_UI_HANDLER.log(li2);
		}
	}
	
	/**
	 * The exception message is wrapped in a fixed XML fragment; for example, "timeout" becomes
	 * "<messages><message><messageString>timeout</messageString></message></messages>". A null
	 * message is appended as the text "null".
	 */
	public void runtimeError(Exception e, BIBusEnvelope envelope)
	{
		LogAuditAccessIndication li = createLogAuditAccessIndication("Execute",MDSRVLogUtil.IPF_LEVEL_FATAL, "Failure", AUDIT_LOGGER_RTUSAGE_UI_HANDLER);
		
		if (li != null)
		{
			StringBuffer errors = new StringBuffer();
			errors.append("<messages><message><messageString>");
			errors.append(e.getMessage());
			errors.append("</messageString></message></messages>");
			
			li.setErrorMessage(errors.toString());
	
			populateRequestParameters(li, envelope);
			
			AUDIT_LOGGER_RTUSAGE_UI_HANDLER.log(li);
		}
	}
	
	/**
	 * This is a DEBUG-level CallStart entry. The function element has an empty returnValue
	 * followed by the parameters block from appendParameters.
	 */
	public void logMDSRVRunSpec( BIBusEnvelope request, MetadataServiceLineageSpecification requestSpec, ParameterValue[] paramValues, Option[] options )
	{
		LogAuditIndication li = createLogAuditIndication("CallStart",request,MDSRVLogUtil.IPF_LEVEL_DEBUG,AUDIT_LOGGER_RTUSAGE_UI_HANDLER);
		
		if(li!=null)
		{
			StringBuffer params = new StringBuffer();
			params.append("<function name=\"MetadataService_Port.runSpecification\">");
			params.append("<returnValue/>");
			appendParameters(params, requestSpec, paramValues);
			params.append("</function>");
			
			setLogData(params.toString(), li);
			
			AUDIT_LOGGER_RTUSAGE_UI_HANDLER.log(li);
		}
	}
	
	public void logMDSRVRunSpecReply( BIBusEnvelope request, MetadataServiceLineageSpecification requestSpec, ParameterValue[] paramValues, Option[] options, AsynchReply reply )
	{
		LogAuditIndication li = createLogAuditIndication("CallEnd",request,MDSRVLogUtil.IPF_LEVEL_DEBUG,AUDIT_LOGGER_RTUSAGE_UI_HANDLER);
		
		if(li!=null)
		{
			StringBuffer params = new StringBuffer();
			params.append("<function name=\"MetadataService_Port.runSpecification\">");
			params.append("<returnValue><![CDATA[");
			// The reply status goes inside CDATA, or the literal "null" when the status is absent.
			// The reply itself must be non-null here.
			AsynchReplyStatusEnum res = reply.getStatus();
			params.append( res != null ? res.toString() : "null");
			params.append("]]></returnValue>");
			appendParameters(params, requestSpec, paramValues);
			params.append("</function>");
			
			setLogData(params.toString(), li);
			
			AUDIT_LOGGER_RTUSAGE_UI_HANDLER.log(li);
		}
	}
	
	public void logMDSRVWait( BIBusEnvelope request, AsynchRequest primary, ParameterValue[] paramValues, Option[] options )
	{
		LogAuditIndication li = createLogAuditIndication("CallStart",request,MDSRVLogUtil.IPF_LEVEL_DEBUG,AUDIT_LOGGER_RTUSAGE_UI_HANDLER);
		
		if(li!=null)
		{
			StringBuffer params = new StringBuffer();
			params.append("<function name=\"MetadataService_Port.wait\">");
			params.append("<returnValue/>");
			
			// Only the first specification of the primary request is described. If there is none,
			// the function element gets no parameters child at all.
			if (primary != null && primary.getSpecification() != null && primary.getSpecification().length > 0)
				appendParameters(params, primary.getSpecification()[0], paramValues);
			
			params.append("</function>");
			
			setLogData(params.toString(), li);
			
			AUDIT_LOGGER_RTUSAGE_UI_HANDLER.log(li);
		}
	}

	public void logMDSRVWaitReply( BIBusEnvelope request, AsynchRequest primary, ParameterValue[] paramValues, Option[] options, AsynchReply reply )
	{
		LogAuditIndication li = createLogAuditIndication("CallEnd",request,MDSRVLogUtil.IPF_LEVEL_DEBUG,AUDIT_LOGGER_RTUSAGE_UI_HANDLER);
		
		if(li!=null)
		{
			StringBuffer params = new StringBuffer();
			params.append("<function name=\"MetadataService_Port.wait\">");
			params.append("<returnValue><![CDATA[");
			AsynchReplyStatusEnum res = reply.getStatus();
			params.append( res != null ? res.toString() : "null");
			params.append("]]></returnValue>");
			
			if (primary != null && primary.getSpecification() != null && primary.getSpecification().length > 0)
				appendParameters(params, primary.getSpecification()[0], paramValues);
			
			params.append("</function>");
			
			setLogData(params.toString(), li);
			
			AUDIT_LOGGER_RTUSAGE_UI_HANDLER.log(li);
		}
	}
	
	
	/**
	 * A cancel records no arguments, so an empty parameters element is written for both start and
	 * end.
	 */
	public void logMDSRVCancel( BIBusEnvelope request )
	{
		LogAuditIndication li = createLogAuditIndication("CallStart",request,MDSRVLogUtil.IPF_LEVEL_DEBUG,AUDIT_LOGGER_RTUSAGE_UI_HANDLER);
		
		if(li!=null)
		{
			StringBuffer params = new StringBuffer();
			params.append("<function name=\"MetadataService_Port.cancel\">");
			params.append("<returnValue/>");
			params.append("<parameters/>");
			params.append("</function>");
			
			setLogData(params.toString(), li);
			
			AUDIT_LOGGER_RTUSAGE_UI_HANDLER.log(li);
		}
	}

	
	public void logMDSRVCancelEnd( BIBusEnvelope request )
	{
		LogAuditIndication li = createLogAuditIndication("CallEnd",request,MDSRVLogUtil.IPF_LEVEL_DEBUG,AUDIT_LOGGER_RTUSAGE_UI_HANDLER);
		
		if(li!=null)
		{
			StringBuffer params = new StringBuffer();
			params.append("<function name=\"MetadataService_Port.cancel\">");
			params.append("<returnValue/>");
			params.append("<parameters/>");
			params.append("</function>");
			
			setLogData(params.toString(), li);
			
			AUDIT_LOGGER_RTUSAGE_UI_HANDLER.log(li);
		}
	}

	/**
	 * Writes a FATAL trace entry. The message is the caller's text, a newline, then the
	 * throwable's message and one stack frame per line. th must be non-null.
	 */
	public void unexpectedHandledException(String message, Throwable th)
	{
		LogTraceIndication li = createLogTraceIndication(MDSRVLogUtil.IPF_LEVEL_FATAL, (byte) 11, "");

		if(li!=null)
		{
			StringBuffer res = new StringBuffer();
			res.append(message);
			res.append("\n");
			appendThrowable(res, th);
			
			li.setMessage(res.toString());
			
			TRACE_LOGGER_UI_HANDLER.log(li);
		}		
	}

	
	/**
	 * Uses the same gating as the audit helpers, but checks the level against the trace logger.
	 */
	private LogTraceIndication createLogTraceIndication(int level, byte action, String message)
	{
		LogTraceIndication ind = null;
		
		if(!ERROR_ON_INIT && TRACE_LOGGER_UI_HANDLER.isEnabled(level))
		{
			ind = new LogTraceIndication("MDSRV", MDSRVVersionInfo.getBuildNumber());
			ind.setAction(action);
			ind.setLevel(level);
			ind.setMessage(message);
		}
		
		return ind;
	}

	/**
	 * Only this throwable's own frames are written; its cause chain is not followed.
	 */
	private void appendThrowable(StringBuffer out, Throwable th)
	{
		StackTraceElement[] st = th.getStackTrace();
		
		out.append(th.getMessage());
		out.append("\n");
		for(int i=0; i<st.length; i++)
		{
			 out.append( st[i].toString());
			 out.append("\n");
		}
	}

	
	/**
	 * Returns null unless setup succeeded and the given logger is enabled at this level, so
	 * callers must null-check the result before filling it.
	 */
	private LogAuditAccessIndication createLogAuditAccessIndication(String operation, int level, String success, LogTypedLogger logger)
	{
		LogAuditAccessIndication ind = null;

		if(!ERROR_ON_INIT && logger.isEnabled(level))
		{
			ind = new LogAuditAccessIndication("MDSRV", MDSRVVersionInfo.getBuildNumber());
			ind.setOperation(operation);
			ind.setLevel(level);
			ind.setStatus(success);
		}
		
		return ind;
	}

	/**
	 * Unlike the access helper, this one fills in request and session IDs straight away from the
	 * envelope.
	 */
	private LogAuditIndication createLogAuditIndication(String operation, BIBusEnvelope requestEnvelope, int level, LogTypedLogger logger)
	{
		LogAuditIndication ind = null;

		if(!ERROR_ON_INIT && logger.isEnabled(level))
		{
			ind = new LogAuditIndication("MDSRV", MDSRVVersionInfo.getBuildNumber());
			ind.setOperation(operation);
			ind.setLevel(level);
		
			populateRequestParameters(ind, requestEnvelope);
		}
		
		return ind;
	}

	/**
	 * The request ID is the text of the tracking element's requestContext child, and the session
	 * ID is the text of its sessionContext child. A null envelope, missing tracking, or a missing
	 * child leaves that ID unset, with no error.
	 */
	private void populateRequestParameters(LogAuditIndication li, BIBusEnvelope requestEnvelope)
	{
		if (requestEnvelope != null)
		{
			Element tracking = requestEnvelope.getTracking();
			if (tracking != null)
			{
				Element requestContextElement = tracking.element("requestContext");
				if (requestContextElement != null)
				{
					li.setRequestID(requestContextElement.getText());
				}

				Element sessionContextElement = tracking.element("sessionContext");
				if (sessionContextElement != null)
				{
					li.setSessionID(sessionContextElement.getText());
				}	
			}
		}
	}

	
	/**
	 * Each form field becomes an item; values sit in CDATA, names go into the attribute
	 * XML-escaped.
	 */
	private String buildParametersValueForUIHandlerRequest(BIBusEnvelope request)
	{
		StringBuffer params = new StringBuffer();
		
		params.append("<parameters>");

		// The list is raw, so each element is cast to NameValuePair as it is read.
		List pairs = request.getFormFieldValues();
		
		for(int i=0; i<pairs.size(); i ++ )
		{
			params.append("<item name=\"");
			
			NameValuePair np = (NameValuePair) pairs.get(i);
			
			params.append(XMLHelper.escapeXMLCharacters(np.getName()));
			params.append("\">");
			
			params.append("<![CDATA[");
			// Every "]]>" in a value is split across two CDATA sections so it cannot close the
			// section early; for example, "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>".
			// String.valueOf turns a null value into "null".
			params.append(String.valueOf(np.getValue()).replace("]]>", "]]]]><![CDATA[>"));
			params.append("]]></item>");
		}
		params.append("</parameters>");
		
		return params.toString();
	}

	
	/**
	 * Returns an empty string when there is no body. asXML includes the body element itself, not
	 * just its children.
	 */
	private String getSoapBody(BIBusEnvelope envelope)
	{
		String res = "";
		
		Element body = envelope.getBody();
		if (body != null)
		{
			res = body.asXML();
		}
		
		return res;
	}

	
	private void appendParameters(StringBuffer params,AsynchSpecification requestSpec, ParameterValue[] paramValues)
	{
		params.append("<parameters>");
		
		for(int i=0; i<paramValues.length; i++)
		{
			params.append("<item name=\"");
			
			params.append( XMLHelper.escapeXMLCharacters(paramValues[i].getName()));
			params.append("\"><![CDATA[");
			params.append( paramValues[i].getClass() );
			params.append("]]></item>");
		}
		
		// The spec's value must be a Specification. Its string form gets the same CDATA splitting
		// as the form-field values.
		Specification spec = (Specification) requestSpec.getValue();
		params.append("<item name=\"spec\"><![CDATA[");
		params.append(spec.get_value().toString().replace("]]>", "]]]]><![CDATA[>"));
		params.append("]]></item>");	
		
		params.append("</parameters>");
	}

	
	/**
	 * Removes every CR and LF and turns each tab into a space, so each entry stays on one line;
	 * for example, "a\r\n\tb" becomes "a b". A null value is passed on unchanged.
	 */
	private void setLogData(String data, LogAuditIndication li)
	{
		if (data != null)
		{
			// Replace all CR and LF with nothing
			data = data.replaceAll("(\n|\r)", "");
			
			// Replace all single tabs by single space
			data = data.replaceAll("\t", " ");
		}
		
		li.setLogData(data);
	}
}
