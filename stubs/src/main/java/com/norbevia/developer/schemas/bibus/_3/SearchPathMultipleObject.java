// Stand-in for the service bus schema's bean SearchPathMultipleObject (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class SearchPathMultipleObject {
	private String _value;

	public SearchPathMultipleObject() {
	}

	public SearchPathMultipleObject(String _value) {
		this._value = _value;
	}

	public String get_value() {
		return _value;
	}

	public void set_value(String _value) {
		this._value = _value;
	}
}
