package com.norbevia.metadataService.sources.mfw;

import com.norbevia.developer.schemas.bibus._3.Model;
import com.norbevia.developer.schemas.bibus._3._package;
import com.norbevia.metadataService.sources.contentmanager.CMObject;
import com.norbevia.mfw4j.framework.MFWMetadataSource;

import java.io.File;

/**
 * Builder class to create a MFW Metadata model source from different kind of sources
 */
public class MetadataSourceBuilder 
{
	private static final String MODEL_QUERY_MODE = "modelQueryMode";
	private static final String TRUE = "true";
	private MFWMetadataSource m_mfwMetadataSource;
	
	/**
	 * Constructs a model builder
	 * @param modelPath the path where to look for the model. Can be:
	 * <ul>
	 * <li> a local fileSystem file, or
	 * <li> a content Manager storage search path eg. /content/folder[@name='...']/package[@name='...']/model[last()]
	 * </ul>
	 * @param modelType a String specifying the kind of model behind, e.g.:
	 * <ul>
	 * <li> modelFM - model object 
	 * <li> reportCRN - report object 
	 * </ul>
	 */
	public MetadataSourceBuilder(String modelPath, String modelType)
	{
		m_mfwMetadataSource = MFWMetadataSource.create(modelType);

		// Any path that exists on the local file system is treated as a model file. Everything
		// else is passed as a Content Manager search path.
		String modelPathType = new File(modelPath).exists() ? "modelFilePath" : "cmSearchPath";
		m_mfwMetadataSource.addConnectionItem(modelPathType, modelPath);
		m_mfwMetadataSource.addConnectionItem("queryStack", "queryFramework");		
		// Reports are opened in model query mode with report validation suppressed.
		if (modelType.equals("reportCRN"))
		{
			m_mfwMetadataSource.addConnectionItem(MODEL_QUERY_MODE, TRUE);
        	m_mfwMetadataSource.addConnectionItem("suppressReportValidation", TRUE);
		}
	}
	
	/**
	 * Constructor of an instance of the MetadataSourceBuilder
	 * @param cmObj a Content Manager object that should be used to create a Mfw4j metadata source
	 */
	public MetadataSourceBuilder(CMObject cmObj)
	{ 		
		// A package points at its latest model through model[last()]. Models and packages load as
		// modelFM, all other object types as reportCRN.
		this(cmObj.isAxisType(_package.class)?cmObj.getSearchPath() + "/model[last()]":cmObj.getSearchPath(), 
			 (cmObj.isAxisType(Model.class) ||  cmObj.isAxisType(_package.class))?new String("modelFM"):new String("reportCRN"));
	}
	
	public MFWMetadataSource getMetadataSource()
	{
		return m_mfwMetadataSource;
	}
}
