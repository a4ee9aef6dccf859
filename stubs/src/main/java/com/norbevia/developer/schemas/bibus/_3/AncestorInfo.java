// Stand-in for the service bus schema's bean AncestorInfo (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

/**
 * Unlike an Axis-generated bean, this stub has no equals or hashCode, so two AncestorInfo objects
 * compare by identity.
 */
public class AncestorInfo {
	private ClassEnum objectClass;
	private String searchPath;

	public AncestorInfo() {
	}

	public ClassEnum getObjectClass() {
		return objectClass;
	}

	public void setObjectClass(ClassEnum objectClass) {
		this.objectClass = objectClass;
	}

	public String getSearchPath() {
		return searchPath;
	}

	public void setSearchPath(String searchPath) {
		this.searchPath = searchPath;
	}
}
