// Stand-in for the service bus schema's content object Output (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

/**
 * This stub keeps only format, data and ancestors out of the schema's output properties.
 */
public class Output extends BaseClass {
	private static org.apache.axis.description.TypeDesc typeDesc =
		new org.apache.axis.description.TypeDesc(Output.class, true);

	static {
		typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "output"));
	}

	public static org.apache.axis.description.TypeDesc getTypeDesc() {
		return typeDesc;
	}

	private NmtokenProp format;
	private Base64BinaryMIMEProp data;
	private AncestorInfoArrayProp ancestors;

	public Output() {
	}

	public NmtokenProp getFormat() {
		return format;
	}

	public void setFormat(NmtokenProp format) {
		this.format = format;
	}

	public Base64BinaryMIMEProp getData() {
		return data;
	}

	public void setData(Base64BinaryMIMEProp data) {
		this.data = data;
	}

	public AncestorInfoArrayProp getAncestors() {
		return ancestors;
	}

	public void setAncestors(AncestorInfoArrayProp ancestors) {
		this.ancestors = ancestors;
	}
}
