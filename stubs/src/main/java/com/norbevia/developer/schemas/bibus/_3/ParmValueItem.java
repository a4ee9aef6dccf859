// Stand-in for the service bus schema's parameter value item base ParmValueItem (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class ParmValueItem {
	public ParmValueItem() {
	}
}
