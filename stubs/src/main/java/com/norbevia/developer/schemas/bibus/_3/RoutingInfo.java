// Stand-in for the service bus schema's header bean RoutingInfo (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class RoutingInfo implements java.io.Serializable {
	private String routingServerGroup;

	public RoutingInfo() {
	}

	public void setRoutingServerGroup(String routingServerGroup) {
		this.routingServerGroup = routingServerGroup;
	}
}
