// Stand-in for the service bus schema's SOAP header bean BiBusHeader (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class BiBusHeader implements java.io.Serializable {
	private CAM cam;
	private Tracking tracking;
	private UserPreferenceVar[] userPreferenceVars;
	private RoutingInfo routing;

	public BiBusHeader() {
	}

	public CAM getCAM() {
		return cam;
	}

	public void setCAM(CAM cam) {
		this.cam = cam;
	}

	public Tracking getTracking() {
		return tracking;
	}

	public void setTracking(Tracking tracking) {
		this.tracking = tracking;
	}

	public void setUserPreferenceVars(UserPreferenceVar[] userPreferenceVars) {
		this.userPreferenceVars = userPreferenceVars;
	}

	public void setRouting(RoutingInfo routing) {
		this.routing = routing;
	}
}
