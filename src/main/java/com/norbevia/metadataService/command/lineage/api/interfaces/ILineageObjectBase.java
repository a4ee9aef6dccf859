package com.norbevia.metadataService.command.lineage.api.interfaces;

//=============================================================================================
/**
 * Interface ILineageObjectBase.
 * ILineageObjectBase is a base interface for both the ILineageObject and the ILineageQuerySetObject.
 * 
 * It describes an object which is part of the overall lineage.
 */
public interface ILineageObjectBase {
	
	//---------------------------------------------------
	// Constants

	public static final String OBJECT = "object";		//$NON-NLS-1$
	
	/**
	 * XML names for an object's id, name and type; equal literals also appear in other lineage
	 * interfaces, and changing one does not change the others.
	 */
	public static final String ID = "id";				//$NON-NLS-1$
	
    public static final String NAME = "name";			//$NON-NLS-1$
	
	public static final String TYPE = "type";			//$NON-NLS-1$
	
	/**
	 * Element names for the reference to the parent object and to each child.
	 */
	public static final String PARENTREF = "parentRef";	//$NON-NLS-1$
	
	public static final String CHILDREF = "childRef";	//$NON-NLS-1$
	
	//---------------------------------------------------

	/**
	 * Returns the object identifier.
	 * @return
	 */
	public String getId();	
       
	/**
	 * Returns the object type.
	 * @return
	 */
	public String getType();

	/**
	 * Returns the object name.
	 * @return
	 */
	public String getName();
}
