// Stand-in for the service bus's sign-in service port: an Axis Stub callers cast for headers (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3.standin;

import java.net.URL;

import org.apache.axis.client.Stub;

import com.norbevia.developer.schemas.bibus._3.SaCAMService_PortType;

public class SaCAMServicePort extends Stub implements SaCAMService_PortType {

	public SaCAMServicePort(URL endpoint) {
		this.cachedEndpoint = endpoint;
	}
}
