// Stand-in for the service bus schema's property name enumeration PropEnum (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

/**
 * This stub defines thirty property names, far fewer than the schema's enumeration, so fromString
 * gives IllegalArgumentException for any schema name not listed here.
 */
public class PropEnum {
	private static final java.util.HashMap<String, PropEnum> table = new java.util.HashMap<String, PropEnum>();

	public static final PropEnum storeID = new PropEnum("storeID");
	public static final PropEnum searchPath = new PropEnum("searchPath");
	public static final PropEnum objectClass = new PropEnum("objectClass");
	public static final PropEnum defaultName = new PropEnum("defaultName");
	public static final PropEnum parent = new PropEnum("parent");
	public static final PropEnum owner = new PropEnum("owner");
	public static final PropEnum version = new PropEnum("version");
	public static final PropEnum defaultDescription = new PropEnum("defaultDescription");
	public static final PropEnum defaultScreenTip = new PropEnum("defaultScreenTip");
	public static final PropEnum description = new PropEnum("description");
	public static final PropEnum screenTip = new PropEnum("screenTip");
	public static final PropEnum contact = new PropEnum("contact");
	public static final PropEnum contactEMail = new PropEnum("contactEMail");
	public static final PropEnum metadataModel = new PropEnum("metadataModel");
	public static final PropEnum metadataModelPackage = new PropEnum("metadataModelPackage");
	public static final PropEnum packageBase = new PropEnum("packageBase");
	public static final PropEnum base = new PropEnum("base");
	public static final PropEnum effectiveUserCapabilities = new PropEnum("effectiveUserCapabilities");
	public static final PropEnum contentLocale = new PropEnum("contentLocale");
	public static final PropEnum productLocale = new PropEnum("productLocale");
	public static final PropEnum type = new PropEnum("type");
	public static final PropEnum ancestors = new PropEnum("ancestors");
	public static final PropEnum specification = new PropEnum("specification");
	public static final PropEnum data = new PropEnum("data");
	public static final PropEnum name = new PropEnum("name");
	public static final PropEnum hasChildren = new PropEnum("hasChildren");
	public static final PropEnum advancedSettings = new PropEnum("advancedSettings");
	public static final PropEnum routingHints = new PropEnum("routingHints");
	public static final PropEnum routingServerGroup = new PropEnum("routingServerGroup");
	public static final PropEnum permissions = new PropEnum("permissions");

	private final String value;

	private PropEnum(String value) {
		this.value = value;
		table.put(value, this);
	}

	public String getValue() {
		return value;
	}

	// Unknown values (null included) give IllegalArgumentException.
	public static PropEnum fromString(String value) {
		PropEnum result = table.get(value);
		if (result == null) {
			throw new IllegalArgumentException(value);
		}
		return result;
	}

	public String toString() {
		return value;
	}
}
