// Stand-in for the service bus schema's bean HierarchicalParmValueItem (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class HierarchicalParmValueItem extends ParmValueItem {
	private SimpleParmValueItem value;
	private HierarchicalParmValueItem[] subNodes;

	public HierarchicalParmValueItem() {
	}

	public SimpleParmValueItem getValue() {
		return value;
	}

	public void setValue(SimpleParmValueItem value) {
		this.value = value;
	}

	public HierarchicalParmValueItem[] getSubNodes() {
		return subNodes;
	}

	public void setSubNodes(HierarchicalParmValueItem[] subNodes) {
		this.subNodes = subNodes;
	}
}
