package com.norbevia.metadataService.util.logging;

import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogAuditIndication;
import com.norbevia.indications.LogTraceIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.misc.MDSRVLocaleUtils;
import com.norbevia.metadataService.util.misc.MDSRVVersionInfo;
import com.norbevia.mfw4j.utilities.QFException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.dom4j.Element;

/**
 * Singleton holding the shared audit and trace loggers. Every helper builds an indication only
 * when static initialization succeeded and the logger is enabled at the requested level; otherwise
 * it logs nothing.
 */
public final class MDSRVLogUtil {
    private static final String               COMPONENT_NAME             = "MDSRV";
    private static LogTypedLogger             MDSRV_AUDIT_USAGE_LOGGER   = null;
    private static LogTypedLogger             MDSRV_TRACE_LOGGER         = null;
    private static MDSRVLogUtil               M_INSTANCE                 = null;
    /**
     * Set when static initialization throws. The create helpers then always return null, so every
     * logging call becomes a no-op.
     */
    private static boolean                    ERROR_ON_INIT              = false;

    /**
     * Levels rise in steps of 10000. Each method passes one of these to isEnabled so that it can
     * skip building messages the logger would drop.
     */
    public static final int                   IPF_LEVEL_DEBUG            = 10000;
    public static final int                   IPF_LEVEL_INFO             = 20000;
    public static final int                   IPF_LEVEL_WARN             = 30000;
    public static final int                   IPF_LEVEL_ERROR            = 40000;
    public static final int                   IPF_LEVEL_FATAL            = 50000;

    private static final String               LOB                        = "LOB";                                    //$NON-NLS-1$
    private static final String               TRACE_PREFIX               = "Trace." + COMPONENT_NAME + '.'; 		   //$NON-NLS-1$


    /**
     * Evaluates to "Trace.MDSRV.LOB".
     */
    public static final String                TRACE_MDSRV_LOB			 = TRACE_PREFIX + LOB;                  //$NON-NLS-1$

    static {
        // The instance is created before the loggers, so a failing getInstance still leaves
        // getLogUtilInstance usable. Any logger not yet assigned stays null, and ERROR_ON_INIT
        // keeps it from being dereferenced.
        try {
            M_INSTANCE = new MDSRVLogUtil();
            MDSRV_AUDIT_USAGE_LOGGER = LogTypedLogger.getInstance("Audit.RTUsage." + COMPONENT_NAME, LogAuditIndication.class); //$NON-NLS-1$
            MDSRV_TRACE_LOGGER = LogTypedLogger.getInstance("Trace." + COMPONENT_NAME, LogTraceIndication.class); //$NON-NLS-1$
        }
        catch( Exception e2 ) {
            ERROR_ON_INIT = true;
            e2.printStackTrace();
        }
    }

    /**
     * This method returns the MDSRVLogUtil singleton.
     * @return the MDSRVLogUtil singleton.
     */
    final public static MDSRVLogUtil getLogUtilInstance() {
        return M_INSTANCE;
    }

    /**
     * A private ctor.
     */
    private MDSRVLogUtil() {
    }

    /**
     * This method should be called exactly once when a new service request
     * is received.
     * @param request A BIBusEnvelope instance of the _request_.
     */
    public void startMDSRVRequest(BIBusEnvelope request) {
        // Two independent records are written. The access record is written at WARN with an empty
        // status; the detailed record carries the SOAP body and is written at INFO. Either, both
        // or neither may be logged, depending on the audit level.
        LogAuditIndication li = createLogAuditAccessIndication("Request", IPF_LEVEL_WARN, "", MDSRV_AUDIT_USAGE_LOGGER); //$NON-NLS-1$ //$NON-NLS-2$
        if( li != null ) {
            MDSRV_AUDIT_USAGE_LOGGER.log(li);
        }
        LogAuditIndication li2 = createLogAuditIndication("Request",request,IPF_LEVEL_INFO,MDSRV_AUDIT_USAGE_LOGGER); //$NON-NLS-1$
        if (li2 != null) {
            // The body is serialized to XML only when the INFO record will actually be logged.
            String requestBody = getSoapBody(request);
            setLogData(requestBody, li2);
            MDSRV_AUDIT_USAGE_LOGGER.log(li2);
        }
    }

    /**
     * This method should be called exactly once when the service completes a request.
     * @param response A BIBusEnvelope instance of the _response_.
     */
    public void endMDSRVRequest(BIBusEnvelope response) {
        // A null response produces no audit records at all.
        if( response == null ) return;
        String fault = response.getFaultCode();
        // The status is "Failure" whenever the envelope carries any fault code, and "Success"
        // otherwise.
        LogAuditAccessIndication li = createLogAuditAccessIndication("Response", IPF_LEVEL_WARN, (fault != null) ? "Failure" : "Success", MDSRV_AUDIT_USAGE_LOGGER); //$NON-NLS-1$ //$NON-NLS-2$
        if( li != null ) {
            populateRequestParameters(li, response);
            MDSRV_AUDIT_USAGE_LOGGER.log(li);
        }
        LogAuditIndication li2 = createLogAuditIndication("Response", response, IPF_LEVEL_INFO, MDSRV_AUDIT_USAGE_LOGGER); //$NON-NLS-1$
        if (li2 != null) {
            String responseBody = getSoapBody(response);
            setLogData(responseBody, li2);
            MDSRV_AUDIT_USAGE_LOGGER.log(li2);
        }
    }

    /**
     * This method should be called exactly once when the service encounters a non-recoverable
     * exception.
     * @param e The exception.
     * @param envelope A BIBusEnvelope instance of the request.
     */
    public void runtimeError(Throwable e, BIBusEnvelope envelope) {
        LogAuditAccessIndication li = createLogAuditAccessIndication("Execute", IPF_LEVEL_FATAL, "Failure", MDSRV_AUDIT_USAGE_LOGGER); //$NON-NLS-1$ //$NON-NLS-2$
        if (li != null) { 
            // The exception message is appended as it is. A null message appears as the text
            // "null" inside messageString.
            StringBuffer errors = new StringBuffer();
            errors.append("<messages>"); //$NON-NLS-1$
            errors.append("<message><messageString>"); //$NON-NLS-1$
            errors.append(e.getMessage());
            errors.append("</messageString></message>"); //$NON-NLS-1$
            errors.append("</messages>"); //$NON-NLS-1$

            li.setErrorMessage(errors.toString());

            populateRequestParameters(li, envelope);
            MDSRV_AUDIT_USAGE_LOGGER.log(li);
        }
    }

    /**
     * Defaults the audit level to FATAL.
     */
    public void logExceptionsToAudit(Throwable e, MessageContext mc) {
        logExceptionsToAudit(e, IPF_LEVEL_FATAL, mc);
    }

    public void logExceptionsToAudit(Throwable e, int level, MessageContext mc) {
        LogAuditAccessIndication li = createLogAuditAccessIndication("Execute", level, "Failure", MDSRV_AUDIT_USAGE_LOGGER); //$NON-NLS-1$ //$NON-NLS-2$
        if (li != null) { 
            StringBuffer sb = new StringBuffer(1024);

            // Walks the whole cause chain. Each throwable adds its localized message and then its
            // stack frames, one per line.
            while(e != null) {
                sb.append( MDSRVLocaleUtils.getErrorMessage(e, mc));
                sb.append("\n"); //$NON-NLS-1$

                StackTraceElement[] stack = e.getStackTrace();
                for(int i=0;i<stack.length;i++){
                    sb.append(stack[i].toString());
                    sb.append("\n"); //$NON-NLS-1$
                }

                e = e.getCause();
            }
            li.setErrorMessage(sb.toString());
            MDSRV_AUDIT_USAGE_LOGGER.log(li);
        }
    }

    /**
     * The logger is looked up by category on every call. If the lookup fails, the failure is
     * audited at FATAL and nothing is traced.
     */
    public void logTraceText(String sCategory, int nLevel, String sMsgText, Throwable ex, MessageContext mc) {
        LogTypedLogger TRACE_LOGGER = null;
        try {
            TRACE_LOGGER = LogTypedLogger.getInstance(sCategory, LogTraceIndication.class);
        }
        catch(Exception e) {
            logExceptionsToAudit(e, mc);
        }

        if( TRACE_LOGGER != null && TRACE_LOGGER.isEnabled(nLevel) ) {
            LogTraceIndication li = new LogTraceIndication(COMPONENT_NAME, MDSRVVersionInfo.getBuildNumber());
            if( li != null ) {
                // Uses action 11, the same value the other message-style traces in this class
                // pass.
                li.setAction((byte) 11);
                li.setLevel(nLevel);
                StringBuffer res = new StringBuffer();
                res.append(sMsgText);
                res.append("\n"); //$NON-NLS-1$
                if(ex != null) {
                    appendThrowable(res, ex);
                }
                li.setMessage(res.toString());
                TRACE_LOGGER.log(li);
            }
        }
    }

    public void logAuditText(MDSRVErrorCode errCode, String[] args, MessageContext mc) {
        // Defaults to level FATAL with the status "Warning".
        logAuditText(errCode, args, IPF_LEVEL_FATAL, "Warning", mc); //$NON-NLS-1$
    }

    public void logAuditText(MDSRVErrorCode errCode, String[] args, int level, String status, MessageContext mc) {

        LogAuditAccessIndication li = createLogAuditAccessIndication("Execute", level, status, MDSRV_AUDIT_USAGE_LOGGER); //$NON-NLS-1$
        if (li != null) { 
            // errCode is dereferenced only when the audit logger is enabled at the given level.
            String sErrCode = errCode.getCode();
            String errMsg = MDSRVLocaleUtils.getErrorMessage(mc, sErrCode, args);
            li.setErrorMessage(errMsg);
            MDSRV_AUDIT_USAGE_LOGGER.log(li);
        }
    }

    /**
     * This method should be called exactly once when the service encounters a prompt
     * exception.
     * @param qfException The QFException instance.
     * @param envelope A BIBusEnvelope instance of the request.
     */
    public void promptException(QFException qfException, BIBusEnvelope envelope) {
        LogAuditAccessIndication li = createLogAuditAccessIndication("Execute", IPF_LEVEL_FATAL, "Failure", MDSRV_AUDIT_USAGE_LOGGER); //$NON-NLS-1$ //$NON-NLS-2$
        if (li != null) { 
            StringBuffer errors = new StringBuffer();
            errors.append("<messages>"); //$NON-NLS-1$
            errors.append("<message><messageString>"); //$NON-NLS-1$
            errors.append(qfException.getMessage());
            errors.append("</messageString></message>"); //$NON-NLS-1$
            errors.append("<promptDom>"); //$NON-NLS-1$
            // The prompt DOM is embedded as raw XML inside promptDom. getDOM must not return null.
            errors.append(qfException.getDOM().asXML());
            errors.append("</promptDom>"); //$NON-NLS-1$
            errors.append("</messages>"); //$NON-NLS-1$

            li.setErrorMessage(errors.toString());

            populateRequestParameters(li, envelope);
            MDSRV_AUDIT_USAGE_LOGGER.log(li);
        }
    }


    /**
     * This method determines if method tracing (via methodStart and methodEnd)
     * is enabled or not for the specified component category.  Failing to use this method to check
     * for logging trace data will cause performance degradation.
     * @return True if trace logging for the specified category is enabled, false otherwise.
     */
    public boolean isMethodTraceEnabled() {
        // Checks INFO, the level used by methodStart and methodEnd.
        return !ERROR_ON_INIT && MDSRV_TRACE_LOGGER.isEnabled(IPF_LEVEL_INFO);
    }

    /**
     * This method is used to report program flow.
     * @param method The method or other identifiable execution unit which has been started.
     */
    public void methodStart(String method) {
        // createLogTraceIndication returns null when INFO tracing is off or initialization failed,
        // and nothing is logged then. Callers should guard with isMethodTraceEnabled.
        LogTraceIndication li = createLogTraceIndication(IPF_LEVEL_INFO, (byte) 5, method);
        if( li != null ) {
            MDSRV_TRACE_LOGGER.log(li);
        }
    }

    /**
     * This method is used to report program flow.
     * @param method The method or other identifiable execution unit which has ended.
     */
    public void methodEnd(String method) {
        // Action 6 marks the end and action 5 marks the start, so the two records can be paired.
        LogTraceIndication li = createLogTraceIndication(IPF_LEVEL_INFO, (byte) 6, method);
        if( li != null ) {
            MDSRV_TRACE_LOGGER.log(li);
        }
    }

    /**
     * This method is used to report an exception that has been rethrown.
     * @param message A user message.
     * @param th The rethrown exception.
     */
    public void rethrownException(String message, Throwable th) {
        // Starts with an empty message that is replaced below by the prefixed message and the
        // stack trace.
        LogTraceIndication li = createLogTraceIndication(IPF_LEVEL_FATAL, (byte) 11, "");  //$NON-NLS-1$
        if( li != null ) {
            StringBuffer res = new StringBuffer();
            res.append( "Unhandled exception being rethrown: " + message );
            res.append("\n"); //$NON-NLS-1$
            appendThrowable(res, th);
            li.setMessage(res.toString());
            MDSRV_TRACE_LOGGER.log(li);
        }
    }

    /**
     * This method is used to report a catch block which catches an unexpected exception.
     * @param message A user message.
     * @param th The unexpected exception.
     */
    public void unexpectedHandledException(String message, Throwable th) {
        LogTraceIndication li = createLogTraceIndication(IPF_LEVEL_FATAL, (byte) 11, ""); //$NON-NLS-1$
        if( li != null ) {
            StringBuffer res = new StringBuffer();
            res.append( message );
            res.append("\n"); //$NON-NLS-1$
            appendThrowable(res, th);
            li.setMessage(res.toString());
            MDSRV_TRACE_LOGGER.log(li);
        }
    }

    /**
     * This method is used to report the occurrence of a situation that should not occur normally.
     * @param message A message describing the situation.
     */
    public void unexpectedSituation(String message) {
        // Logged at ERROR; nothing is logged when the indication is null, as in methodStart.
        LogTraceIndication li = createLogTraceIndication(IPF_LEVEL_ERROR, (byte) 11, message);
        if( li != null ) {
            MDSRV_TRACE_LOGGER.log(li);
        }
    }


    /**
     * This method determines if informative tracing (via traceInformative)
     * is enabled or not for the specified component category.  Failing to use this method to check
     * for logging trace data will cause performance degradation.
     * @return True if trace logging for the specified category is enabled, false otherwise.
     */
    public boolean isTraceInformativeEnabled() {
        // Checks DEBUG, the level traceInformative uses.
        return !ERROR_ON_INIT && MDSRV_TRACE_LOGGER.isEnabled(IPF_LEVEL_DEBUG);
    }

    /**
     * This method is used to report miscellaneous debugging information.
     * @param message A message to report.
     */
    public void traceInformative(String message) {
        LogTraceIndication li = createLogTraceIndication(IPF_LEVEL_DEBUG, (byte) 11, message);
        if( li != null ) {
            MDSRV_TRACE_LOGGER.log(li);
        }
    }


    /**
     * This method logs the environment block that this service is running in.
     */
    public void logEnv() {
        // Returns before a child process is spawned, which is the expensive part.
        if( isTraceInformativeEnabled() == false ) return;	// Don't waste my cpu time
        StringBuffer buf = new StringBuffer();
        String[] env = getEnv();
        // When the environment could not be obtained, nothing is traced.
        if( env != null ) {
            for( int i = 0; i < env.length; i++ ) {
                buf.append("ENV VAR: "); //$NON-NLS-1$
                buf.append(env[i]);
            }
            traceInformative(buf.toString());
        }
    }


    /** 
     * This is a convenience method to centralize the instantiation of an LogAuditAccessIndication instance if
     * auditing for this service is enabled.
     */
    private LogAuditAccessIndication createLogAuditAccessIndication(String operation, int level, String success, LogTypedLogger logger) {
        LogAuditAccessIndication ind = null;

        // ERROR_ON_INIT is tested first, so a logger left null by a failed static initialization
        // is never touched. Callers must handle a null result.
        if(!ERROR_ON_INIT && logger.isEnabled(level)) {
            ind = new LogAuditAccessIndication(COMPONENT_NAME, MDSRVVersionInfo.getBuildNumber());
            ind.setOperation(operation);
            ind.setLevel(level);
            ind.setStatus(success);
        }
        return ind;
    }

    /** 
     * This is a convenience method to centralize the instantiation of an LogAuditIndication instance if
     * auditing for this service is enabled.
     */
    private LogAuditIndication createLogAuditIndication(String operation, BIBusEnvelope envelope, int level, LogTypedLogger logger) {
        LogAuditIndication ind = null;

        if(!ERROR_ON_INIT && logger.isEnabled(level)) {
            ind = new LogAuditIndication(COMPONENT_NAME, MDSRVVersionInfo.getBuildNumber());
            ind.setOperation(operation);
            ind.setLevel(level);
            // Copies the request and session IDs from the envelope's tracking element. envelope
            // must not be null.
            populateRequestParameters(ind, envelope);
        }
        return ind;
    }

    /** 
     * Returns the environment block of the current process.
     */
    private static String[] getEnv() {
        String[] env = null;
        Process nativeProcess = null;
        try {
            // Windows lists the environment with "set", and other systems use "env".
            if( System.getProperty("os.name").startsWith("Windows") ) //$NON-NLS-1$ //$NON-NLS-2$
            { 
                nativeProcess = Runtime.getRuntime().exec(new String[] { "cmd", "/c", "set" }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            } 
            else { 
                nativeProcess = Runtime.getRuntime().exec("env"); //$NON-NLS-1$ 
            }
        } 
        catch (Exception e) { 
            // If the process cannot be started, the result is null.
            return env; 
        } 

        if( nativeProcess == null )
            return env;

        String[] env1 = new String[100];
        int size=0;
        BufferedReader aReader;
        try {
            aReader = new BufferedReader (new InputStreamReader(nativeProcess.getInputStream()));
            // A read error ends the loop but keeps the lines already collected.
            try {
                String line = null;
                while(true) {
                    line = aReader.readLine();
                    // Reading stops at the first empty line or at the end of the stream.
                    if (line == null || line.length() == 0) break;
                    env1[size++] = line;
                }
            }
            catch (Exception e) {
            }
            aReader.close();
            nativeProcess.getErrorStream().close();
            // Copies the collected lines into an array of exactly the number read.
            env = new String[size];
            for(int i=0;i<size;i++){
                env[i] = env1[i];
            }

        }
        catch (Exception e) {
        }
        return env;
    }

    /** 
     * This is a convenience method to centralize the instantiation of an LogTraceIndication instance if
     * tracing for this service is enabled.
     */
    private LogTraceIndication createLogTraceIndication(int level, byte action, String message) {
        LogTraceIndication ind = null;

        // Same rule as the audit helpers: the init flag is checked first, and the result is null
        // when tracing is off at this level.
        if(!ERROR_ON_INIT && MDSRV_TRACE_LOGGER.isEnabled(level)) {
            ind = new LogTraceIndication(COMPONENT_NAME, MDSRVVersionInfo.getBuildNumber());
            ind.setAction(action);
            ind.setLevel(level);
            ind.setMessage(message);
        }
        return ind;
    }

    /** 
     * This is a convenience method to add exception trace info to a stream
     */
    private void appendThrowable(StringBuffer out, Throwable th) {
        // Only this throwable is written: its message, then one line per frame. Causes are not
        // followed.
        StackTraceElement[] st = th.getStackTrace();

        out.append(th.getMessage());
        out.append("\n"); //$NON-NLS-1$

        for(int i=0;i<st.length;i++){
            out.append(st[i].toString());
            out.append("\n"); //$NON-NLS-1$
        }
    }

    /** 
     * This is a convenience method to get the soap body as a string
     */
    private String getSoapBody(BIBusEnvelope envelope) {
        // Returns an empty string, not null, when the envelope has no body.
        Element body = envelope.getBody();
        if (body != null) {
            return body.asXML();
        }
        return ""; //$NON-NLS-1$
    }

    /** 
     * This is a convenience method to set the audit data on the audit log entry
     */
    private void setLogData(String data, LogAuditIndication li) {
        if (data != null) {
            // Removes CR and LF and turns tabs into spaces so the body fits on one log line. For
            // example, "<a>\n\t<b/></a>" becomes "<a> <b/></a>".
            data = data.replaceAll("(\n|\r)", ""); //$NON-NLS-1$ //$NON-NLS-2$
            data = data.replaceAll("\t", " "); //$NON-NLS-1$
        }
        li.setLogData(data);
    }

    // Populate soap request/response parameters on the audit log entry
    private void populateRequestParameters(LogAuditIndication li, BIBusEnvelope requestEnvelope) {
        // The requestContext text becomes the request ID and the sessionContext text becomes the
        // session ID. A missing tracking element or child leaves that field unset.
        Element tracking = requestEnvelope.getTracking();
        if (tracking != null) {
            Element requestContextElement = tracking.element("requestContext"); //$NON-NLS-1$
            if (requestContextElement != null) {
                li.setRequestID(requestContextElement.getText());
            }

            Element sessionContextElement = tracking.element("sessionContext"); //$NON-NLS-1$
            if (sessionContextElement != null) {
                li.setSessionID(sessionContextElement.getText());
            }
        }
    }

}
