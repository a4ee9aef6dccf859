// Stand-in for the service bus schema's bean AddOptions (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

/**
 * Unlike an Axis-generated bean, this stub has no equals or hashCode, so two AddOptions compare by
 * identity.
 */
public class AddOptions {
	private UpdateActionEnum updateAction;
	private PropEnum[] returnProperties;

	public AddOptions() {
	}

	public void setUpdateAction(UpdateActionEnum updateAction) {
		this.updateAction = updateAction;
	}

	public PropEnum[] getReturnProperties() {
		return returnProperties;
	}

	public void setReturnProperties(PropEnum[] returnProperties) {
		this.returnProperties = returnProperties;
	}
}
