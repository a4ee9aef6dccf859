// Stand-in for the service bus schema's content object Model (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class Model extends BaseClass {
	private static org.apache.axis.description.TypeDesc typeDesc =
		new org.apache.axis.description.TypeDesc(Model.class, true);

	static {
		typeDesc.setXmlType(new javax.xml.namespace.QName("http://developer.norbevia.com/schemas/bibus/3/", "model"));
	}

	public static org.apache.axis.description.TypeDesc getTypeDesc() {
		return typeDesc;
	}

	private AnyTypeMIMEProp model;
	private OptionArrayProp options;

	public Model() {
	}

	public AnyTypeMIMEProp getModel() {
		return model;
	}

	public void setModel(AnyTypeMIMEProp model) {
		this.model = model;
	}

	public OptionArrayProp getOptions() {
		return options;
	}

	public void setOptions(OptionArrayProp options) {
		this.options = options;
	}
}
