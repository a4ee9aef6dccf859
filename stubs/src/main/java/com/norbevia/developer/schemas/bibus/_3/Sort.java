// Stand-in for the service bus schema's bean Sort (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class Sort {
	private OrderEnum order;
	private PropEnum propName;

	public Sort() {
	}

	public void setOrder(OrderEnum order) {
		this.order = order;
	}

	public void setPropName(PropEnum propName) {
		this.propName = propName;
	}
}
