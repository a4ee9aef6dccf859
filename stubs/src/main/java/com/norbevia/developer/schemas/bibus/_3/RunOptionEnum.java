// Stand-in for the service bus schema's enumeration RunOptionEnum (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

/**
 * This stub defines just three of the schema's run options.
 */
public class RunOptionEnum {
	public static final RunOptionEnum outputFormat = new RunOptionEnum("outputFormat");
	public static final RunOptionEnum prompt = new RunOptionEnum("prompt");
	public static final RunOptionEnum saveOutput = new RunOptionEnum("saveOutput");

	private final String value;

	private RunOptionEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
