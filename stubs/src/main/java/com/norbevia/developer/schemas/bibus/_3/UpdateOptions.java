// Stand-in for the service bus schema's bean UpdateOptions (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class UpdateOptions {
	public UpdateOptions() {
	}
}
