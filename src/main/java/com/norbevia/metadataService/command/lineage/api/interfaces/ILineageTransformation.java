package com.norbevia.metadataService.command.lineage.api.interfaces;

import java.util.Collection;

//=============================================================================================
/**
 * Interface ILineageTransformation.
 * Add a source object or a lineage request to the list of transformation sources to invoke
 * a lineage recursion to produce the requested lineage. 
 */
public interface ILineageTransformation
extends ILineagePropertyContainer {
	
	//---------------------------------------------------
	// Constants
	
	public static final String TRANSFORMATION = "transformation";					//$NON-NLS-1$
	
	public static final String TYPE = "type";										//$NON-NLS-1$
	public static final String OBJECTREF = "objectRef";								//$NON-NLS-1$
	
	/**
	 * Transformation's copy constructor checks the type against these two values.
	 * TYPE_TRANSFORMATION has the same literal as the TRANSFORMATION element name.
	 */
	public static final String TYPE_OBJECTREFERENCE = "objectReference";			//$NON-NLS-1$
	public static final String TYPE_TRANSFORMATION = "transformation";		//$NON-NLS-1$

	//---------------------------------------------------
	
	public String getType();
	public void setType(String type);
	
	/**
	 * Sources are returned only as ILineageObject; Transformation copies each one's id as an
	 * object reference.
	 */
	public Collection<ILineageObject> getTransformationSources();	
	
	/**
	 * A source can be added either as a lineage object or as a nested lineage request.
	 */
	public void addLineageObj(ILineageObject lineageObj);
	public void addLineageRequest(ILineageRequest lineageRequest);
}
