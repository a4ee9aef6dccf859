// Stand-in for the service bus schema's content object Configuration (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class Configuration extends BaseClass {
	private AnyTypeProp advancedSettings;

	public Configuration() {
	}

	public AnyTypeProp getAdvancedSettings() {
		return advancedSettings;
	}

	public void setAdvancedSettings(AnyTypeProp advancedSettings) {
		this.advancedSettings = advancedSettings;
	}
}
