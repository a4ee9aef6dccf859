/*
 * Finds a model node by its ID. The reference value of a unique-name piece is escaped and placed
 * in a query that matches any node whose ID equals it, and the gateway runs that query. The first
 * match is returned. No match, or a NullPointerException during the query, is logged and gives
 * null.
 */
package com.norbevia.metadataService.sources.mfw;

import com.norbevia.metadataService.util.logging.MDSRVLogUtil;
import com.norbevia.metadataService.util.misc.XMLHelper;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePiece;

/**
 * Utility class use to get a single Model node
 *
 */
public class NodeQuery
{
	private MFWGateway m_mfwGateway;
	private static final String IDQUERYPATH_PREFIX = "//*[ID='";
	private static final String IDQUERYPATH_SUFFIX = "']";
	
	public NodeQuery(MFWGateway mfwGateway)
	{
		m_mfwGateway = mfwGateway;		
	}
	
	/**
	 * Find an object node using an ID
	 */
	public MFWNodeHandle findObjectNodeForId(IV5UniqueNamePiece v5UniqueNamePiece) 	
	{		
		String value = v5UniqueNamePiece.referenceValue();   		
		// The escaped value goes inside the quoted literal of the query, while the raw value is
		// kept for the log message.
		String escapedId = XMLHelper.escapeXMLCharacters(value);
		
		// Capacity equals the final length. For example, an escaped ID of 5 characters gives 8 + 5
		// + 2 = 15.
		StringBuffer queryStringBuf = new StringBuffer(IDQUERYPATH_PREFIX.length() + escapedId.length() + IDQUERYPATH_SUFFIX.length());

		queryStringBuf.append(IDQUERYPATH_PREFIX);
		queryStringBuf.append(escapedId);
		queryStringBuf.append(IDQUERYPATH_SUFFIX);
								
		String mfwQueryPath = queryStringBuf.toString();	
		MFWNodeHandle[] foundNodes = null;
		
		// A NullPointerException while creating or running the query is logged and leaves
		// foundNodes null, so the method returns null instead of throwing.
		try
		{
			MFWQuerySpec querySpec = MFWQuerySpec.create(mfwQueryPath);	        
			foundNodes = m_mfwGateway.query(querySpec);
		}
		catch (NullPointerException e)
		{
			MDSRVLogUtil.getLogUtilInstance().unexpectedSituation("NullPointerException from MFW when trying to query with path: '" + mfwQueryPath + "'.");
		}
        
        // When several nodes match, only the first is used.
        MFWNodeHandle objectNode = foundNodes == null || foundNodes.length == 0 ?
        	null :
       		foundNodes[0];
        
        if (objectNode == null)
        {
        	MDSRVLogUtil.getLogUtilInstance().unexpectedSituation("Could not locate object with ID: '" + value + "'.");        	
        }

        return objectNode;
    }
}
