// Stand-in for the service bus schema's object class enumeration ClassEnum (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class ClassEnum {
	private static final java.util.HashMap<String, ClassEnum> table = new java.util.HashMap<String, ClassEnum>();

	public static final ClassEnum report = new ClassEnum("report");
	public static final ClassEnum session = new ClassEnum("session");
	public static final ClassEnum _package = new ClassEnum("package");

	private final String value;

	private ClassEnum(String value) {
		this.value = value;
		table.put(value, this);
	}

	public String getValue() {
		return value;
	}

	// Unknown values (null included) give IllegalArgumentException.
	public static ClassEnum fromValue(String value) {
		ClassEnum result = table.get(value);
		if (result == null) {
			throw new IllegalArgumentException(value);
		}
		return result;
	}

	public static ClassEnum fromString(String value) {
		return fromValue(value);
	}
}
