// Stand-in for the service bus schema's bean AsynchDetailReportMetadata (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class AsynchDetailReportMetadata extends AsynchDetail {
	private XmlEncodedXML metadata;

	public AsynchDetailReportMetadata() {
	}

	public XmlEncodedXML getMetadata() {
		return metadata;
	}

	public void setMetadata(XmlEncodedXML metadata) {
		this.metadata = metadata;
	}
}
