package com.norbevia.metadataService.sources.mfw;

import com.norbevia.metadataService.util.logging.MDSRVLogUtil;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWMetadataSource;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;

import java.util.HashSet;
import java.util.Iterator;

/**
 * The ContentManager metadata source retrieval gives you the search paths where to look for models
 */
public class ContentManagerMetadataSourceRetrieval 
{
	public ContentManagerMetadataSourceRetrieval()
	{
	}
	
	/**
	 * Computes search paths
	 * @param mfwGateway Model to get context information of Mfw
	 * @param modelRoots settings of usual roots nodes in a Mfw model
	 * @return a non-null array (possibly empty) with the different search paths to look for the model
	 */
	public String[] getSearchPaths(MFWGateway mfwGateway, IModelRoots modelRoots)
	{
		// A set, so namespaces sharing one Content Manager search path yield it only once. The
		// returned array therefore follows the set's iteration order, not namespace order.
		HashSet<String> cmSearchPathsSet = new HashSet<String>();
		
		// Only namespace children of the root namespace node are read.
		MFWNodeHandle[] childNsNodes = mfwGateway.getObjectChildren(modelRoots.getRootNamespaceNode(), 
			MFWModelRes.getInstance().RID_namespace);
		
		for (int childNodesIdx = 0; childNodesIdx < childNsNodes.length; childNodesIdx++)
		{
			String searchPath = null;
	    	
			MFWMetadataSource metadataSource = mfwGateway.getAssociatedMetadataSource(childNsNodes[childNodesIdx]);
			// A namespace with no associated metadata source, or whose source has no cmSearchPath
			// item, adds nothing. If none qualify, the array is empty.
			if (metadataSource != null)
			{			
				searchPath = (String)metadataSource.getConnectionItem("cmSearchPath");
			}		
			
			if (searchPath != null)
			{
				cmSearchPathsSet.add(searchPath);
			}			
		}
		
		String[] searchPaths = new String[cmSearchPathsSet.size()];
		int resultSearchPathsIdx = 0;
		Iterator<String> cmSearchPathsSetIter = cmSearchPathsSet.iterator();
		while (cmSearchPathsSetIter.hasNext())
		{
			searchPaths[resultSearchPathsIdx] = cmSearchPathsSetIter.next();			
			resultSearchPathsIdx++;
		}
		
		return searchPaths;
	}
	
	/**
	 * Gets the path where to look for a model
	 * @param objectNode a Mfw node that has a metadataSource object to get the Content Manager search path
	 * @return the path where to look for a model - if it cannot be determined, {@code null} is returned
	 */
	public String getCmSearchPath(MFWGateway mfwGateway, MFWNodeHandle objectNode)
	{
		String metadataSourcePath = null; 
		MFWMetadataSource metadataSource = mfwGateway.getAssociatedMetadataSource(objectNode);
		// Returns null when the node has no metadata source or the source has no cmSearchPath
		// item. Both cases are logged.
		if (metadataSource == null)
		{
			MDSRVLogUtil.getLogUtilInstance().unexpectedSituation("Mfw did not return us a metadata source found for object: ");
		}
		else
		{
			metadataSourcePath = (String)metadataSource.getConnectionItem("cmSearchPath");
		}
		if (metadataSourcePath == null)
		{
			MDSRVLogUtil.getLogUtilInstance().unexpectedSituation("Mfw did not return us a cmSearch path for object: . trying the top-level namespace");
		}
		return metadataSourcePath;		
	}
}
