// Stand-in for the service bus's sign-in service port interface (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

import java.rmi.Remote;

// No operation of it is called; the port is only built and given its header.
public interface SaCAMService_PortType extends Remote {
}
