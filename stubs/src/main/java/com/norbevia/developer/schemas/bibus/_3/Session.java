// Stand-in for the service bus schema's content object Session (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class Session extends BaseClass {
	private static org.apache.axis.description.TypeDesc typeDesc =
		new org.apache.axis.description.TypeDesc(Session.class, true);

	static {
		typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "session"));
	}

	public static org.apache.axis.description.TypeDesc getTypeDesc() {
		return typeDesc;
	}

	private UserCapabilityEnumArrayProp userCapabilities;

	public Session() {
	}

	public UserCapabilityEnumArrayProp getUserCapabilities() {
		return userCapabilities;
	}

	public void setUserCapabilities(UserCapabilityEnumArrayProp userCapabilities) {
		this.userCapabilities = userCapabilities;
	}
}
