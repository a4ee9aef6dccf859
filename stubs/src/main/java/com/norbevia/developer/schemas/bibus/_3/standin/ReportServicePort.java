// Stand-in for the service bus's report service port: an Axis Stub callers cast for headers (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3.standin;

import java.net.URL;
import java.rmi.RemoteException;

import org.apache.axis.client.Stub;

import com.norbevia.developer.schemas.bibus._3.AsynchReply;
import com.norbevia.developer.schemas.bibus._3.AsynchRequest;
import com.norbevia.developer.schemas.bibus._3.AsynchSpecification;
import com.norbevia.developer.schemas.bibus._3.Option;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.ReportService_PortType;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;

public class ReportServicePort extends Stub implements ReportService_PortType {

	public ReportServicePort(URL endpoint) {
		this.cachedEndpoint = endpoint;
	}

	public AsynchReply run(SearchPathSingleObject objectPath, ParameterValue[] parameterValues, Option[] options) throws RemoteException {
		throw new UnsupportedOperationException("ReportServicePort.run");
	}

	public AsynchReply runSpecification(AsynchSpecification specification, ParameterValue[] parameterValues, Option[] options) throws RemoteException {
		throw new UnsupportedOperationException("ReportServicePort.runSpecification");
	}

	public AsynchReply wait(AsynchRequest conversation, ParameterValue[] parameterValues, Option[] options) throws RemoteException {
		throw new UnsupportedOperationException("ReportServicePort.wait");
	}

	public AsynchReply getOutput(AsynchRequest conversation, ParameterValue[] parameterValues, Option[] options) throws RemoteException {
		throw new UnsupportedOperationException("ReportServicePort.getOutput");
	}

	public void cancel(AsynchRequest conversation) throws RemoteException {
		throw new UnsupportedOperationException("ReportServicePort.cancel");
	}

	public void release(AsynchRequest conversation) throws RemoteException {
		throw new UnsupportedOperationException("ReportServicePort.release");
	}
}
