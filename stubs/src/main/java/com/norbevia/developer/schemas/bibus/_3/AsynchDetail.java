// Stand-in for the service bus schema's asynchronous reply detail base AsynchDetail (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class AsynchDetail {
	public AsynchDetail() {
	}
}
