/*
 * Parses an expression string into a tree and rewrites the text for lineage while collecting the
 * model objects it refers to. The constructor runs the whole pipeline at once. First a post-order
 * walk of the tree sorts its nodes into object references, member unique names (MUNs) and macro
 * strings. Then macros are evaluated, MUNs are shortened and references are swapped for their
 * localized ids, each step rewriting m_updatedExpression in turn. Parse failures are stored rather
 * than thrown, so the getters that use parse results rethrow them later.
 */
package com.norbevia.metadataService.command.lineage.source.model;

import com.norbevia.metadataService.command.lineage.adapters.response.IMfwLineageObject;
import com.norbevia.metadataService.command.lineage.adapters.response.MfwLineageQuery;
import com.norbevia.metadataService.sources.mfw.MacroEvaluator;
import com.norbevia.metadataService.util.errors.MDSRVErrorCode;
import com.norbevia.metadataService.util.errors.MDSRVErrorType;
import com.norbevia.metadataService.util.errors.MDSRVException;
import com.norbevia.metadataService.util.logging.MDSRVLogUtil;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEIDGenerator;
import com.norbevia.xqe.ast.XQENodeIndex;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeFactory;
import com.norbevia.xqe.ast.v5Exp.V5ExpressionProcessor;
import com.norbevia.xqe.ast.v5Exp.V5MacroString;
import com.norbevia.xqe.ast.v5Exp.V5MemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

public class ExpressionParser  {
	private static final String MUN_PHYSICAL_PART_PREFIX = ":";
	static final String MUN_LOGICAL_MEMBER_PART_BEGIN = "[";
	static final String MUN_divider = "->";
	/**
	 * Resolves reference strings to lineage objects; it is queried once per distinct reference
	 * that resolves.
	 */
	MfwLineageQuery m_objectFactory;
	
	final String m_expression;
	String m_updatedExpression;
	/**
	 * Keyed by the reference string in first-registration order; that order also sets the order of
	 * the localization replacements.
	 */
	LinkedHashMap m_referencedObjectsMap = new LinkedHashMap();
	Vector m_munList = new Vector();
	Vector m_macroList = new Vector();
	boolean m_bMacrosReplaced = false;
	boolean m_bSimpleObjectReference = false;
	/**
	 * Non-null only after a failed parse.
	 */
	Throwable m_xqeExceptionCause;
	
	public ExpressionParser(MfwLineageQuery objectFactory, String expression) {
		if (expression == null) {
			throw new NullPointerException (expression);
		}
		m_objectFactory = objectFactory;
		m_expression = expression;
		m_updatedExpression = m_expression;
		try  {
			// The whole pipeline runs here, so a constructed instance already holds its final
			// results or a stored failure.
			processExpression();
		}
		catch(XQERuntimeException ex) {
			MDSRVLogUtil.GetLogUtilInstance().unexpectedHandledException("com.norbevia.metadataService.mfwModel.Expression.parse(): XQERuntimeException caught when trying to parse expression: \"" + m_updatedExpression + "\". Details: ", ex);
			// The cause is kept when there is one, otherwise the XQE exception itself, so the later
			// checks always throw.
			m_xqeExceptionCause = ex.getCause() != null ? ex.getCause() : ex;
		}
	}
	
    /**
     * Skips the parse-error check, so after a failure this returns the text as far as processing
     * had got.
     */
    public String getUpdatedValue() {
        return m_updatedExpression;
    }

    public boolean isObjectReference() {
    	checkForParseException();
        return m_bSimpleObjectReference;
    }

    private void checkForParseException() {
    	if (m_xqeExceptionCause != null) {
    		// Exception: There has been a problem when processing the following expression string	
    		throw new MDSRVException(MDSRVErrorType.SERVER, MDSRVErrorCode.MSR_LIN_ExpressionParsingError, m_updatedExpression);
    	}
    }
    
    public Collection getReferencedObjects() {
    	checkForParseException();
        return m_referencedObjectsMap.values();
    }
   /**
    * Replaces every non-overlapping occurrence from left to right, by literal text and not by
    * regex; for example replaceAll("a+b+a", "a", "x") gives "x+b+x".
    */
   public String replaceAll(String string, String searchValue, String replaceValue) {
        StringBuffer updatedExpressionBuffer = new StringBuffer();
        int foundIdx = string.indexOf(searchValue);
        int searchBeginIdx = 0;
        while (foundIdx >= 0) {
    		updatedExpressionBuffer.append(string.substring(searchBeginIdx, foundIdx));
    		updatedExpressionBuffer.append(replaceValue);
    		searchBeginIdx = foundIdx + searchValue.length();
    		// Searching resumes after the inserted match, so a replacement that contains the
    		// search text is not replaced again.
    		foundIdx = string.indexOf(searchValue, searchBeginIdx);
        }
        updatedExpressionBuffer.append(string.substring(searchBeginIdx, string.length()));
               
        return new String(updatedExpressionBuffer);
    }
  
    private void processExpression() {
		analyze();

    	processMacros();
    	processMuns();
		processObjectReferences();
		// Macro values can expand into new syntax, so the rewritten text is parsed again.
		if (m_bMacrosReplaced) {
			// if there were macros, there may be more macros, MUNs, and object references.
			// Analyze expression again - and bubble up content to the top (main) parser (our parent parser):
			
			// Note: This is done with a new helper instance that is immediately thrown away.
			m_bSimpleObjectReference = false;
			ExpressionParser updatedExpressionHelper = new ExpressionParser (m_objectFactory, m_updatedExpression);
			updatedExpressionHelper.m_bSimpleObjectReference = false;
			// The helper shares this instance's map, so references found in the expanded text are
			// added to the ones already found.
			updatedExpressionHelper.m_referencedObjectsMap = m_referencedObjectsMap;
			// If the helper's own macros change the text too, this repeats one level deeper until
			// a pass leaves the macros unchanged.
			updatedExpressionHelper.processExpression();
			m_updatedExpression = updatedExpressionHelper.m_updatedExpression;
			m_referencedObjectsMap = updatedExpressionHelper.m_referencedObjectsMap ;
			m_munList = updatedExpressionHelper.m_munList;
			m_macroList = updatedExpressionHelper.m_macroList;
		}
    }

    private void analyze() {
		// create processor and node factory
		V5ExpressionProcessor m_expressionProcessor  = new V5ExpressionProcessor();
       	V5ExpNodeFactory m_expressionNodeFactory = new V5ExpNodeFactory();

       	// create id generator
       	XQEIDGenerator idGenerator = new XQEIDGenerator();
       	m_expressionNodeFactory.setNodeIDGenerator(idGenerator);
       	XQENodeIndex nodeIndex = new XQENodeIndex();
       	m_expressionNodeFactory.setNodeIndex(nodeIndex);
       	m_expressionNodeFactory.setTrace(new XQETrace());
       	// Parses the current rewritten text, not the original, so the second pass sees the
       	// expanded macros.
       	IXQEQueryNode queryNode = m_expressionProcessor.process(m_updatedExpression, m_expressionNodeFactory);
    	// if parse tree value is not null, traverse parse tree
    	if(queryNode != null)
    		traverse(queryNode);
	}
    
    /**
     * Children are handled before their parent, so nested nodes are collected before the nodes
     * that hold them.
     */
    private void traverse(IXQEQueryNode parseTreeNode) {
		// traverse through children
		IXQEQueryNode[] childMFWNodes = parseTreeNode.getChildren();
		
		// for each child, traverse the child
		for(int childNodesIdx = 0; childNodesIdx< childMFWNodes.length; childNodesIdx++) {
			IXQEQueryNode childNode = childMFWNodes[childNodesIdx];
			traverse(childNode);
		}
		
		// after the children have been traversed, handle this node by its type
    	switch (parseTreeNode.getType()) {
	    	case 201028: // multi-part identifier
	    		V5MultiPartIdentifier idNode = (V5MultiPartIdentifier )parseTreeNode;
	    		String objectReferenceValue = idNode.getIdentifier();
				if (objectReferenceValue == null || objectReferenceValue.length() < 1) {
					MDSRVLogUtil.GetLogUtilInstance().unexpectedSituation("com.norbevia.metadataService.mfwModel.Expression.addObjectReference(String): Empty object reference found for expression: + " + m_updatedExpression);
				}
				// Empty or null identifiers are only logged; they are still passed on to be
				// registered.
				registerObjectRef(objectReferenceValue);
	    		break;
	    	case 201027: // member unique name
	    		m_munList.add((V5MemberUniqueName)parseTreeNode);
	    		break;
	    	case 201016: // macro string
	    		m_macroList.add((V5MacroString)parseTreeNode);
	    		break;
	    	default:
	    		break;
    	}
	}
    
    private void registerObjectRef(String objectReferenceValue) {
		// Duplicates are dropped. Unresolved references are not stored, so each repeat queries the
		// factory and logs again.
		if (!m_referencedObjectsMap.containsKey(objectReferenceValue)) {
			IMfwLineageObject currentModelObject = m_objectFactory.query(objectReferenceValue);
			if (currentModelObject != null) {
				m_referencedObjectsMap.put(objectReferenceValue, currentModelObject);
			}
			else {
				MDSRVLogUtil.GetLogUtilInstance().unexpectedSituation("ExpressionHelper.addObjectReference(String): Could not locate object for reference: + " + objectReferenceValue +  "when processing expression: " + m_expression);
			}
		}
	}

	private void processMacros() {
		// Replace macros
		for (Iterator m_macroListIter = m_macroList.iterator(); m_macroListIter.hasNext();) {
			V5MacroString parseTreeNode = (V5MacroString)m_macroListIter.next();
			String macroValue = parseTreeNode.getValue();
			MacroEvaluator macroEvaluator = new MacroEvaluator();
  	  		// A macro counts as replaced only when evaluation changes its text, and every
  	  		// occurrence of that text is then rewritten.
  	  		String evaluatedValue = macroEvaluator.evaluate(parseTreeNode.getValue());

  	  		// replace in sourceExpression
  	  		if (!evaluatedValue.equals(macroValue)) {
  	  			m_updatedExpression = replaceAll(m_updatedExpression, macroValue, evaluatedValue);
  	  			m_bMacrosReplaced = true;
  	  		}			
		}
	}

	private void processMuns() {
		
		// Replace MUNs (and collect referenced objects)
		for (Iterator m_munListIter = m_munList.iterator(); m_munListIter.hasNext();) {
	  		V5MemberUniqueName currentMUN = (V5MemberUniqueName)m_munListIter.next();
			
	  		String objectRefPart = currentMUN.getModel();
	  		// With no logical part the physical part is used, prefixed with ":".
	  		String memberRefPart = currentMUN.getLogical();
	  		if (memberRefPart == null) {
	  			memberRefPart = MUN_PHYSICAL_PART_PREFIX + currentMUN.getPhysical();
	  		}
	  		// Rebuilds the MUN text as model, "->", member, so it can be found in the expression.
	  		String munValue = objectRefPart + MUN_divider + memberRefPart;

	  		// MUNs with a prompt are left in the text as they are, but their model reference is
	  		// still registered below.
	  		if (currentMUN.getPrompt() != null) {
	  			MDSRVLogUtil.GetLogUtilInstance().traceInformative("com.norbevia.metadataService.mfwModel.Expression.processMuns: The following MUN expression contains a prompt: " + m_expression);
	  		} 
	  		else {
	  			int memberAliasBeginPos = munValue.lastIndexOf(MUN_LOGICAL_MEMBER_PART_BEGIN);
	  			// Keeps the text from the last "[" on; for example "[m]->[Year].[2004]" is
	  			// replaced by "[2004]".
	  			String replaceValue = munValue.substring(memberAliasBeginPos);
	  			m_updatedExpression = replaceAll(m_updatedExpression, munValue, replaceValue);
	  		}
			
			registerObjectRef(objectRefPart);
	   	}
	}    
	
	private void processObjectReferences()
	{

		// Replace object references
		// If there is a single simple object reference, determine if the MR or the XQE localized that object reference
		Collection m_referencedObjects = m_referencedObjectsMap.values();
		// Starting flag: true only with at least one resolved object, at most one MUN and no
		// collected macros.
		boolean bSimpleObjectReference = m_referencedObjects.size() > 0 && // at least 1
						 m_munList.size() <= 1 && // at most 1 MUN
						 m_macroList.size() == 0; // No macros
		
		// Replace object references
		for (Iterator m_referencedObjectsIter = m_referencedObjects.iterator(); m_referencedObjectsIter.hasNext();) {
			IMfwLineageObject currentObj = (IMfwLineageObject)m_referencedObjectsIter.next();
	  		String currentObjectId = currentObj.getObjectId().getValue();

	  		// first test if localized or not
	  		if (bSimpleObjectReference && !currentObjectId.equals(m_updatedExpression.trim())) {
		  		bSimpleObjectReference = false;
	  		}
  			// second replace the identifiers with their localized form
			String currentObjectIdLocalized = currentObj.getLocalizedId();
			if (!currentObjectId.equals(currentObjectIdLocalized)) {
				// Each occurrence of the id text is rewritten, including ones inside longer
				// identifiers.
				m_updatedExpression = replaceAll(m_updatedExpression, currentObjectId, currentObjectIdLocalized);
			}			
		}
		// Stored only after all replacements, and read through isObjectReference, which first
		// rethrows any parse failure.
		m_bSimpleObjectReference = bSimpleObjectReference;
	}
}
