/*
 * Represents one transformation of a lineage object: the property that holds it, any further
 * properties, and source objects attached for output. getType and getSourceModelObjects both
 * depend on whether the transformation property has an expression parser. With a parser, the
 * expression's referenced objects decide the type and lead to the sources. Without one, the type
 * is "transformation" and the sources come from the parent object's data sources.
 */
package com.norbevia.metadataService.command.lineage.adapters.response;

import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageProperty;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageRequest;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageTransformation;
import com.norbevia.metadataService.command.lineage.source.model.DataSourceRetrieval;
import com.norbevia.metadataService.command.lineage.source.model.MfwLineageExpression;
import com.norbevia.mfw4j.framework.MFWGateway;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

public class MfwTransformation
	implements ILineageTransformation
{
    /**
     * Used only on the data-source path of getSourceModelObjects, when the property has no
     * expression parser.
     */
    IMfwLineageObject m_parentObj;
    MfwLineageProperty m_transformationProp;
    BasicLineagePropertyContainer m_propertyContainer = new BasicLineagePropertyContainer();
    /**
     * Kept apart from the property container: addLineageObj appends here and
     * getTransformationSources returns this same vector.
     */
    Vector<ILineageObject> m_transformationSources = new Vector<ILineageObject>();
    
	public MfwTransformation(IMfwLineageObject parentObj, MfwLineageProperty transformationProp)
	{
		m_parentObj = parentObj;
		m_transformationProp = transformationProp;
		// The container is seeded with the transformation property, so getProperties and
		// getProperty include it.
		m_propertyContainer = new BasicLineagePropertyContainer();
		m_propertyContainer.addProperty(m_transformationProp);
	}

	/**
	 * @see com.norbevia.metadataService.command.lineage.api.interfaces.ILineageTransformation#getType
	 */
	public String getType()
	{
		// Default to "transformation" type unless the expression only contains an object reference
		String transformationType = "transformation";

		MfwLineageExpression expressionParser = m_transformationProp.getExpressionParser();
		if (expressionParser != null)
		{
			// Both conditions must hold for "objectReference". One referenced object that the
			// parser does not report as a plain reference still gives "transformation", and two
			// referenced objects always give "transformation".
			if (expressionParser.getReferencedObjects().size()==1 &&
			    expressionParser.isObjectReference())
				transformationType = "objectReference";
		}
		
		return transformationType;
	}

	/**
	 * The type is always derived in getType, so a value passed here has no effect.
	 */
	@Override
	public void setType(String type)
	{
	}
	
	
	// Return any ILineageObject objects that were serialized
	public Collection<ILineageObject> getTransformationSources()
	{
	    return m_transformationSources;
	}
	// Append a ILineageObject for a transformation source
	public void addLineageObj(ILineageObject lineageObj)
	{
	    //Add to internal store do not add to the container itself
	    m_transformationSources.add(lineageObj);
	}


	public void addLineageRequest(ILineageRequest lineageRequest)
	{
	}

	
	public void addProperty(ILineageProperty prop)
	{
	    m_propertyContainer.addProperty(prop);
	}

	
	public Collection<ILineageProperty> getProperties()
	{
		return m_propertyContainer.getProperties();
	}
	
	public ILineageProperty getProperty(String propertyName)
	{
		return m_propertyContainer.getProperty(propertyName);
	}

	
	/**
	 * Collects the sources behind this transformation. Each object referenced by the expression is
	 * expanded through MfwTransformationSourceHelper; without an expression, the parent's
	 * referenced data source objects are used directly. The result is keyed by LineageObjectId to
	 * remove duplicates.
	 */
	public Collection<IMfwLineageObject> getSourceModelObjects(MFWGateway mfwGateway, MfwLineageQuery lineageObjectFactory)
	{
		MfwLineageExpression expressionParser = m_transformationProp.getExpressionParser(); 
		LinkedHashMap<LineageObjectId, IMfwLineageObject> transformationSourceModelObjects = new LinkedHashMap<LineageObjectId, IMfwLineageObject>();

		if (expressionParser != null)
		{
			Collection<IMfwLineageObject> referencedModelObjects = expressionParser.getReferencedObjects();

			Iterator<IMfwLineageObject> referencedModelObjectsIter = referencedModelObjects.iterator();
			while (referencedModelObjectsIter.hasNext())
			{
				// Find any sources for this referenced
				IMfwLineageObject currentObj = referencedModelObjectsIter.next();

				// Get transformation source objects
				MfwTransformationSourceHelper m_transformationSourceHelper = new MfwTransformationSourceHelper(mfwGateway);
				// The referenced object itself is not added; only the sources the helper finds for
				// it are added.
				Collection<IMfwLineageObject> sources = m_transformationSourceHelper.getSources(lineageObjectFactory, currentObj);

				// Index by LineageObjectId to remove duplicates
				Iterator<IMfwLineageObject> transformationSourcesIter = sources.iterator();
				while (transformationSourcesIter.hasNext())
				{
					IMfwLineageObject transformationSource = transformationSourcesIter.next();
					LineageObjectId transformationSourceObjectId = transformationSource.getObjectId();
					// On a repeated id, put replaces the stored object but keeps its first
					// position. For example, sources A, B, then A again give [A, B] with the later
					// A object in slot one.
					transformationSourceModelObjects.put(transformationSourceObjectId, transformationSource);
				}
			}
		}
		else
		{
		    // Used only when the property is not an expression, for example a plain property whose
		    // sources are the parent's data sources.
		    DataSourceRetrieval dataSourceRetrieval = new DataSourceRetrieval(mfwGateway, m_parentObj, lineageObjectFactory);
			Collection<IMfwLineageObject> referencedDataSourceObjects = dataSourceRetrieval.getReferencedDataSourceObjects();
			Iterator<IMfwLineageObject> transformationSourcesIter = referencedDataSourceObjects.iterator();
			while (transformationSourcesIter.hasNext())
			{
				IMfwLineageObject transformationSource = transformationSourcesIter.next();
				LineageObjectId transformationSourceObjectId = transformationSource.getObjectId();
				transformationSourceModelObjects.put(transformationSourceObjectId, transformationSource);
			}
		}


		// Return the merged set of sources
		return transformationSourceModelObjects.values();
	}
	
}
