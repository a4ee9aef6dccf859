// Stand-in for the service bus schema's enumeration EncodingEnum (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class EncodingEnum {
	private static final java.util.HashMap<String, EncodingEnum> table = new java.util.HashMap<String, EncodingEnum>();

	public static final EncodingEnum base64 = new EncodingEnum("base64");
	public static final EncodingEnum MIME = new EncodingEnum("MIME");
	public static final EncodingEnum MIMECompressed = new EncodingEnum("MIMECompressed");

	private final String value;

	private EncodingEnum(String value) {
		this.value = value;
		table.put(value, this);
	}

	public String getValue() {
		return value;
	}

	// Unknown values (null included) give IllegalArgumentException.
	public static EncodingEnum fromString(String value) {
		EncodingEnum result = table.get(value);
		if (result == null) {
			throw new IllegalArgumentException(value);
		}
		return result;
	}
}
