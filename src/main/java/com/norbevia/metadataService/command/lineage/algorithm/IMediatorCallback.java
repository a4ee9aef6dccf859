package com.norbevia.metadataService.command.lineage.algorithm;

import com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject;
import com.norbevia.metadataService.command.lineage.adapters.response.MfwLineageQuery;

/**
 * Defines operations available on the Mediator for use by classes that work with
 * it.
 * 
 */

public interface IMediatorCallback
{
	/**
	 * Gets the IMfwLineageObject corresponding to the given ID.
	 * 
	 * @param id
	 *            The ID to locate the IMfwLineageObject for.
	 * @return The IMfwLineageObject for the given ID, or null if none has been
	 *         recorded yet.
	 */
	IMfwLineageObject getMfwLineageObject(String id);
	
	/**
	 * Processes the given IMfwLineageObject. This is the primary method used by
	 * colleagues to inform the Mediator of lineage objects to be merged
	 * into the overall lineage graph. For example, the TransformationTraversal
	 * might pass in objects so that ContextTraversal can locate and trace their
	 * ancestors.
	 * 
	 * @param lineageObject
	 *            The IMfwLineageObject to process.
	 * @param originator
	 *            The colleague creating/obtaining the lineage object. The originator
	 *            determines which colleagues are invoked next.
	 * @return The appropriate IMfwLineageObject after processing. This will either be the
	 *         same as that passed in or the result of previously calling 
	 *         Mediator.getMfwLineageObject. 
	 */
	IMfwLineageObject processMfwLineageObj(IMfwLineageObject lineageObject, IColleague originator);

	/**
	 * Gets the MfwLineageQuery being used to construct the IMfwLineageObjects.
	 */
	MfwLineageQuery getObjectFactory();
	
	/**
	 * Colleagues read their shared helpers from this inside initialize, so an implementation must
	 * return it before any colleague is initialized.
	 */
	IMfwLineageConnection getGlobalHelpers();
}
