/*
 * Feeds the technical view page from a lineage request bean. It reads the report path, package
 * path and a JavaScript form from the bean's merged lineage response, and builds a JavaScript
 * object literal of localized labels through the bean's getMessage.
 */
package com.norbevia.metadataService.ui.jsp.beans;

import com.norbevia.metadataService.ui.jsp.beans.response.LineageResponseHelper;

public class TechViewHelper {
	private String TECHVIEW_JSP_PROPERTIESFOR = "MSR_UI_technicalview_jsp_properties_for";
	private String TECHVIEW_JSP_REPORT = "MSR_UI_technicalview_jsp_report";
	private String TECHVIEW_JSP_PACKAGE = "MSR_UI_technicalview_jsp_package";
	private String TECHVIEW_JSP_DATASOURCES = "MSR_UI_technicalview_jsp_dataSources";
	private LineageResponseHelper m_mergedLineageResponse;
	private LineageRequestBean m_lineageHelper;

	public TechViewHelper(LineageRequestBean lineageHelper) {
		m_lineageHelper = lineageHelper;
		// Fetched once at construction; every getter reuses this reference.
		m_mergedLineageResponse = m_lineageHelper.getMergedLineageResponse();
	}
	public String getReportPath() {
		return m_mergedLineageResponse.getReportPath();
	}
	public String getPackagePath() {
		return m_mergedLineageResponse.getPackagePath();
	}

	public String getTechViewLocalizedStringMap() {
		// Produces text such as {properties_for:'…', report:'…', package:'…', datasources:'…'}.
		// Values are inserted inside single quotes without escaping.
		StringBuffer buffer = new StringBuffer();
		buffer.append("{");

		buffer.append("properties_for:'");
		// The literal "$$" is passed as the message parameter, so the label holds "$$" wherever
		// that parameter goes.
		buffer.append(m_lineageHelper.getMessage(TECHVIEW_JSP_PROPERTIESFOR, "$$"));
		buffer.append("', report:'");
		buffer.append(m_lineageHelper.getMessage(TECHVIEW_JSP_REPORT));
		buffer.append("', package:'");
		buffer.append(m_lineageHelper.getMessage(TECHVIEW_JSP_PACKAGE));
		buffer.append("', datasources:'");
		buffer.append(m_lineageHelper.getMessage(TECHVIEW_JSP_DATASOURCES));
		buffer.append("'");

		buffer.append("}");
		return buffer.toString();
	}

	public String getJSRepresentation() {
		return m_mergedLineageResponse.toJavascript();
	}

}
