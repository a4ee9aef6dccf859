package com.norbevia.metadataService.util.errors;

import com.norbevia.pogo.pdk.Fault;

/**
 * 
 * A standardized exception used for the MDSRV pipeline
 * 
 */
public class MDSRVException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private MDSRVErrorType m_errorType;
	private String[] m_args;

	public MDSRVException(MDSRVErrorType errorType, MDSRVErrorCode errorCode) {
		// The cast selects the String[] overload. A bare null would be ambiguous between the
		// String, String[] and Throwable constructors.
		this(errorType, errorCode, (String[]) null);
	}

	public MDSRVException(MDSRVErrorType errorType, MDSRVErrorCode errorCode, String arg) {
		this(errorType, errorCode, null, new String[] { arg });
	}

	public MDSRVException(MDSRVErrorType errorType, MDSRVErrorCode errorCode, String arg1, String arg2) {
		this(errorType, errorCode, null, new String[] { arg1, arg2 });
	}

	public MDSRVException(MDSRVErrorType errorType, MDSRVErrorCode errorCode, String[] args) {
		this(errorType, errorCode, null, args);
	}
	
	public MDSRVException(MDSRVErrorType errorType, MDSRVErrorCode errorCode, Throwable aCause) {
		this(errorType, errorCode, aCause, null);
	}

	public MDSRVException(MDSRVErrorType errorType, MDSRVErrorCode errorCode, Throwable aCause, String[] args) {
		// The message is the error code string, which MDSRVFault passes on as its own message.
		super(errorCode.getCode(), aCause); // The messageCode is used for the
											// MDSRVException message
		m_errorType = errorType;
		// Args are stored as given and may be null.
		m_args = args;
	}

	/**
	 * gets the type of this error (server vs client)
	 */
	MDSRVErrorType getErrorType() {
		// This is package-private, for MDSRVFault's client or server decision.
		return m_errorType;
	}

	public Object[] getArgs() {
		return m_args;
	}

	public Fault getFault() {
		return new MDSRVFault(this);
	}

	/**
	 * Determines the error message code that should be used in the localized
	 * resources files from the passed in Throwable.
	 */
	public static String determineMessageCode(Throwable th) {
		String messageCode = th.getMessage();
		if ((messageCode == null) || (messageCode.length() == 0)) {
			// An empty or null message falls back to toString. For example, a NullPointerException
			// with no message yields "java.lang.NullPointerException".
			messageCode = th.toString();
		}

		return messageCode;
	}
}
