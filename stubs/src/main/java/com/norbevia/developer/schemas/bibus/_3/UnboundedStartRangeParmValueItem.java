// Stand-in for the service bus schema's bean UnboundedStartRangeParmValueItem (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class UnboundedStartRangeParmValueItem extends ParmValueItem {
	private SimpleParmValueItem end;

	public UnboundedStartRangeParmValueItem() {
	}

	public SimpleParmValueItem getEnd() {
		return end;
	}

	public void setEnd(SimpleParmValueItem end) {
		this.end = end;
	}
}
