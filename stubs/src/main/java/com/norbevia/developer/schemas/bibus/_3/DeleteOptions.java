// Stand-in for the service bus schema's bean DeleteOptions (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class DeleteOptions {
	private boolean force;
	private boolean recursive;

	public DeleteOptions() {
	}

	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}
}
