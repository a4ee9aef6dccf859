/*
 * Starts lineage access from a report output. The constructor looks up the output, requires its
 * parent to be a report version, and wraps a report version strategy built from that parent's
 * search path. Each interface method then forwards to that strategy, which forwards again to a
 * report or report view strategy. An output therefore resolves through version, report and model
 * in that order, and update() must still run before the context or lineage objects are read.
 */
package com.norbevia.metadataService.command.lineage.source.contentmanager;

import com.norbevia.developer.schemas.bibus._3.ReportVersion;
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
 * a "ReportVersionOutput" as the starting point.
 * 
 * 
 */
public class CMAccessStrategyReportVersionOutput implements ICMAccess
{
	/**
	 * This is the only state. It is set once in the constructor, which throws instead of leaving
	 * it null.
	 */
	CMAccessStrategyReportVersion m_reportVersionStrategy;
		
	public CMAccessStrategyReportVersionOutput(String reportOutputSearchPath, CMQuery cmQueryHelper)
	{
		CMObject cmReportOutput = cmQueryHelper.querySingleObj(reportOutputSearchPath, CMLineageObject.baseClassQueryProps);
		// Every lookup failure in this constructor uses the model connect error code with the
		// output's search path, not the parent's.
		if (cmReportOutput == null)
		{
			throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_LIN_ModelConnectError, reportOutputSearchPath);
		}
		
		
		// make sure that the parent is a ReportVersion
		CMObject cmParent = cmReportOutput.getParent();
		if (cmParent == null)
		{
			throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_LIN_ModelConnectError, reportOutputSearchPath);
		}

		// An output whose direct parent is anything other than a report version is rejected, and
		// no further walking up the tree is tried.
		if (cmParent.isAxisType(ReportVersion.class))
		{
			// Any failure lower down, such as an unrecognised report type, surfaces from this
			// nested constructor carrying the version's search path instead.
			m_reportVersionStrategy = new CMAccessStrategyReportVersion(cmParent.getSearchPath(), cmQueryHelper);
		}
		else
		{
			/// bad parent !?!
			throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_LIN_ModelConnectError, reportOutputSearchPath);
		}
	}

		
	/*
	 * (non-Javadoc)
	 * @see com.norbevia.metadataService.command.lineage.source.contentmanager.ICMAccess#getMetadataSourceObject()
	 */
	@Override
	public CMObject getMetadataSourceObject()
	{
		// Through the report strategy this resolves to the authored report object, not the output
		// or the version.
		return m_reportVersionStrategy.getMetadataSourceObject();
	}
	
/*
 * (non-Javadoc)
 * @see com.norbevia.metadataService.command.lineage.source.contentmanager.ICMAccess#getContextObject(com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject)
 */
	@Override
	public CMLineageObject getContextObject(IMfwLineageObject lineageObj)
	{
		// As with the version strategy, this throws until update() has found a model.
		return m_reportVersionStrategy.getContextObject(lineageObj);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norbevia.metadataService.command.lineage.source.contentmanager.ICMAccess#update(java.lang.String[])
	 */
	@Override
	public void update(String[] searchPaths)
	{
		// The paths pass unchanged through the version strategy to the base report strategy, which
		// picks the model.
		m_reportVersionStrategy.update(searchPaths);
	}
	/*
	 * (non-Javadoc)
	 * @see com.norbevia.metadataService.command.lineage.source.contentmanager.ICMAccess#getLineageObjects()
	 */
	@Override
	public Collection<ILineageObject> getLineageObjects()
	{
		// just return the report and package. The rest are hung off the package
		return m_reportVersionStrategy.getLineageObjects();
	}
	
}
