// Stand-in for the service bus schema's option AsynchOptionBoolean (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

/**
 * Unlike an Axis-generated bean, this stub has no equals or hashCode, so equal options compare by
 * identity.
 */
public class AsynchOptionBoolean extends Option {
	private AsynchOptionEnum name;
	private boolean value;

	public AsynchOptionBoolean() {
	}

	public AsynchOptionEnum getName() {
		return name;
	}

	public void setName(AsynchOptionEnum name) {
		this.name = name;
	}

	public boolean isValue() {
		return value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}
}
