// Stand-in for the service bus schema's option GenericOptionAnyURI (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class GenericOptionAnyURI extends Option {
	private String name;
	private String value;

	public GenericOptionAnyURI() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
