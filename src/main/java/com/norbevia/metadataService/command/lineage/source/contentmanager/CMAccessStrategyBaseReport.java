package com.norbevia.metadataService.command.lineage.source.contentmanager;

import com.norbevia.developer.schemas.bibus._3.BaseReport;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.metadataService.command.lineage.adapters.response.CMLineageObject;
import com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject;
import com.norbevia.metadataService.sources.contentmanager.CMObject;
import com.norbevia.metadataService.sources.contentmanager.CMQuery;
import com.norbevia.metadataService.sources.contentmanager.SearchPathMap;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.metadataService.util.logging.MDSRVLogUtil;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Vector;

/**
 * Base class for report access strategies.  Strategies access Content Manager
 * Objects and Properties in the context of a "Report" as the starting point.
 * 
 * 
 */
public abstract class CMAccessStrategyBaseReport  implements ICMAccess
{
	private CMQuery m_queryHelper;
	private CMAccessStrategyModel m_modelStrategy; // TODO multiple models
	protected SearchPathMap m_searchPathMap;
	private String m_searchPath;
	LinkedHashSet<CMLineageObject> m_lineageObjects;
	private CMLineageObject m_lineageObject;

	/**
	 * Shared with subclasses for querying the authored report; adds the package and model
	 * properties to the UI-class set.
	 */
	static PropEnum[] reportProps = CMLineageObject.getUIClassQueryProps(new PropEnum[] { PropEnum.metadataModelPackage, PropEnum.metadataModel, PropEnum.packageBase });
	
	// implementaion of the interface
    /*
     * (non-Javadoc)
     * @see com.norbevia.metadataService.command.lineage.source.contentmanager.ICMAccess#update(java.lang.String[])
     */
    @Override
	public void update (String[] searchPaths)
	{
		// TODO accomodate Multiple models
		// create a package for the report
		for (int searchPathsIdx = 0; m_modelStrategy == null && searchPathsIdx < searchPaths.length; searchPathsIdx++)
		{
			// Only the first search path that is not the report itself becomes the model, and the
			// loop stops once m_modelStrategy is set. An empty array leaves it null, so
			// getContextObject and getLineageObjects then throw.
			String searchPath = searchPaths[searchPathsIdx];
			
			// don't create a package model for a self reference
			if (!searchPath.equals(getAuthoredReportObj().getSearchPath()))
			{
				// This constructor throws when the model is not found, so a bad path aborts update
				// rather than being skipped.
				m_modelStrategy = new CMAccessStrategyModel(searchPath, m_queryHelper); // use the new model to do the call back
				
				// register the model in the map so it can be looked up by its search path
				m_searchPathMap.registerCMObj(m_modelStrategy.getMetadataSourceObject(), m_modelStrategy.getPackageLineageObject());
				// Hang the package under the report so the report lineage object leads to the
				// model.
				m_lineageObject.addChild (m_modelStrategy.getPackageLineageObject());
			}
		}
	}
	
	/**
	 * Called from this class's constructor before subclass fields are initialized, so
	 * implementations may rely only on getSearchPath and getQueryHelper, which are already set.
	 */
	protected abstract CMObject getBaseReportObj();

	protected CMObject getAuthoredReportObj()
	{
		return getBaseReportObj();
	}

	protected String getSearchPath()
	{
    	return m_searchPath;
	}
	
	protected CMQuery getQueryHelper()
	{
		return m_queryHelper;
	}
	
	protected CMLineageObject getLineageObject()
	{
		return m_lineageObject;
	}
	
	/**
	 * Create a base for accessing a report referenced by the specified content manager search path.
	 * 
	 * @param reportSearchPath search path for the report in the CM
	 * @param cmQueryHelper used to access the report
	 */
	public CMAccessStrategyBaseReport(String reportSearchPath, CMQuery cmQueryHelper)
	{
		// These two must be assigned before getBaseReportObj runs below, because subclasses read
		// them there.
		m_searchPath = reportSearchPath;
		m_queryHelper = cmQueryHelper;
		m_searchPathMap = new SearchPathMap(cmQueryHelper); // maps search paths to lineage objects
		
		/*
		 * Add lineage objects as children to this, so the reporting
		 * can unite them as needed. TODO multiple models
		 */
		m_lineageObjects = new LinkedHashSet<CMLineageObject>();
		
		// An unknown report path yields null here and fails early with a client error.
		CMObject baseReport = getBaseReportObj();
        if (baseReport == null)
        {
            throw new MDSRVException (MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_LIN_InvalidCMSearchPath,
                    reportSearchPath);
        }
        // create the report lineage object from the authored report object
        CMObject authoredReportObj = getAuthoredReportObj();
		// Built from the authored report, which for a report view is the view's base, not the view
		// itself.
		m_lineageObject = new CMLineageObject(BaseReport.class, authoredReportObj);
		
		// add the report itself to the search path map so it can be found as a context object...
		m_searchPathMap.registerCMObj(authoredReportObj, m_lineageObject);
		
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.metadataService.command.lineage.source.contentmanager.ICMAccess#getContextObject(com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject)
	 */
	@Override
	public CMLineageObject getContextObject(IMfwLineageObject lineageObj)
	{
        String searchPath = lineageObj.getSourceSearchPath();
        
        // Without a model from update there is no context to offer, so this throws.
        if (null != m_modelStrategy)
        {
        	// for now always commit to the single model (vs multple models for reports)
        	CMLineageObject lineageObject;
        	
        	// if context was not specified then use the model. 
        	// the search path should be set by calls to populate it...
	        if (null != searchPath)
	        {
	        	// try the search map
	        	lineageObject = ((CMLineageObject)m_searchPathMap.find(searchPath));
	        }
	        else
	        {
	        	lineageObject = m_modelStrategy.getPackageLineageObject();
	        }
	        
	        if (lineageObject == null) // TODO throw ??
	        {
	        	// A path missing from the map is logged and falls back to the package instead of
	        	// failing.
	        	MDSRVLogUtil.getLogUtilInstance().unexpectedSituation("ContentManagerLineageStrategyReport::handle Unexpectedly received the following search path: " + searchPath + " which could not be lcoated in the map");
	        	lineageObject = m_modelStrategy.getPackageLineageObject();
	        }
        
			return lineageObject;
        }
        else
        {
        	throw new MDSRVException (MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_LIN_ModelConnectError,
        			m_searchPath);
        }
	}
		
	/*
	 * (non-Javadoc)
	 * @see com.norbevia.metadataService.command.lineage.source.contentmanager.ICMAccess#getMetadataSourceObject()
	 */
	@Override
	public CMObject getMetadataSourceObject()
	{
		return getAuthoredReportObj();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norbevia.metadataService.command.lineage.source.contentmanager.ICMAccess#getLineageObjects()
	 */
	@Override
	public Collection<ILineageObject> getLineageObjects()
	{
		if (m_modelStrategy != null)
		{
			// just return the report and package. The rest are hung off the package
			Vector<ILineageObject> lineageObjsVector = new Vector<ILineageObject>();
			
			lineageObjsVector.add(m_lineageObject);
			CMLineageObject packageLineageObject = m_modelStrategy.getPackageLineageObject();
			lineageObjsVector.add(packageLineageObject);
			return lineageObjsVector;
		}
		else
		{
        	throw new MDSRVException (MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_LIN_ModelConnectError,
        			m_searchPath);
		}
	}
}
