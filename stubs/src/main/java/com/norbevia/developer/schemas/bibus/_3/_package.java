// Stand-in for the service bus schema's content object package (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

/**
 * This stub keeps three package properties, whereas the schema's package bean has many more.
 */
public class _package extends BaseClass {
	private static org.apache.axis.description.TypeDesc typeDesc =
		new org.apache.axis.description.TypeDesc(_package.class, true);

	static {
		typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "package"));
	}

	public static org.apache.axis.description.TypeDesc getTypeDesc() {
		return typeDesc;
	}

	private StringProp routingServerGroup;
	private StringArrayProp routingHints;
	private UserCapabilityEnumArrayProp effectiveUserCapabilities;

	public _package() {
	}

	public StringProp getRoutingServerGroup() {
		return routingServerGroup;
	}

	public void setRoutingServerGroup(StringProp routingServerGroup) {
		this.routingServerGroup = routingServerGroup;
	}

	public StringArrayProp getRoutingHints() {
		return routingHints;
	}

	public void setRoutingHints(StringArrayProp routingHints) {
		this.routingHints = routingHints;
	}

	public UserCapabilityEnumArrayProp getEffectiveUserCapabilities() {
		return effectiveUserCapabilities;
	}

	public void setEffectiveUserCapabilities(UserCapabilityEnumArrayProp effectiveUserCapabilities) {
		this.effectiveUserCapabilities = effectiveUserCapabilities;
	}
}
