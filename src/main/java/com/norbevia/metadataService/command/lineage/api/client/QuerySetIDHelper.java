/*
 * Builds and parses bracketed item references of the form [Report].[query].[item]. buildItemId
 * assembles such a reference from a query name and an optional item name. parseExpression scans an
 * expression for bracketed references, completes short ones with the report and query prefix, and
 * reports whether the whole expression is a single reference. parseNameParts returns the
 * identifier parts found by the inherited parseID as an array.
 */
package com.norbevia.metadataService.command.lineage.api.client;

import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.metadataService.util.logging.MDSRVLogUtil;
import com.norbevia.mfw4j.utilities.MFWCrnIDHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Helper class to hold utility functions for parsing query set
 * references.
 */


public class QuerySetIDHelper extends MFWCrnIDHelper
{
    public static final char CHAR_LEFT_BRACKET  = '[';
    public static final char CHAR_RIGHT_BRACKET = ']';
    
    /**
     * Returns parsed out identifier group as an array
     */
    public static String[] parseNameParts(String objRefValue)
    {
        // Parts are collected by the inherited parseID and copied into the array in the order
        // found.
        ArrayList parts = new ArrayList();
        parseID(objRefValue, parts);

        String[] res = new String[parts.size()];
        for (int i = 0; i < parts.size(); i++)
        {
        	res[i] = (String)parts.get(i);
        }
        
        return res;
    }
    

    public static boolean parseExpression(String sExpression, Collection refObjects, String sParentName) {
        if(sExpression == null) {
            // We're missing sExpression from a query item
            throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_MissingParameter, "querySet");
        } 
        
       	// Any expression containing member( is treated as a calculation. Its references are left
       	// unprefixed and only the last one is kept.
       	boolean isCalcItem = (sExpression.indexOf("member(") != -1);
       	boolean isObjectReference = false;
       	
// Extract all referenced IDs
       	refObjects.clear();
       	String sRegex = "\\]\\.\\[";
       	// [a].[b] becomes [a*.*b]. The replacement has the same length, so indices found in the
       	// temporary string still point into the original expression.
       	String sTempExpression = sExpression.replaceAll(sRegex, "*.*"); // Hide inner brackets of dotted IDs so each ID is found as one bracketed span
       	
       	String sObjId = "";
        int nLeftBracket = sTempExpression.indexOf(CHAR_LEFT_BRACKET, 0);
        int nRightBracket = 0;
        while (nLeftBracket != -1) {
            nRightBracket = sTempExpression.indexOf(CHAR_RIGHT_BRACKET, nLeftBracket);
            if (nRightBracket == -1) {
            	MDSRVLogUtil.getLogUtilInstance().unexpectedSituation("Invalid expression '" + sExpression + "' in the QuerySet.");
                throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_InvalidParameter,  "querySet");
            }

            // The span is cut from the original string so the dotted separators are restored.
            // Example: [q].[item] is one span that splits into two parts and becomes
            // [Report].[q].[item]. A lone [x] with parent P becomes [Report].[P].[x], and three or
            // more parts are kept as they are.
            sObjId =sExpression.substring(nLeftBracket, nRightBracket+1);
        	String[] parts = sObjId.split(sRegex);
        	
    		if (!isCalcItem)
            {
                // Add the [Report] prefix if absent
                if (parts.length == 2) { // [query].[dataItem] 
                	sObjId = "[Report]." + sObjId;
                } else if (parts.length == 1) { // [dataItem]
                	sObjId = "[Report].[" + sParentName + ']' + '.' + sObjId;
                }
            }	
        
    		// References containing @MEMBER or [all] are not recorded, but they still count as the
    		// last span for the check after the loop.
    		boolean bAddObjectRef = ((sObjId.indexOf("@MEMBER") == -1) && (sObjId.indexOf("[all]") == -1));
			if (bAddObjectRef) {
				refObjects.add(sObjId);
			}	

			// Continue the search
			nLeftBracket = sExpression.indexOf(CHAR_LEFT_BRACKET, nRightBracket);
		}
		
       	if (isCalcItem) { 
       		// For calculations keep only the last referenced object
       		Iterator refs = refObjects.iterator();
       		// Every element that has a successor is removed, so only the final reference survives.
       		// The collection passed in must support removal through its iterator.
       		while (refs.hasNext()) {
       			String ref = (String)refs.next();
       			if (refs.hasNext()) {
       				refs.remove();
       			}
       		}
       	}

       	// True only when exactly one reference was kept and the last span, after any prefixing,
       	// equals the whole expression. [Report].[q].[item] alone yields true, while [q].[item]
       	// yields false because its prefixed form differs from the input.
       	if ((refObjects.size() == 1) && (sObjId.equals(sExpression))) {
       		isObjectReference = true;
       	}

       	return isObjectReference;
    }



	public static String buildItemId(String sQueryName, String sItemName, boolean bAppendReportPrefix) {
		if (sQueryName == null) {
			// We're missing sQueryName from a query item
			MDSRVLogUtil.getLogUtilInstance().unexpectedSituation("buildItemId: The Query name in the item refID is NULL");
			throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_API_InvalidParameter, "querySet");
		}
		
		StringBuffer buffer = new StringBuffer();

        if (bAppendReportPrefix) {
            buffer.append(CHAR_LEFT_BRACKET);
            buffer.append("Report");
            buffer.append(CHAR_RIGHT_BRACKET);
            buffer.append('.');
        }
        buffer.append(CHAR_LEFT_BRACKET);
		buffer.append(sQueryName);
		buffer.append(CHAR_RIGHT_BRACKET);
		
		if (sItemName != null) {
			buffer.append('.');
			buffer.append(CHAR_LEFT_BRACKET);
			buffer.append(sItemName);
			buffer.append(CHAR_RIGHT_BRACKET);
		}
		String sItemRefId = buffer.toString();
        return sItemRefId;
    }
}
