// Stand-in for the service bus's content store port: an Axis Stub callers cast for headers (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3.standin;

import java.net.URL;
import java.rmi.RemoteException;

import org.apache.axis.client.Stub;

import com.norbevia.developer.schemas.bibus._3.AddOptions;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.norbevia.developer.schemas.bibus._3.DeleteOptions;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.norbevia.developer.schemas.bibus._3.SearchPathSingleObject;
import com.norbevia.developer.schemas.bibus._3.Sort;
import com.norbevia.developer.schemas.bibus._3.UpdateOptions;

public class ContentManagerServicePort extends Stub implements ContentManagerService_PortType {

	public ContentManagerServicePort(URL endpoint) {
		this.cachedEndpoint = endpoint;
	}

	public BaseClass[] query(SearchPathMultipleObject search, PropEnum[] properties, Sort[] sortBy, QueryOptions options) throws RemoteException {
		throw new UnsupportedOperationException("ContentManagerServicePort.query");
	}

	public BaseClass[] add(SearchPathSingleObject parent, BaseClass[] objects, AddOptions options) throws RemoteException {
		throw new UnsupportedOperationException("ContentManagerServicePort.add");
	}

	public void update(BaseClass[] objects, UpdateOptions options) throws RemoteException {
		throw new UnsupportedOperationException("ContentManagerServicePort.update");
	}

	public void delete(BaseClass[] objects, DeleteOptions options) throws RemoteException {
		throw new UnsupportedOperationException("ContentManagerServicePort.delete");
	}
}
