// Stand-in for the service bus's sign-in service locator (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

import java.net.URL;

import javax.xml.rpc.ServiceException;

import com.norbevia.developer.schemas.bibus._3.standin.SaCAMServicePort;

public class SaCAMService_ServiceLocator {

	public SaCAMService_ServiceLocator() {
	}

	public SaCAMService_PortType getsaCAMService(URL portAddress) throws ServiceException {
		return new SaCAMServicePort(portAddress);
	}
}
