// Stand-in for the service bus schema's property holder AncestorInfoArrayProp (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class AncestorInfoArrayProp {
	private AncestorInfo[] value;

	public AncestorInfoArrayProp() {
	}

	public AncestorInfo[] getValue() {
		return value;
	}

	public void setValue(AncestorInfo[] value) {
		this.value = value;
	}
}
