// Stand-in for the service bus schema's header bean CAM (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class CAM implements java.io.Serializable {
	private CAMPassport camPassport;

	public CAM() {
	}

	public CAMPassport getCAMPassport() {
		return camPassport;
	}

	public void setCAMPassport(CAMPassport camPassport) {
		this.camPassport = camPassport;
	}
}
