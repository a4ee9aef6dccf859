// Stand-in for the service bus schema's bean AsynchDetailUnstructuredData (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class AsynchDetailUnstructuredData extends AsynchDetail {
	private static org.apache.axis.description.TypeDesc typeDesc =
		new org.apache.axis.description.TypeDesc(AsynchDetailUnstructuredData.class, true);

	static {
		// Only the XML type is set on the type description, while an Axis-generated bean also
		// lists its element fields.
		typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "asynchDetailUnstructuredData"));
	}

	public static org.apache.axis.description.TypeDesc getTypeDesc() {
		return typeDesc;
	}

	public AsynchDetailUnstructuredData() {
	}
}
