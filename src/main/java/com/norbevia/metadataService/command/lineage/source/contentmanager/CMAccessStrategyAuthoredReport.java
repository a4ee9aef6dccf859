package com.norbevia.metadataService.command.lineage.source.contentmanager;

import com.norbevia.metadataService.sources.contentmanager.CMObject;
import com.norbevia.metadataService.sources.contentmanager.CMQuery;

/**
 * Class gives access to Content Manager objects and properties in the context of a "Report" as the starting point.
 * 
 * 
 */
public class CMAccessStrategyAuthoredReport extends CMAccessStrategyBaseReport
{
	/**
	 * Has no initializer: the base constructor fills it through getBaseReportObj, and an explicit
	 * initializer would run afterwards and clear it.
	 */
	CMObject m_cmAuthoredReportObj;
	
	public CMAccessStrategyAuthoredReport(String reportSearchPath, CMQuery cmQueryHelper) 
	{
		super(reportSearchPath, cmQueryHelper);
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.metadataService.command.lineage.source.contentmanager.CMAccessStrategyBaseReport#getAuthoredReportObj()
	 */
	@Override
	protected CMObject getAuthoredReportObj() 
	{
		return getBaseReportObj(); // the authored report is its own base report
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norbevia.metadataService.command.lineage.source.contentmanager.CMAccessStrategyBaseReport#getBaseReportObj()
	 */
	@Override
	protected CMObject getBaseReportObj()
	{
		// Queried once and then reused; a null result is queried again on the next call.
		if (m_cmAuthoredReportObj == null)
		{
				// query content manager for the report object
			m_cmAuthoredReportObj = getQueryHelper().querySingleObj(getSearchPath(), reportProps);
		}
		return m_cmAuthoredReportObj;
		
	}

}
