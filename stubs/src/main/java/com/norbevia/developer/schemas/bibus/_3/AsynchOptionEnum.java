// Stand-in for the service bus schema's enumeration AsynchOptionEnum (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

/**
 * Unlike an Axis-generated enumeration, toString here is Object's rather than the value, and there
 * is no fromValue lookup.
 */
public class AsynchOptionEnum {
	public static final AsynchOptionEnum alwaysIncludePrimaryRequest = new AsynchOptionEnum("alwaysIncludePrimaryRequest");
	public static final AsynchOptionEnum attachmentEncoding = new AsynchOptionEnum("attachmentEncoding");
	public static final AsynchOptionEnum primaryWaitThreshold = new AsynchOptionEnum("primaryWaitThreshold");
	public static final AsynchOptionEnum secondaryWaitThreshold = new AsynchOptionEnum("secondaryWaitThreshold");

	private final String value;

	private AsynchOptionEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
