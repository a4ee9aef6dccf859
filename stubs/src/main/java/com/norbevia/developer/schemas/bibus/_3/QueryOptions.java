// Stand-in for the service bus schema's bean QueryOptions (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

import java.math.BigInteger;

/**
 * In this stub the fields can only be set, since it has no getters, whereas the schema's bean has
 * a getter for each field.
 */
public class QueryOptions {
	private EncodingEnum dataEncoding;
	private BigInteger maxDataBytes;
	private BigInteger maxObjects;
	private String permission;
	private BigInteger skipDataBytes;
	private boolean schemaInfo;
	private BigInteger skipObjects;

	public QueryOptions() {
	}

	// Callers pass (EncodingEnum.MIME, null, null, null, null, false, null, null); the last argument is not kept.
	public QueryOptions(EncodingEnum dataEncoding, BigInteger maxDataBytes, BigInteger maxObjects, String permission,
			BigInteger skipDataBytes, boolean schemaInfo, BigInteger skipObjects, Object unused) {
		this.dataEncoding = dataEncoding;
		this.maxDataBytes = maxDataBytes;
		this.maxObjects = maxObjects;
		this.permission = permission;
		this.skipDataBytes = skipDataBytes;
		this.schemaInfo = schemaInfo;
		this.skipObjects = skipObjects;
	}

	public void setDataEncoding(EncodingEnum dataEncoding) {
		this.dataEncoding = dataEncoding;
	}

	public void setMaxDataBytes(BigInteger maxDataBytes) {
		this.maxDataBytes = maxDataBytes;
	}

	public void setMaxObjects(BigInteger maxObjects) {
		this.maxObjects = maxObjects;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	public void setSkipDataBytes(BigInteger skipDataBytes) {
		this.skipDataBytes = skipDataBytes;
	}

	public void setSchemaInfo(boolean schemaInfo) {
		this.schemaInfo = schemaInfo;
	}

	public void setSkipObjects(BigInteger skipObjects) {
		this.skipObjects = skipObjects;
	}
}
