// Stand-in for the service bus schema's property holder UserCapabilityEnumArrayProp (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class UserCapabilityEnumArrayProp {
	private UserCapabilityEnum[] value;

	public UserCapabilityEnumArrayProp() {
	}

	public UserCapabilityEnum[] getValue() {
		return value;
	}

	public void setValue(UserCapabilityEnum[] value) {
		this.value = value;
	}
}
