// Stand-in for the service bus's report service locator (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

import java.net.URL;

import javax.xml.rpc.ServiceException;

import com.norbevia.developer.schemas.bibus._3.standin.ReportServicePort;

public class ReportService_ServiceLocator {

	public ReportService_ServiceLocator() {
	}

	/**
	 * In this stub the locator gives a ReportServicePort for the address, whereas an Axis locator
	 * returns a SOAP binding stub that calls it.
	 */
	public ReportService_PortType getreportService(URL portAddress) throws ServiceException {
		return new ReportServicePort(portAddress);
	}
}
