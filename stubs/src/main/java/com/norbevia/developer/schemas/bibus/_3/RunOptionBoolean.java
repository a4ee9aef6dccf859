// Stand-in for the service bus schema's option RunOptionBoolean (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class RunOptionBoolean extends Option {
	private RunOptionEnum name;
	private boolean value;

	public RunOptionBoolean() {
	}

	public void setName(RunOptionEnum name) {
		this.name = name;
	}

	public void setValue(boolean value) {
		this.value = value;
	}
}
