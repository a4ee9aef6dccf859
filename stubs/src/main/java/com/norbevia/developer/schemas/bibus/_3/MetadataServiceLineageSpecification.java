// Stand-in for the service bus schema's bean MetadataServiceLineageSpecification (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class MetadataServiceLineageSpecification extends AsynchSpecification {
	public MetadataServiceLineageSpecification() {
	}
}
