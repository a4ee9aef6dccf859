// Stand-in for the service bus schema's content object DataSourceCredential (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class DataSourceCredential extends BaseClass {
	private MultilingualTokenProp name;
	private StringProp dataSourceConnectionName;
	private StringProp dataSourceName;
	private AnyTypeProp credentials;

	public DataSourceCredential() {
	}

	public MultilingualTokenProp getName() {
		return name;
	}

	public void setName(MultilingualTokenProp name) {
		this.name = name;
	}

	public StringProp getDataSourceConnectionName() {
		return dataSourceConnectionName;
	}

	public void setDataSourceConnectionName(StringProp dataSourceConnectionName) {
		this.dataSourceConnectionName = dataSourceConnectionName;
	}

	public StringProp getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(StringProp dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public AnyTypeProp getCredentials() {
		return credentials;
	}

	public void setCredentials(AnyTypeProp credentials) {
		this.credentials = credentials;
	}
}
