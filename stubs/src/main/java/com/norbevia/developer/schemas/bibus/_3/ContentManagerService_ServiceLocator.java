// Stand-in for the service bus's content store service locator (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

import java.net.URL;

import javax.xml.rpc.ServiceException;

import com.norbevia.developer.schemas.bibus._3.standin.ContentManagerServicePort;

// An Axis Service, since callers set engine options through getEngine().
public class ContentManagerService_ServiceLocator extends org.apache.axis.client.Service {

	public ContentManagerService_ServiceLocator() {
	}

	public ContentManagerService_PortType getcontentManagerService(URL portAddress) throws ServiceException {
		return new ContentManagerServicePort(portAddress);
	}
}
