// Stand-in for the service bus schema's option AsynchOptionEncoding (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

/**
 * Unlike an Axis-generated bean, this stub has no equals or hashCode, so equal options compare by
 * identity.
 */
public class AsynchOptionEncoding extends Option {
	private AsynchOptionEnum name;
	private EncodingEnum value;

	public AsynchOptionEncoding() {
	}

	public AsynchOptionEnum getName() {
		return name;
	}

	public void setName(AsynchOptionEnum name) {
		this.name = name;
	}

	public EncodingEnum getValue() {
		return value;
	}

	public void setValue(EncodingEnum value) {
		this.value = value;
	}
}
