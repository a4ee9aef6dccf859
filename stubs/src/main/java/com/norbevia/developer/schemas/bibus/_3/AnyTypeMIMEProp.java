// Stand-in for the service bus schema's property holder AnyTypeMIMEProp (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class AnyTypeMIMEProp {
	private String value;

	public AnyTypeMIMEProp() {
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
