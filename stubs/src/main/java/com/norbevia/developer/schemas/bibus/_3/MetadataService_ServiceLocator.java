// Stand-in for the service bus's metadata service locator (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

import java.net.URL;

import javax.xml.rpc.ServiceException;

import com.norbevia.developer.schemas.bibus._3.standin.MetadataServicePort;

public class MetadataService_ServiceLocator {

	public MetadataService_ServiceLocator() {
	}

	public MetadataService_PortType getmetadataService(URL portAddress) throws ServiceException {
		return new MetadataServicePort(portAddress);
	}
}
