/*
 * Wraps a SoapFaultException as the cause of an MDSRVException and keeps the bus response
 * envelope. getFault builds its Fault from that envelope with an empty message, in place of the
 * localized MDSRVFault that the base class returns.
 */
package com.norbevia.metadataService.util.errors;

import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;

/**
 * A type of MDSRVException that can encapsulate a SoapFaultException.
 *
 */
public class MDSRVSoapFaultException extends MDSRVException {
		
	private static final long serialVersionUID = 1L;
	SoapFaultException m_soapFaultException;
	BIBusEnvelope	   m_bibusCommandResponse;
	
	public MDSRVSoapFaultException(SoapFaultException e, MDSRVErrorType errorType, MDSRVErrorCode errorCode, String[] args, BIBusEnvelope bibusCommandResponse)
	{
		// The error code becomes this exception's message, and e becomes its cause.
		super(errorType, errorCode, e, args);
		m_bibusCommandResponse = bibusCommandResponse;
	}
	
	
	@Override
	public Fault getFault() 
	{
		return new Fault("", m_bibusCommandResponse);
	}

}
