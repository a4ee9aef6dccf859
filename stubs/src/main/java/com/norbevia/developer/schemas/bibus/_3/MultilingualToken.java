// Stand-in for the service bus schema's bean MultilingualToken (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class MultilingualToken {
	private String locale;
	private String value;

	public MultilingualToken() {
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
