package com.norbevia.metadataService.command.lineage.source.contentmanager;

import com.norbevia.metadataService.command.lineage.adapters.response.CMLineageObject;
import com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject;
import com.norbevia.metadataService.sources.contentmanager.CMObject;

import java.util.Collection;

/**
 * Class interface for accessing the CM for lineage purposes
 * 
 * 
 */
public interface ICMAccess
{
	/*
	 * Call after creating a strategy object to get as much out of the cm as
	 * possible before building the response or processing lineage
	 */
	public void update(String[] searchPaths);

	/**
	 * Get the metadata source object associated with the CMAccess instance.
	 * 
	 * @return the metadata source object
	 */
	public CMObject getMetadataSourceObject();

	/**
	 * Get the context object for a specified lineage object.
	 * 
	 * @param lineageObj
	 * @return the context object
	 */
	public CMLineageObject getContextObject(IMfwLineageObject lineageObj);

	/**
	 * Get the lineage objects associated to this strategy
	 * 
	 * @return the objects
	 */
	public Collection<ILineageObject> getLineageObjects();
}
