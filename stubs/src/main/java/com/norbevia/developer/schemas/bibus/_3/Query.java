// Stand-in for the service bus schema's content object Query (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class Query extends BaseClass {
	private static org.apache.axis.description.TypeDesc typeDesc =
		new org.apache.axis.description.TypeDesc(Query.class, true);

	static {
		typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "query"));
	}

	public static org.apache.axis.description.TypeDesc getTypeDesc() {
		return typeDesc;
	}

	public Query() {
	}
}
