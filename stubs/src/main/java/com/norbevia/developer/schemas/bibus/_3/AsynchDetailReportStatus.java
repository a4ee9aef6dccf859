// Stand-in for the service bus schema's bean AsynchDetailReportStatus (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class AsynchDetailReportStatus extends AsynchDetail {
	private AsynchDetailReportStatusEnum status;

	public AsynchDetailReportStatus() {
	}

	public AsynchDetailReportStatusEnum getStatus() {
		return status;
	}

	public void setStatus(AsynchDetailReportStatusEnum status) {
		this.status = status;
	}
}
