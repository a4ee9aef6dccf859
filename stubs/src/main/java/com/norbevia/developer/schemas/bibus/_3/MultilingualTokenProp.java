// Stand-in for the service bus schema's property holder MultilingualTokenProp (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class MultilingualTokenProp {
	private MultilingualToken[] value;

	public MultilingualTokenProp() {
	}

	public MultilingualToken[] getValue() {
		return value;
	}

	public void setValue(MultilingualToken[] value) {
		this.value = value;
	}
}
