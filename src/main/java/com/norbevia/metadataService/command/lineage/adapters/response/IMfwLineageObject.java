/*
 * Extends the lineage node contract for nodes backed by a model-framework node handle. Beyond the
 * handle and a structured LineageObjectId, implementations report localized forms, a position and
 * transformation properties. They can also build their parent node, and a child node from any
 * handle, which lets callers walk the tree from any node.
 */
package com.norbevia.metadataService.command.lineage.adapters.response;

import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject;
import com.norbevia.mfw4j.framework.MFWNodeHandle;

import java.io.Serializable;
import java.util.List;

public interface IMfwLineageObject extends ILineageObject, Serializable
	{
	public MFWNodeHandle getNode ();
	public LineageObjectId getObjectId ();	
	public MfwLineageProperty getTransformationProperty ();
	public String getSourceSearchPath ();
	public String getLocalizedId();
	public String getLocalizedType();
	public boolean hasMultilingualName ();
	public long getPosition ();
	public IMfwLineageObject buildParent ();
	public IMfwLineageObject buildChildMfwObj(MFWNodeHandle nodeHandle);
	List<MfwLineageProperty> getTransformationProperties ();
	}
