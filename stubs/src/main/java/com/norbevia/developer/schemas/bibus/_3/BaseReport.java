// Stand-in for the service bus schema's content object BaseReport (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class BaseReport extends BaseClass {
	private static org.apache.axis.description.TypeDesc typeDesc =
		new org.apache.axis.description.TypeDesc(BaseReport.class, true);

	static {
		typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "baseReport"));
	}

	public static org.apache.axis.description.TypeDesc getTypeDesc() {
		return typeDesc;
	}

	public BaseReport() {
	}
}
