// Stand-in for the service bus schema's option AsynchOptionInt (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

/**
 * Unlike an Axis-generated bean, this stub has no equals or hashCode, so equal options compare by
 * identity.
 */
public class AsynchOptionInt extends Option {
	private AsynchOptionEnum name;
	private int value;

	public AsynchOptionInt() {
	}

	public AsynchOptionEnum getName() {
		return name;
	}

	public void setName(AsynchOptionEnum name) {
		this.name = name;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
