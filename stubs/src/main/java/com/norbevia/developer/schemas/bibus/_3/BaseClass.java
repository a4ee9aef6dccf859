// Stand-in for the service bus schema's content object base BaseClass (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class BaseClass {
	private StringProp searchPath;
	private StringProp storeID;
	private TokenProp defaultName;
	private ClassEnumProp objectClass;

	public BaseClass() {
	}

	public StringProp getSearchPath() {
		return searchPath;
	}

	public void setSearchPath(StringProp searchPath) {
		this.searchPath = searchPath;
	}

	public StringProp getStoreID() {
		return storeID;
	}

	public void setStoreID(StringProp storeID) {
		this.storeID = storeID;
	}

	// Callers read the name as text (LineageRequestBean) and set it as a TokenProp (PersonalDataConvertor).
	public String getDefaultName() {
		return defaultName == null ? null : defaultName.getValue();
	}

	public void setDefaultName(TokenProp defaultName) {
		this.defaultName = defaultName;
	}

	public ClassEnumProp getObjectClass() {
		return objectClass;
	}

	public void setObjectClass(ClassEnumProp objectClass) {
		this.objectClass = objectClass;
	}
}
