// Stand-in for the service bus schema's asynchronous specification base AsynchSpecification (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class AsynchSpecification {
	private Specification value;

	public AsynchSpecification() {
	}

	public Specification getValue() {
		return value;
	}

	public void setValue(Specification value) {
		this.value = value;
	}
}
