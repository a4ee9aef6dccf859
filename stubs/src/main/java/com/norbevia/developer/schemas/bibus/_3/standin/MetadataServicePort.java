// Stand-in for the service bus's metadata service port: an Axis Stub callers cast for headers (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3.standin;

import java.net.URL;
import java.rmi.RemoteException;

import org.apache.axis.client.Stub;

import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchRequest;
import com.norbevia.developer.schemas.bibus._3.AsynchSpecification;
import com.norbevia.developer.schemas.bibus._3.MetadataService_PortType;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;

public class MetadataServicePort extends Stub implements MetadataService_PortType {

	public MetadataServicePort(URL endpoint) {
		this.cachedEndpoint = endpoint;
	}

	public AsynchReply runSpecification(AsynchSpecification specification, ParameterValue[] parameterValues, Option[] options) throws RemoteException {
		throw new UnsupportedOperationException("MetadataServicePort.runSpecification");
	}

	public AsynchReply wait(AsynchRequest conversation, ParameterValue[] parameterValues, Option[] options) throws RemoteException {
		throw new UnsupportedOperationException("MetadataServicePort.wait");
	}

	public void cancel(AsynchRequest conversation) throws RemoteException {
		throw new UnsupportedOperationException("MetadataServicePort.cancel");
	}
}
