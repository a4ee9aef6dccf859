// Stand-in for the service bus schema's option base Option (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class Option {
	private static org.apache.axis.description.TypeDesc typeDesc =
		new org.apache.axis.description.TypeDesc(Option.class, true);

	static {
		typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "option"));
	}

	public static org.apache.axis.description.TypeDesc getTypeDesc() {
		return typeDesc;
	}

	public Option() {
	}
}
