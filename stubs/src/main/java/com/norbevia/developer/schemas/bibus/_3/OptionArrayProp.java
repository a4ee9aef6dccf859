// Stand-in for the service bus schema's property holder OptionArrayProp (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class OptionArrayProp {
	private Option[] value;

	public OptionArrayProp() {
	}

	public Option[] getValue() {
		return value;
	}

	public void setValue(Option[] value) {
		this.value = value;
	}
}
