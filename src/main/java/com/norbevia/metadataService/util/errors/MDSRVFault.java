package com.norbevia.metadataService.util.errors;

import com.norbevia.metadataService.util.misc.LocalizedStrings;
import com.norbevia.pogo.pdk.Fault;

import java.util.Locale;

/**
 * Turns an MDSRV error into an easily understandable message
 * 
 * 
 */
class MDSRVFault extends Fault {

	Object[] m_msgParams;

	MDSRVFault(MDSRVException rootCause) {
		super(rootCause.getMessage(), rootCause);
		m_msgParams = rootCause.getArgs();
		// A null error type throws here. Only CLIENT marks a client fault.
		setClientFault(rootCause.getErrorType().equals(MDSRVErrorType.CLIENT));
	}

	/**
	 * Localizes the error message based on the error code, with correct
	 * substitutions done, and the correct locale.
	 */
	public String prepareMessage(Locale locale) {
		
		// Only the language part of the locale is used, so country variants share one text. The
		// params may be null.
		return new LocalizedStrings(locale.getLanguage()).getLocalizedValue(getMessageCode() , m_msgParams);
	}

}
