// Stand-in for the service bus schema's property holder ClassEnumProp (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class ClassEnumProp {
	private ClassEnum value;

	public ClassEnumProp() {
	}

	public ClassEnum getValue() {
		return value;
	}

	public void setValue(ClassEnum value) {
		this.value = value;
	}
}
