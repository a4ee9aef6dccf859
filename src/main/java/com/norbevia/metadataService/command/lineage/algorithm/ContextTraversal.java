/*
 * Builds the containment chain for one lineage object. If the object's id is already recorded, the
 * incoming transformation (when present) is copied onto the recorded instance. Otherwise it
 * fetches the content-store context object, collects the model ancestors that LineageProps
 * recognizes, and links them under that context from the outermost inward, ending with the object
 * itself. Each newly linked object is handed to the mediator with this colleague as originator,
 * which records it and runs embedded-filter traversal on it. initialize must run before traverse,
 * because it sets the content-store access and localized values.
 */
package com.norbevia.metadataService.command.lineage.algorithm;

import com.norbevia.developer.schemas.bibus._3.Model;
import com.norbevia.developer.schemas.bibus._3._package;
import com.norbevia.metadataService.command.lineage.adapters.response.CMLineageObject;
import com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject;
import com.norbevia.metadataService.command.lineage.adapters.response.MfwLineageObjectDecoratorReport;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject;
import com.norbevia.metadataService.command.lineage.source.contentmanager.ICMAccess;
import com.norbevia.metadataService.command.lineage.source.model.LineageProps;
import com.norbevia.metadataService.sources.mfw.LocalizedSchemaValues;
import com.norbevia.metadataService.util.misc.AxisTypesHelper;
import com.norbevia.mfw4j.framework.MFWModelRes;

import java.util.LinkedList;

/**
 * The ContextTraversal manages the traversal of the context relationship chain using the
 * following algorithm.
 * 
 * - We get the context object for the query object from the content manager access strategy.
 * - If the query object has any source model ancestors, we attach and process those,
 * starting with the outermost one.
 * - The last step is to attach the query object itself to the innermost ancestor and
 * process it through Mediator.processMfwLineageObj.
 * 
 */
public class ContextTraversal implements IColleague
{
	/**
	 * Null until initialize copies it from the mediator's global helpers.
	 */
	ICMAccess m_cmAccessStrategy;
	/**
	 * Rules table for getSourceAncestry: an ancestor counts as a source-model ancestor only if its
	 * RID has object info here.
	 */
	LineageProps m_parentObjRules = new LineageProps();
	LocalizedSchemaValues m_localizedSchemaValues;

	public ContextTraversal()
	{
	}

	public void initialize(IMediatorCallback mediator)
	{
		m_cmAccessStrategy = mediator.getGlobalHelpers().getCmAccessStrategy();
		m_localizedSchemaValues = mediator.getGlobalHelpers().getLocalizedSchemaValues();
	}

	public IMfwLineageObject traverse(IMfwLineageObject lineageObject, IMediatorCallback mediator)
	{
		IMfwLineageObject returnObj = lineageObject;

		// A recorded object is not relinked. The method still returns the object that was passed
		// in, not the recorded instance.
		IMfwLineageObject existingObj = mediator.getMfwLineageObject(lineageObject.getId());
		if (existingObj != null)
		{
			if (lineageObject.getTransformation() != null)
			{
				existingObj.setTransformation(lineageObject.getTransformation());
				lineageObject = existingObj;
			}
		}
		else
		{
			CMLineageObject cmLineageObj = m_cmAccessStrategy.getContextObject(lineageObject);
			// True when the context object's class is neither package nor model. In that case
			// handleNewObj wraps each new object in the report decorator and drops namespace
			// objects.
			boolean bReport = !AxisTypesHelper.getOMClassTypeName(_package.class).equals(cmLineageObj.getCmObj().getObjectClass()) && 
				!AxisTypesHelper.getOMClassTypeName(Model.class).equals(cmLineageObj.getCmObj().getObjectClass());
			
			// The list is ordered innermost first, so removeLast yields the outermost ancestor.
			// For example, a parent list [F, N], where F sits inside N, attaches N first and then
			// F under N.
			LinkedList<IMfwLineageObject> sourceModelAncestry = getSourceAncestry(lineageObject);
			ILineageObject parentLineageObjForNextAncestor = cmLineageObj;
			IMfwLineageObject ancestorObj = sourceModelAncestry.isEmpty() ? null : sourceModelAncestry.removeLast();
			while (ancestorObj != null)
			{
				// An ancestor already in the response is reused as the parent rather than created
				// again, so shared ancestors are linked only once.
				IMfwLineageObject lineageObj = mediator.getMfwLineageObject(ancestorObj.getObjectId().getValue());
				if (lineageObj == null)
				{
					lineageObj = handleNewObj(ancestorObj, parentLineageObjForNextAncestor, bReport, mediator);
				}
				// A null result means a namespace was dropped; the previous parent is kept, so the
				// next ancestor attaches one level higher.
				if (lineageObj != null)
				{
					parentLineageObjForNextAncestor = lineageObj;
				}
				ancestorObj = sourceModelAncestry.isEmpty() ? null : sourceModelAncestry.removeLast();
			}

			// The query object goes under the innermost attached ancestor, or directly under the
			// context object if none was attached.
			returnObj = handleNewObj(lineageObject, parentLineageObjForNextAncestor, bReport, mediator);
		}
		return returnObj;
	}
	
	/**
	 * Returns null for null input or for a dropped namespace. Otherwise it returns the linked
	 * object, which is the decorator when bReport is set.
	 */
	private IMfwLineageObject handleNewObj(IMfwLineageObject lineageObjectBinding, ILineageObject parentLineageObj, boolean bReport, IMediatorCallback mediator) 
	{
		if(null != lineageObjectBinding)
		{
			// Do not add the model namespace to the entry point objects
			if(bReport && MFWModelRes.getInstance().RID_namespace == lineageObjectBinding.getNode().getInfo().getRID()) 
			{
				lineageObjectBinding = null;
			}
			else
			{
				if (bReport) 
				{
					lineageObjectBinding = new MfwLineageObjectDecoratorReport(lineageObjectBinding, m_localizedSchemaValues);
				}
				// The wrapped instance is the one linked and passed on, so the decorator is what
				// the mediator records.
				lineageObjectBinding.setParent(parentLineageObj);
				parentLineageObj.addChild(lineageObjectBinding);
				
				mediator.processMfwLineageObj(lineageObjectBinding, this);
			}
		}
		return lineageObjectBinding;
		
	}

	/**
	 * Follows buildParent upward until it reaches null or an ancestor whose RID is absent from the
	 * rules, so the list ends at the first ancestor that is not recognized.
	 */
	public LinkedList<IMfwLineageObject> getSourceAncestry (IMfwLineageObject mfwObj)
	{
		LinkedList<IMfwLineageObject> sourceModelAncestry = new LinkedList<IMfwLineageObject>();

		IMfwLineageObject currentAncestor = mfwObj.buildParent();
		while (currentAncestor != null && (m_parentObjRules.getObjectInfo(currentAncestor.getNode().getInfo().getRID()) != null))		
		{
			sourceModelAncestry.add(currentAncestor);
		
			currentAncestor = currentAncestor.buildParent();
		}
		
		return sourceModelAncestry;
	}
}
