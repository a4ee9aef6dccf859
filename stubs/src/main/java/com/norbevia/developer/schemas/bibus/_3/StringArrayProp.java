// Stand-in for the service bus schema's property holder StringArrayProp (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class StringArrayProp {
	private String[] value;

	public StringArrayProp() {
	}

	public String[] getValue() {
		return value;
	}

	public void setValue(String[] value) {
		this.value = value;
	}
}
