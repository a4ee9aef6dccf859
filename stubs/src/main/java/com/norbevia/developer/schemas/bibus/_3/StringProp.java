// Stand-in for the service bus schema's property holder StringProp (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class StringProp {
	private String value;

	public StringProp() {
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
