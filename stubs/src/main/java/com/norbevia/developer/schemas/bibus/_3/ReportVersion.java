// Stand-in for the service bus schema's content object ReportVersion (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class ReportVersion extends BaseClass {
	private static org.apache.axis.description.TypeDesc typeDesc =
		new org.apache.axis.description.TypeDesc(ReportVersion.class, true);

	static {
		typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "reportVersion"));
	}

	public static org.apache.axis.description.TypeDesc getTypeDesc() {
		return typeDesc;
	}

	private AncestorInfoArrayProp ancestors;

	public ReportVersion() {
	}

	public AncestorInfoArrayProp getAncestors() {
		return ancestors;
	}

	public void setAncestors(AncestorInfoArrayProp ancestors) {
		this.ancestors = ancestors;
	}
}
