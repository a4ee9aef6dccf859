// Stand-in for the service bus schema's bean ReportServiceMetadataSpecification (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class ReportServiceMetadataSpecification extends AsynchSpecification {
	public ReportServiceMetadataSpecification() {
	}
}
