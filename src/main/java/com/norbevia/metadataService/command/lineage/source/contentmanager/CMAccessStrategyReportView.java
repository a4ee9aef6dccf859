package com.norbevia.metadataService.command.lineage.source.contentmanager;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.metadataService.command.lineage.adapters.response.CMLineageObject;
import com.norbevia.metadataService.sources.contentmanager.CMObject;
import com.norbevia.metadataService.sources.contentmanager.CMQuery;

/**
 * Class gives access to Content Manager objects and properties in the context of
 * a "ReportView" as the starting point.
 *
 */
public class CMAccessStrategyReportView extends CMAccessStrategyBaseReport
{
	/**
	 * Must include base, which getAuthoredReportObj reads to find the viewed report.
	 */
	static PropEnum[] reportViewProps = CMLineageObject.getUIClassQueryProps(new PropEnum[] { PropEnum.base });
	/**
	 * No initializers: both fields are filled while the base constructor runs, and an initializer
	 * would clear them afterwards.
	 */
	CMObject m_cmReportView;
	CMObject m_cmAuthoredReport;
	
	public CMAccessStrategyReportView(String reportViewSearchPath, CMQuery cmQueryHelper) 
	{
		super(reportViewSearchPath, cmQueryHelper);
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.metadataService.command.lineage.source.contentmanager.CMAccessStrategyBaseReport#getBaseReportObj()
	 */
	@Override
	protected CMObject getBaseReportObj() 
	{
		if (m_cmReportView == null)
		{
			// query content manager for the report view object
			m_cmReportView = getQueryHelper().querySingleObj(getSearchPath(), reportViewProps);
		}
		return m_cmReportView;
	}
	
	/**
	 * Get the authored report object from the base of the view.
	 * @return authored report object - the base of the report view.
	 */
	@Override
	public CMObject getAuthoredReportObj()
	{
		if (m_cmAuthoredReport == null)
		{
			// Follows the view's base reference; the authored report is queried with reportProps,
			// not reportViewProps.
			String reportSearchPath = getBaseReportObj().getRefObjPropValue(PropEnum.base, PropEnum.searchPath);
			m_cmAuthoredReport = getQueryHelper().querySingleObj( reportSearchPath, reportProps);
		}
		return m_cmAuthoredReport;
	}
}
