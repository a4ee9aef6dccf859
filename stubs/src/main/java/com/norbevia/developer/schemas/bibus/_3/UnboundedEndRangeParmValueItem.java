// Stand-in for the service bus schema's bean UnboundedEndRangeParmValueItem (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class UnboundedEndRangeParmValueItem extends ParmValueItem {
	private SimpleParmValueItem start;

	public UnboundedEndRangeParmValueItem() {
	}

	public SimpleParmValueItem getStart() {
		return start;
	}

	public void setStart(SimpleParmValueItem start) {
		this.start = start;
	}
}
