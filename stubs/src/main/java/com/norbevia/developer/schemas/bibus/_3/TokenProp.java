// Stand-in for the service bus schema's property holder TokenProp (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class TokenProp {
	private String value;

	public TokenProp() {
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
