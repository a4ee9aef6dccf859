package com.norbevia.metadataService.command.lineage.api.interfaces;

import java.util.Collection;

//=============================================================================================
/**
 * Interface ILineagePropertyContainer.
 * This interface provides common property-related operations.  
 */
public interface ILineagePropertyContainer {

	/**
	 * Returns properties.
	 * @return
	 */
	public Collection<ILineageProperty> getProperties();
	
	/**
	 * Returns the property with the given name.
	 * @param name
	 * @return
	 */
	public ILineageProperty getProperty(String name);
	
	/**
	 * Adds a property.
	 * @param property
	 */
	public void addProperty(ILineageProperty property);
}
