// Stand-in for the service bus schema's property holder NmtokenProp (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class NmtokenProp {
	private String value;

	public NmtokenProp() {
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
