// Stand-in for the service bus schema's bean DeleteOptions (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class DeleteOptions {
	private boolean force;
	private boolean recursive;

	public DeleteOptions() {
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}
}
