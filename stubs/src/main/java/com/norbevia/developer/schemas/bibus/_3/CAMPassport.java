// Stand-in for the service bus schema's header bean CAMPassport (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class CAMPassport implements java.io.Serializable {
	private String id;

	public CAMPassport() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
