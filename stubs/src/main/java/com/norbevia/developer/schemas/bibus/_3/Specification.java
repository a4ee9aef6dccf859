// Stand-in for the service bus schema's bean Specification (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class Specification {
	private String _value;

	public Specification(String _value) {
		this._value = _value;
	}

	public String get_value() {
		return _value;
	}
}
