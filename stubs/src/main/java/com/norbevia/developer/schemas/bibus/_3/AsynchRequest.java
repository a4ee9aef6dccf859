// Stand-in for the service bus schema's bean AsynchRequest (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class AsynchRequest {
	private AsynchSpecification[] specification;

	public AsynchRequest() {
	}

	public AsynchSpecification[] getSpecification() {
		return specification;
	}
}
