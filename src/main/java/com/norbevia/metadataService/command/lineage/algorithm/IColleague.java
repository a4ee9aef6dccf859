package com.norbevia.metadataService.command.lineage.algorithm;

import com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject;

/**
 * Defines operations for use by classes that work with the Mediator. A Colleague
 * implements a specific algorithm or traversal function that is executed via
 * the Mediator.
 * 
 */

public interface IColleague
{
	/**
	 * Initializes the colleague. This is called by the Mediator once per colleague within
	 * the Mediator constructor.
	 * 
	 * @param mediator The mediator in which this colleague has been registered.
	 */
	public void initialize(IMediatorCallback mediator);

	/**
	 * Traverses the given lineage object in whatever way is appropriate for this
	 * colleague, calling back to the Mediator as needed.
	 * 
	 * @param lineageObject The IMfwLineageObject to be traversed.
	 * @param mediator The mediator in which this colleague is registered.
	 * @return The appropriate IMfwLineageObject after traversal.
	 */
	public IMfwLineageObject traverse(IMfwLineageObject lineageObject, IMediatorCallback mediator);
}
