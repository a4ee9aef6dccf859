// Stand-in for the service bus schema's bean SearchPathSingleObject (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class SearchPathSingleObject {
	private String _value;

	public SearchPathSingleObject(String _value) {
		this._value = _value;
	}

	public String get_value() {
		return _value;
	}
}
