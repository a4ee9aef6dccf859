package com.norbevia.metadataService.command.lineage.api.interfaces;

import java.util.Collection;

//=============================================================================================
/**
 * Interface ILineageObject.
 * An ILineageObject represents a report object or a data source object. 
 * A LineageObject can have a parent and zero or more children. Each LineageObject can have
 * zero or more ILineageProperty objects and an optional transformation.
 */
public interface ILineageObject
extends ILineagePropertyContainer, ILineageObjectBase {
	
	/**
	 * Adds a child lineage reference object.
	 * @param child
	 */
	void addChild(ILineageObject child);
	
	/**
	 * Returns the child lineage reference objects collecton.
	 * @return Collection of ILineageObject
	 */
	Collection<ILineageObject> getChildren();
	
	/**
	 * Sets the object id.
	 * @param id
	 */
	public void setId(String id);
	
	/**
	 * Sets the object name.
	 * @param name
	 */
	public void setName(String name);
	
	/**
	 * Sets the object type.
	 * @param type
	 */
	public void setType(String type);
	
	/**
	 * Returns the parent lineage object reference object.
	 * @return ILineageObject
	 */
	public ILineageObject getParent();
	
	/**
	 * Sets the parent lineage reference object.
	 * @param parent
	 */
	public void setParent(ILineageObject parent);
	
	/**
	 * Returns the lineage report transformation object.
	 * @return ILineageTransformation
	 */
	public ILineageTransformation getTransformation();
	
	/**
	 * Sets the lineage report transformation object.
	 * @param transformation
	 */
	public void setTransformation(ILineageTransformation transformation);
}
