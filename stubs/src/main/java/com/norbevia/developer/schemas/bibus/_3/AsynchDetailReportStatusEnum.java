// Stand-in for the service bus schema's enumeration AsynchDetailReportStatusEnum (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class AsynchDetailReportStatusEnum {
	public static final AsynchDetailReportStatusEnum responseReady = new AsynchDetailReportStatusEnum("responseReady");

	private final String value;

	private AsynchDetailReportStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
