/*
 * Starts lineage access from a report version in the CM. The constructor loads the version, checks
 * its parent, and builds a report or report view strategy for that parent. Every interface call is
 * then delegated to that inner strategy. Call update() before getContextObject() or
 * getLineageObjects(), because the inner strategy throws until update() has connected a model. The
 * version property of the report version is copied onto the report lineage object so that the
 * output carries it.
 */
package com.norbevia.metadataService.command.lineage.source.contentmanager;

import com.norbevia.developer.schemas.bibus._3.Analysis;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.Query;
import com.norbevia.developer.schemas.bibus._3.Report;
import com.norbevia.developer.schemas.bibus._3.ReportView;
import com.norbevia.metadataService.command.lineage.adapters.response.CMLineageObject;
import com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject;
import com.norbevia.metadataService.sources.contentmanager.CMObject;
import com.norbevia.metadataService.sources.contentmanager.CMQuery;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;

import java.util.Collection;

/**
 * Class gives access to Content Manager objects and properties in the context of
 * a "ReportVersion" as the starting point.
 * 
 * 
 */
public class CMAccessStrategyReportVersion implements ICMAccess
{
	CMAccessStrategyBaseReport m_reportStrategy;
	CMObject m_cmReportVersion = null;
		
	public CMAccessStrategyReportVersion(String reportVersionSearchPath, CMQuery cmQueryHelper)
	{
		m_cmReportVersion = cmQueryHelper.querySingleObj(reportVersionSearchPath, CMLineageObject.baseClassQueryProps);
		// A null result means the search path matched nothing. It is reported with the model
		// connect error code, not an invalid path code.
		if (m_cmReportVersion == null)
		{
			throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_LIN_ModelConnectError, reportVersionSearchPath);
		}
		
		// Decide the strategy for creating the report which will get to the model.
		CMObject cmParent = m_cmReportVersion.getParent();
		// A version with no parent cannot reach a report or a model, so it fails with the same
		// error and search path as the lookup above.
		if (cmParent == null)
		{
			throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_LIN_ModelConnectError, reportVersionSearchPath);
		}
		
		// Report, Analysis and Query parents are treated as authored reports. For example, a
		// version under a Query uses the authored report strategy with the Query's search path.
		if (cmParent.isAxisType(Report.class) || cmParent.isAxisType(Analysis.class) || cmParent.isAxisType(Query.class))
		{
			m_reportStrategy = new CMAccessStrategyAuthoredReport(cmParent.getSearchPath(), cmQueryHelper);
		}
		else if (cmParent.isAxisType(ReportView.class))
		{
			// A report view parent needs the view strategy, which follows the view's base
			// reference to reach the authored report.
			m_reportStrategy = new CMAccessStrategyReportView(cmParent.getSearchPath(), cmQueryHelper);
		}
		else
		{
			/// bad parent !?!
			throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_LIN_ModelConnectError, reportVersionSearchPath);
		}
		
		// version of the version!
		CMLineageObject reportLineageObject = m_reportStrategy.getLineageObject();
		// This runs after the inner strategy's constructor has built and registered its report
		// lineage object. It adds the version value read from this report version as a version
		// property on that object.
		reportLineageObject.addProperty(PropEnum.version, m_cmReportVersion.getStringPropValue(PropEnum.version));
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.metadataService.command.lineage.source.contentmanager.ICMAccess#getContextObject(com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject)
	 */
	@Override
	public CMLineageObject getContextObject(IMfwLineageObject lineageObj)
	{
		// This throws from the base report strategy if update() has not yet connected a model.
		return m_reportStrategy.getContextObject(lineageObj);
	}
		
	/*
	 * (non-Javadoc)
	 * @see com.norbevia.metadataService.command.lineage.source.contentmanager.ICMAccess#getMetadataSourceObject()
	 */
	@Override
	public CMObject getMetadataSourceObject()
	{
		return m_reportStrategy.getMetadataSourceObject();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norbevia.metadataService.command.lineage.source.contentmanager.ICMAccess#getLineageObjects()
	 */
	@Override
	public Collection<ILineageObject> getLineageObjects()
	{
		// just return the report and package. The rest are hung off the package
		return m_reportStrategy.getLineageObjects();
	}
	/*
	 * (non-Javadoc)
	 * @see com.norbevia.metadataService.command.lineage.source.contentmanager.ICMAccess#update(java.lang.String[])
	 */
	@Override
	public void update(String[] searchPaths)
	{
		// The search paths are candidate models. The base strategy skips any path equal to the
		// authored report's own search path and keeps only the first other path.
		m_reportStrategy.update(searchPaths);
	}

	
}
