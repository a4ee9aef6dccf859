// Stand-in for the service bus schema's object class enumeration ClassEnum (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class ClassEnum {
	private static final java.util.HashMap<String, ClassEnum> table = new java.util.HashMap<String, ClassEnum>();

	public static final ClassEnum report = new ClassEnum("report");
	public static final ClassEnum session = new ClassEnum("session");
	public static final ClassEnum _package = new ClassEnum("package");
	// The classes the content store stand-in answers for in objectClass and ancestors.
	public static final ClassEnum content = new ClassEnum("content");
	public static final ClassEnum folder = new ClassEnum("folder");
	public static final ClassEnum account = new ClassEnum("account");
	public static final ClassEnum model = new ClassEnum("model");
	public static final ClassEnum reportView = new ClassEnum("reportView");
	public static final ClassEnum reportVersion = new ClassEnum("reportVersion");
	public static final ClassEnum output = new ClassEnum("output");
	public static final ClassEnum analysis = new ClassEnum("analysis");
	public static final ClassEnum query = new ClassEnum("query");
	public static final ClassEnum configuration = new ClassEnum("configuration");
	public static final ClassEnum dataSourceCredential = new ClassEnum("dataSourceCredential");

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
