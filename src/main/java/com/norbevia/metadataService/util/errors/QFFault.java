package com.norbevia.metadataService.util.errors;

import com.norbevia.mfw4j.utilities.QFException;
import com.norbevia.pogo.pdk.Fault;

import java.util.Locale;

import org.dom4j.Element;

/**
 * Turns an QF error into an easily understandable message
 * 
 */
public class QFFault extends Fault {

	QFException m_qfException;

	public QFFault(QFException rootCause) {
		super(rootCause.getMessage(), rootCause);
		m_qfException = rootCause;
		// QF errors are always reported as client faults.
		setClientFault(true);
		if (rootCause.getDOM() != null) {
			// The whole QF exception DOM is attached as fault detail when present.
			addDetail(rootCause.getDOM().asXML());
		}
		
	}

	/**
	 * Returns the fault code from the QF exception DOM, falling back to the
	 * numeric error code.
	 */
	@Override
	public String getMessageCode() {
		String errorCode = null;
		Element qfExceptionElem = m_qfException.getDOM();
		if (qfExceptionElem != null) {
			 // elementText yields null when there is no faultcode child, which triggers the
			 // numeric fallback below.
			 errorCode = qfExceptionElem.elementText("faultcode"); //$NON-NLS-1$
		}
		if (errorCode == null) {
			errorCode = Integer.toString(m_qfException.getErrorCode());
		}
		return errorCode;
	}
	
	// Fault string from the DOM, else the exception message, else the numeric error code
	public String prepareMessage(Locale locale) {
		String errorMsg = null;
		Element qfExceptionElem = m_qfException.getDOM();
		if (qfExceptionElem != null) {
			 // A missing faultstring child also yields null and falls through to the exception
			 // message.
			 errorMsg = qfExceptionElem.elementText("faultstring"); //$NON-NLS-1$
		}
		if (errorMsg == null) {
			errorMsg = m_qfException.getMessage();
		}
		
		if (errorMsg == null) {
			// This is the last resort, so the returned message is never null.
			errorMsg = Integer.toString(m_qfException.getErrorCode());
		}
		
		return errorMsg;
	}
	
}
