// Stand-in for the service bus schema's option RunOptionStringArray (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class RunOptionStringArray extends Option {
	private RunOptionEnum name;
	private String[] value;

	public RunOptionStringArray() {
	}

	public RunOptionEnum getName() {
		return name;
	}

	public void setName(RunOptionEnum name) {
		this.name = name;
	}

	public String[] getValue() {
		return value;
	}

	public void setValue(String[] value) {
		this.value = value;
	}
}
