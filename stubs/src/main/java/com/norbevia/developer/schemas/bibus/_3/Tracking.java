// Stand-in for the service bus schema's header bean Tracking (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class Tracking implements java.io.Serializable {
	public Tracking() {
	}
}
