package com.norbevia.metadataService.sources.mfw;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.MFWQuerySpec;

/**
 * Object providing access to useful roots of a model
 */
public class ModelRoots implements IModelRoots
{
	private static final String ROOT_NODE_PATH = "/project";
	/**
	 * The first namespace child of the project node.
	 */
	private static final String ROOT_NAMESPACE_PATH = ROOT_NODE_PATH + "/namespace[0]";
	private MFWGateway m_mfwGateway;
	
	public ModelRoots(MFWGateway mfwGateway)
	{
		m_mfwGateway =  mfwGateway;
	}
	
	/**
	 * @return the model root node pointing to namespace
	 */
	public MFWNodeHandle getRootNamespaceNode()
	{
		return queryForSingleNode(ROOT_NAMESPACE_PATH);
	}
	
	/**
	 * @return the model root node pointing to project
	 */
	public MFWNodeHandle getRootProjectNode()
	{
		return queryForSingleNode(ROOT_NODE_PATH);
	}	
	
	protected MFWGateway getMfwGateway()
	{
		return m_mfwGateway;
	}
	
	/**
	 * Returns the first match, or null when the query returns null or no nodes, so callers must
	 * handle null.
	 */
	protected MFWNodeHandle queryForSingleNode(String queryPath)
	{
		MFWNodeHandle[] foundNodes = m_mfwGateway.query(MFWQuerySpec.create(queryPath));
		return foundNodes == null || foundNodes.length == 0 ?
			null :
				foundNodes[0];
	}
}
