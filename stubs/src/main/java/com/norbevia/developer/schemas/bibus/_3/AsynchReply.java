// Stand-in for the service bus schema's bean AsynchReply (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class AsynchReply {
	private static org.apache.axis.description.TypeDesc typeDesc =
		new org.apache.axis.description.TypeDesc(AsynchReply.class, true);

	static {
		// Only the XML type is set, so the type description has no entries for status,
		// primaryRequest and details, which an Axis-generated bean adds.
		typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "asynchReply"));
	}

	public static org.apache.axis.description.TypeDesc getTypeDesc() {
		return typeDesc;
	}

	private AsynchReplyStatusEnum status;
	private AsynchRequest primaryRequest;
	private AsynchDetail[] details;

	public AsynchReply() {
	}

	public AsynchReplyStatusEnum getStatus() {
		return status;
	}

	public void setStatus(AsynchReplyStatusEnum status) {
		this.status = status;
	}

	public AsynchRequest getPrimaryRequest() {
		return primaryRequest;
	}

	public void setPrimaryRequest(AsynchRequest primaryRequest) {
		this.primaryRequest = primaryRequest;
	}

	public AsynchDetail[] getDetails() {
		return details;
	}

	public void setDetails(AsynchDetail[] details) {
		this.details = details;
	}
}
