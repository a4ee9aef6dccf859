// Stand-in for the service bus schema's bean XmlEncodedXML (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class XmlEncodedXML {
	private static org.apache.axis.description.TypeDesc typeDesc =
		new org.apache.axis.description.TypeDesc(XmlEncodedXML.class, true);

	static {
		typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "xmlEncodedXML"));
	}

	public static org.apache.axis.description.TypeDesc getTypeDesc() {
		return typeDesc;
	}

	private String _value;

	public XmlEncodedXML(String _value) {
		this._value = _value;
	}

	// The XML text itself.
	public String toString() {
		return _value;
	}
}
