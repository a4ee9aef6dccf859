package com.norbevia.metadataService.sources.mfw;

import com.norbevia.mfw4j.framework.MFWNodeHandle;

/**
 * Interface defining roots in models 
 */
public interface IModelRoots 
{
	/**
	 * @return the model root node pointing to project
	 */
	public MFWNodeHandle getRootProjectNode();	

	/**
	 * @return the model root node pointing to namespace
	 */
	public MFWNodeHandle getRootNamespaceNode();
}
