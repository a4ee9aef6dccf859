// Stand-in for the service bus's content store port interface (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ContentManagerService_PortType extends Remote {
	BaseClass[] query(SearchPathMultipleObject search, PropEnum[] properties, Sort[] sortBy, QueryOptions options) throws RemoteException;

	BaseClass[] add(SearchPathSingleObject parent, BaseClass[] objects, AddOptions options) throws RemoteException;

	void update(BaseClass[] objects, UpdateOptions options) throws RemoteException;

	void delete(BaseClass[] objects, DeleteOptions options) throws RemoteException;
}
