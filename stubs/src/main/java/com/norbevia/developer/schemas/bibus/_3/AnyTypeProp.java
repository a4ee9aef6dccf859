// Stand-in for the service bus schema's property holder AnyTypeProp (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class AnyTypeProp {
	private String value;

	public AnyTypeProp() {
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
