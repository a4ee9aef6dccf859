package com.norbevia.metadataService.command.lineage.source.contentmanager;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.UserCapabilityEnum;
import com.norbevia.developer.schemas.bibus._3._package;
import com.norbevia.metadataService.command.lineage.adapters.response.CMLineageObject;
import com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject;
import com.norbevia.metadataService.sources.contentmanager.CMObject;
import com.norbevia.metadataService.sources.contentmanager.CMQuery;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.metadataService.util.logging.MDSRVLogUtil;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;

/**
 * Class gives access to Content Manager objects and properties in the context of
 * a "Model" as the starting point.
 * 
 * 
 */
public class CMAccessStrategyModel implements ICMAccess
{
	/**
	 * Stays null when the parent package cannot be found; the constructor only logs that case.
	 */
	private CMLineageObject m_package;
	CMObject m_cmPackage = null;
	CMObject m_cmModel = null;

	// All package properties selected by CMLineageObjects
	protected static final PropEnum[] packageProps = CMLineageObject.getUIClassQueryProps(new PropEnum[]
	{ PropEnum.effectiveUserCapabilities });

	/**
	 * Looks up the model by path, then its parent package; the package lineage object takes its
	 * version from the model.
	 */
	public CMAccessStrategyModel(String modelObjSearchPath, CMQuery cmQueryHelper)
	{
		// query content manager for the model object
		m_cmModel = cmQueryHelper.querySingleObj(modelObjSearchPath, CMLineageObject.baseClassQueryProps);
		// The model must exist; a missing package is only logged.
		if (m_cmModel == null)
		{
			throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_LIN_ModelConnectError, modelObjSearchPath);
		}

		// get parent package
		String packageObjSearchPath = m_cmModel.getRefObjPropValue(PropEnum.parent, PropEnum.searchPath);
		if (packageObjSearchPath != null)
		{
			// Queried with packageProps so that effectiveUserCapabilities is there for
			// checkCapability.
			m_cmPackage = m_cmModel.getSourceQuery().querySingleObj(packageObjSearchPath, packageProps);
		}

		if (m_cmPackage == null)
		{
			MDSRVLogUtil.getLogUtilInstance().unexpectedSituation(
					this.getClass().getName() + "Querying for package: " + packageObjSearchPath + " + for model: " + m_cmModel.getSearchPath() + "returned no results");
		}
		else
		{
			// check to see if lineage ins allowed
			checkCapability();

			// checkCapability runs before the lineage object is built, so a missing capability
			// stops construction with an exception.
			m_package = new CMLineageObject(_package.class, m_cmPackage);

			// add the version from the model to the package
			m_package.addProperty(PropEnum.version, m_cmModel.getStringPropValue(PropEnum.version));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.metadataService.command.lineage.source.contentmanager.
	 * ICMAccess#getMetadataSourceObject()
	 */
	@Override
	public CMObject getMetadataSourceObject()
	{
		return m_cmModel;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.metadataService.command.lineage.source.contentmanager.
	 * ICMAccess
	 * #getContextObject(com.norbevia.metadataService.command.lineage. adapters.
	 * response.IMfwLineageObject)
	 */
	@Override
	public CMLineageObject getContextObject(IMfwLineageObject lineageObj)
	{
		// Every lineage object shares the package as its context.
		return getPackageLineageObject();
	}

	CMLineageObject getPackageLineageObject()
	{
		return m_package;
	}

	/**
	 * Check to see if the user has capability enough to run lineage
	 */
	private void checkCapability()
	{
		// If the package has no effectiveUserCapabilities property, no check is made. If it has
		// one, canUseLineage must appear among its value items or this throws; a missing value
		// element also throws.
		boolean hasCapability = false;
		Element effectiveUserCapabilities = m_cmPackage.getProp(PropEnum.effectiveUserCapabilities);
		if (null != effectiveUserCapabilities)
		{
			Element valueElem = effectiveUserCapabilities.element("value");
			if (null != valueElem)
			{
				List<Element> itemElemList = valueElem.elements("item");
				// Stops at the first canUseLineage match.
				for (int itemElemListIdx = 0; !hasCapability && itemElemListIdx < itemElemList.size(); itemElemListIdx++)
				{
					String itemElemText = itemElemList.get(itemElemListIdx).getText();
					if (UserCapabilityEnum.canUseLineage.equals(UserCapabilityEnum.fromValue(itemElemText)))
					{
						hasCapability = true;
					}
				}
			}
			if (!hasCapability)
			{
				throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_MSR_MissingCapability, UserCapabilityEnum.canUseLineage.getValue());
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norbevia.metadataService.command.lineage.source.contentmanager.ICMAccess
	 * #update(java.lang.String[])
	 */
	@Override
	public void update(String[] searchPaths)
	{
		// nothing to update for a model
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norbevia.metadataService.command.lineage.source.contentmanager.ICMAccess
	 * #getLineageObjects()
	 */
	@Override
	public Collection<ILineageObject> getLineageObjects()
	{
		// just return the package
		Vector<ILineageObject> lineageObjects = new Vector<ILineageObject>();
		// Holds one element, which is null when no package was found.
		lineageObjects.add(m_package);
		return lineageObjects;
	}

}
