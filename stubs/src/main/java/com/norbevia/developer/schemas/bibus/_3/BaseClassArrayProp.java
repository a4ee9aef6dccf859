// Stand-in for the service bus schema's property holder BaseClassArrayProp (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class BaseClassArrayProp {
	private BaseClass[] value;

	public BaseClassArrayProp() {
	}

	public BaseClass[] getValue() {
		return value;
	}

	public void setValue(BaseClass[] value) {
		this.value = value;
	}
}
