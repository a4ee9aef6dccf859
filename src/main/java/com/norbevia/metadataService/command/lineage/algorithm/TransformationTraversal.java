/*
 * Collects the source objects of one lineage object into a list, then hands each to the mediator
 * with this colleague as originator. A source the mediator has not seen triggers context and then
 * transformation traversal on it, so sources are traced depth-first. On the property path, a
 * single transformation on the bound object is shared by all its properties. On the helper path no
 * transformation is built, so the sources are processed but not attached to one.
 */
package com.norbevia.metadataService.command.lineage.algorithm;

import com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject;
import com.norbevia.metadataService.command.lineage.adapters.response.MfwLineageProperty;
import com.norbevia.metadataService.command.lineage.adapters.response.MfwLineageQuery;
import com.norbevia.metadataService.command.lineage.adapters.response.MfwTransformation;
import com.norbevia.metadataService.command.lineage.adapters.response.MfwTransformationSourceHelper;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageTransformation;
import com.norbevia.metadataService.command.lineage.source.model.MfwLineageExpression;
import com.norbevia.metadataService.sources.mfw.LocalizedSchemaValues;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWModelRes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The TransformationTraversal manages the traversal of the transformation relationship
 * chain.
 * 
 * - Objects without transformation properties get their sources through
 *   MfwTransformationSourceHelper.
 * 
 * - Otherwise the object's transformation is created if needed, and its source model
 *   objects are collected. For query subject references, the objects referenced by the
 *   property's expression are added as sources as well.
 * 
 * - Each source is then handed to the Mediator and recorded on the transformation.
 */
public class TransformationTraversal implements IColleague 
{
	/**
	 * Set by initialize; traverse needs it before any source lookup.
	 */
	MFWGateway m_mfwGateway;
	MfwLineageQuery m_lineageObjectFactory;
	LocalizedSchemaValues m_localizedSchemaValues;
		
	public void initialize(IMediatorCallback mediator)
	{
		m_mfwGateway = mediator.getGlobalHelpers().getMfwGateway();
		m_lineageObjectFactory = mediator.getObjectFactory();
		m_localizedSchemaValues = mediator.getGlobalHelpers().getLocalizedSchemaValues();
	}

	public IMfwLineageObject traverse(IMfwLineageObject boundLineageObject, IMediatorCallback mediator)
	{
		// May hold the same object more than once; the mediator's id check keeps repeats from
		// being traced again.
		List<IMfwLineageObject> transformationSourcesList = new ArrayList<IMfwLineageObject>();
		MfwTransformation transformation = null;

		List<MfwLineageProperty> transformationProperties = boundLineageObject.getTransformationProperties();
		if (transformationProperties.isEmpty())
		{
			// No transformation properties: resolve the sources through the model
			MfwTransformationSourceHelper transformationSourceHelper = 
				new MfwTransformationSourceHelper(m_mfwGateway);
			transformationSourcesList.addAll(transformationSourceHelper.getSourcesDeep(m_lineageObjectFactory, boundLineageObject));
		}
		else
		{
			Iterator<MfwLineageProperty> it = transformationProperties.iterator(); 
			while(it.hasNext())
			{
				MfwLineageProperty transformationProperty = it.next();

				// Only creates a transformation when the object has none. With properties P1 and
				// P2 and no existing transformation, P1 creates T and P2 reuses T.
				ILineageTransformation boundTransformation = boundLineageObject.getTransformation();
				if (boundTransformation == null)
				{
					transformation = new MfwTransformation(boundLineageObject, transformationProperty);
					boundLineageObject.setTransformation(transformation);
				}

				if (transformation == null)
				{
					// Picks up a transformation already set on the object, for example one the
					// mediator copied over; it is cast to MfwTransformation.
					transformation = (MfwTransformation) boundLineageObject.getTransformation();
				}
	
				// Called once per property on the same shared transformation, so repeated sources
				// can be added.
				transformationSourcesList.addAll(transformation.getSourceModelObjects(m_mfwGateway, m_lineageObjectFactory));
				
				MFWInfo info = boundLineageObject.getNode().getInfo();
				if (info.getRID() == MFWModelRes.getInstance().RID_querySubjectRefs)
				{
					MfwLineageExpression expressionParser = transformationProperty.getExpressionParser();
					if (expressionParser != null) {
						Collection<IMfwLineageObject> referencedObjects = expressionParser.getReferencedObjects();
						Iterator<IMfwLineageObject> referencedModelObjectsIter = referencedObjects.iterator();
						while (referencedModelObjectsIter.hasNext())
						{
							IMfwLineageObject currentObj = referencedModelObjectsIter.next();
							transformationSourcesList.add(currentObj);
						}
					}
				}
			}
		}
		// With no sources there is nothing to hand to the mediator.
		if(!transformationSourcesList.isEmpty())
			processTransformationSources(mediator, transformationSourcesList, transformation);

		return boundLineageObject;
	}

	private void processTransformationSources(IMediatorCallback mediator, 
		Collection<IMfwLineageObject> transformationSources, MfwTransformation transformation)
	{
		// Hand each source to the mediator and record the resulting object on the transformation
		Iterator<IMfwLineageObject> transformationSourceModelObjectsIter = transformationSources.iterator();
		while (transformationSourceModelObjectsIter.hasNext())
		{
			IMfwLineageObject transformationSource = transformationSourceModelObjectsIter.next();
			IMfwLineageObject resultObj = mediator.processMfwLineageObj(transformationSource, this);
			// resultObj is the recorded instance for the source's id, so the transformation links
			// to the object held in the response.
			if (transformation != null && resultObj != null)
			{
				transformation.addLineageObj(resultObj);
			}
		}
	}
}
