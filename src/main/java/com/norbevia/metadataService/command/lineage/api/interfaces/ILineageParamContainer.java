package com.norbevia.metadataService.command.lineage.api.interfaces;

import java.util.Collection;

//=============================================================================================
/**
 * Interface ILineageParamContainer.
 * This interface provides common parameter-related operations for the 
 * ILineageObjectQuery and ILineageConnection parameter sets.  
 */
public interface ILineageParamContainer {

	/**
	 * Adds a parameter.
	 * @param param
	 */
	public void addParam(ILineageParam param);
	
	/**
	 * Returns the parameter.
	 * @param name
	 * @return
	 */
	public ILineageParam getParam(String name);
	
	/**
	 * Returns parameter list.
	 * @return Collection
	 */
	public Collection<ILineageParam> getParamList();
}
