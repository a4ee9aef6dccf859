// Stand-in for the service bus schema's bean ParameterValue (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class ParameterValue {
	private String name;
	private ParmValueItem[] value;

	public ParameterValue() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ParmValueItem[] getValue() {
		return value;
	}

	public void setValue(ParmValueItem[] value) {
		this.value = value;
	}
}
