// Stand-in for the service bus schema's enumeration UpdateActionEnum (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class UpdateActionEnum {
	public static final UpdateActionEnum replace = new UpdateActionEnum("replace");
	public static final UpdateActionEnum update = new UpdateActionEnum("update");

	private final String value;

	private UpdateActionEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
