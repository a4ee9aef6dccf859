package com.norbevia.metadataService.command.lineage.source.model;

import com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject;
import com.norbevia.metadataService.command.lineage.adapters.response.IV5UniqueNameLineageObjectQuery;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.metadataService.util.logging.MDSRVLogUtil;
import com.norbevia.xqe.ast.macro.MacroException;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5ExpressionUniqueName;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5ExpressionUniqueNameListing;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5ExpressionUniqueNameUpdater;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueName;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePart;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePiece;
import com.norbevia.xqe.ast.v5Exp.uniqueName.adapters.V5UniqueNamePieceReferenceValue;
import com.norbevia.xqe.ast.v5Exp.uniqueName.parser.V5ExpressionUniqueNameListingParser;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/*
 * 
 * Represents a model expression that is relevant to lineage. All references to a lineage object within the expression are updated to use normalized paths
 * so that all paths to all objects are the same. For this reason, the caller will be able to compare two of these Expression objects by comparing their updatedValues and
 * the relevant objects they are composed of
 * 
 */
public class MfwLineageExpression 
{
	private final String m_expression;
	private boolean m_simpleObjectReference;
	private IV5ExpressionUniqueNameListing m_updatedListing;
    private LinkedHashMap<String, IMfwLineageObject> m_referencedObjectsMap;
    private final IV5UniqueNameLineageObjectQuery m_objectFactory;
   
    
    /**
     * Parses the expression and rewrites every resolvable unique name, collecting the lineage
     * objects it references along the way.
     */
    public MfwLineageExpression( IV5UniqueNameLineageObjectQuery objectFactory, String expression)
    {
    	m_objectFactory = objectFactory;
    	// A null expression throws at once with a null message, before any parsing.
    	if( expression == null )
        	throw new NullPointerException(expression);
    	
    	m_expression = expression;
            
    	V5ExpressionUniqueNameListingParser parser = new V5ExpressionUniqueNameListingParser();
    	IV5ExpressionUniqueNameListing expressionUniqueNameListing = null;
    	try 
        {
    		expressionUniqueNameListing = parser.parse(m_expression);
        } 
        catch (MacroException e) 
        {
        	MDSRVLogUtil.getLogUtilInstance().unexpectedHandledException("com.norbevia.metadataService.command.lineage.source.model.MfwLineageExpression: XQERuntimeException caught when trying to parse expression: \"" + m_expression + "\". Details: ", e);
        	// Parse failures reach the caller as a client error carrying the expression text.
        	throw new MDSRVException(MDSRVErrorType.CLIENT, MDSRVErrorCode.MSR_LIN_ExpressionParsingError, e, new String[]{expression});
        }
        
        // update the parsed expression with resolved object names
        m_referencedObjectsMap = new LinkedHashMap<String, IMfwLineageObject>();
        List<IV5ExpressionUniqueName> identifiers = expressionUniqueNameListing.uniqueNameList();
        // Starts true only for exactly one unique name and no macros. The updater may still clear
        // it.
        m_simpleObjectReference = identifiers.size() == 1 && 0 == expressionUniqueNameListing.macroList().size();
        // Trimmed so that surrounding whitespace alone does not make a lone reference count as
        // decorated.
        final String trimmedExpression = m_expression.trim();
        
        IV5ExpressionUniqueNameUpdater updater = expressionUpdater(trimmedExpression);
        
        // The updater runs here and reads and clears m_simpleObjectReference, so that flag must be
        // set before this call.
        m_updatedListing = expressionUniqueNameListing.updateUniqueNames(updater);
                
    }
    
    
    /**
     * builds the updater that replaces each unique name with the one of its resolved lineage object
     */
	private IV5ExpressionUniqueNameUpdater expressionUpdater(final String trimmedExpression) 
	{
		   IV5ExpressionUniqueNameUpdater updater = new IV5ExpressionUniqueNameUpdater() 
		    	{
		            @Override
		            public IV5UniqueName update(IV5ExpressionUniqueName expressionUniqueName) 
		            {
		            	IV5UniqueName replacementUniqueName = null;
		                // check if we can just copy entire expression over
		                String displayValue = expressionUniqueName.expressionValue();
		                // The lone unique name does not cover the whole expression text, so the
		                // expression is no longer a simple reference.
		                if( m_simpleObjectReference && !trimmedExpression.equals(displayValue) )
		                {   
		                    //keep the display name given but make sure the refvalue is still updated
		                    // that is special logic we do to evaulate an expression like 
		                    // "Global Sales 1" [GO Data Warehouse].[Products].[Products].[Product]
		                    m_simpleObjectReference = false;
		                }
		                IV5UniqueNamePiece metadataPiece = expressionUniqueName.metadataPiece();
		                
		                //obtain object id for this object
		                String referenceValue = metadataPiece.referenceValue();
		
		                // Resolved objects are cached by reference value, so repeated references
		                // are queried once. Unresolved references are not cached and are queried
		                // again on each occurrence.
		                IMfwLineageObject metadataObject = m_referencedObjectsMap.get(referenceValue);
		                if (null == metadataObject) 
		                {
		                    metadataObject = m_objectFactory.query(metadataPiece);
		                    if (null == metadataObject) 
		                    {
		                        MDSRVLogUtil.getLogUtilInstance().unexpectedSituation( "ExpressionHelper.addObjectReference(String): Could not locate object for reference: + " + referenceValue + 
		                                "when processing expression: " + m_expression);                     
		                    } 
		                    else 
		                    {
		                        m_referencedObjectsMap.put(referenceValue, metadataObject);
		                    }
		                }
		                
		                // update expression unique name in this case only the logical
		                if (null != metadataObject) 
		                {
		                    IV5UniqueName newIdentifier = null;
		                    String localizedId = metadataObject.getLocalizedId();
		                    
		                    // if this is a simple object reference then use the unique name or if epression unique name doesn't have any metadata we construct one
		                    IV5UniqueNamePiece logicalPiece = expressionUniqueName.logicalPiece();
		                    IV5UniqueNamePiece physicalPiece = expressionUniqueName.physicalPiece();
		                    // A name with neither a logical nor a physical piece is replaced by
		                    // the object's localized id.
		                    if (null == logicalPiece && null == physicalPiece) 
		                    {
		                    	newIdentifier = new V5UniqueNamePieceReferenceValue(localizedId);
		                    } 
		                    else 
		                    {
		                        // update the parts
		                        m_simpleObjectReference = false;
		                        // The physical piece takes precedence; the logical piece is used
		                        // only when no physical piece exists. Either way the expression
		                        // stops being a simple reference.
		                        IV5UniqueNamePiece lastDataPartPiece = physicalPiece;
		                        if (null == lastDataPartPiece) 
		                        {
		                            lastDataPartPiece = logicalPiece;
		                        }           
		                        // update the last data part value
		                        List<IV5UniqueNamePart> nameParts = lastDataPartPiece.nameParts();
		                        // An empty name-part list yields no new identifier, so null is
		                        // returned.
		                        if (0 < nameParts.size()) 
		                        {
		                            IV5UniqueNamePart namePart = nameParts.get(nameParts.size() - 1);                        
		                            String lastPhysicalPart = namePart.namePartValue();
		                            newIdentifier = new V5UniqueNamePieceReferenceValue(lastPhysicalPart);
		                        }
		                    }
		                    
		                    if (null != newIdentifier) 
		                    {
		                        String scannedIRefValue = displayValue;
		                        String updateRefValue = newIdentifier.referenceValue();
		                        // check if we really have an updated value
		                        if (!scannedIRefValue.equals(updateRefValue)) 
		                        {
		                            replacementUniqueName = newIdentifier;
		                        }
		                    }
		                    
		                }// end of if we got a metadata object
		                return replacementUniqueName;
		            }
		    	};
		
		    	return updater;
	}


	public Collection<IMfwLineageObject> getReferencedObjects()
    {
        // A live view in first-reference order. Objects that failed to resolve are absent.
        return m_referencedObjectsMap.values();
    }
    
    public String getUpdatedValue()
    {
        return m_updatedListing.expression();
    }

    public boolean isObjectReference() 
    {
        // whether or not the expression is a simple, unmodified reference to a single object
    	return m_simpleObjectReference;
    }
}
