// Stand-in for the service bus schema's header bean UserPreferenceVar (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class UserPreferenceVar implements java.io.Serializable {
	private String name;
	private String value;

	public UserPreferenceVar() {
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
