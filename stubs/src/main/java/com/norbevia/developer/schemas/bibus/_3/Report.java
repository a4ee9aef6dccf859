// Stand-in for the service bus schema's content object Report (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

/**
 * This stub keeps only three of the schema's report properties.
 */
public class Report extends BaseClass {
	private static org.apache.axis.description.TypeDesc typeDesc =
		new org.apache.axis.description.TypeDesc(Report.class, true);

	static {
		typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "report"));
	}

	public static org.apache.axis.description.TypeDesc getTypeDesc() {
		return typeDesc;
	}

	private BaseClassArrayProp metadataModel;
	private BaseClassArrayProp metadataModelPackage;
	private AnyTypeProp specification;

	public Report() {
	}

	public BaseClassArrayProp getMetadataModel() {
		return metadataModel;
	}

	public void setMetadataModel(BaseClassArrayProp metadataModel) {
		this.metadataModel = metadataModel;
	}

	public BaseClassArrayProp getMetadataModelPackage() {
		return metadataModelPackage;
	}

	public void setMetadataModelPackage(BaseClassArrayProp metadataModelPackage) {
		this.metadataModelPackage = metadataModelPackage;
	}

	public AnyTypeProp getSpecification() {
		return specification;
	}

	public void setSpecification(AnyTypeProp specification) {
		this.specification = specification;
	}
}
