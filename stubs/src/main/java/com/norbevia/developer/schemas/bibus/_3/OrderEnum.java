// Stand-in for the service bus schema's enumeration OrderEnum (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class OrderEnum {
	public static final OrderEnum ascending = new OrderEnum("ascending");

	private final String value;

	private OrderEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
