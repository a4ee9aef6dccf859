// Stand-in for the service bus schema's bean AsynchDetailMIMEAttachment (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class AsynchDetailMIMEAttachment extends AsynchDetail {
	private static org.apache.axis.description.TypeDesc typeDesc =
		new org.apache.axis.description.TypeDesc(AsynchDetailMIMEAttachment.class, true);

	static {
		// Only the XML type is registered, so the type description lists no data field, unlike an
		// Axis-generated bean, which adds one per element.
		typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "asynchDetailMIMEAttachment"));
	}

	public static org.apache.axis.description.TypeDesc getTypeDesc() {
		return typeDesc;
	}

	private byte[] data;

	public AsynchDetailMIMEAttachment() {
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
