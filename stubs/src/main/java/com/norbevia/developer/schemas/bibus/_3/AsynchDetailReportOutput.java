// Stand-in for the service bus schema's bean AsynchDetailReportOutput (developer.schemas.bibus._3).
package com.norbevia.developer.schemas.bibus._3;

public class AsynchDetailReportOutput extends AsynchDetail {
	private String[] outputPages;

	public AsynchDetailReportOutput() {
	}

	public String[] getOutputPages() {
		return outputPages;
	}

	public void setOutputPages(String[] outputPages) {
		this.outputPages = outputPages;
	}
}
