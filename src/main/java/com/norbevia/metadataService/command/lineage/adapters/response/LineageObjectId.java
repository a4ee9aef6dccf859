/*
 * Represents a lineage object id as a V5 unique-name reference plus an optional trailing suffix,
 * and converts between the string form and lists of name parts. The string constructor splits at
 * the last ']'. The shortcut constructor merges two ids part by part. translate rebuilds the id
 * from the root down, replacing each part with the name the model reports for its node. equals and
 * hashCode both use getValue, so two ids are equal exactly when reference text plus suffix match.
 */
package com.norbevia.metadataService.command.lineage.adapters.response;

import com.norbevia.metadataService.sources.mfw.MultilingualPropertyTranslater;
import com.norbevia.metadataService.sources.mfw.NodeQuery;
import com.norbevia.metadataService.sources.mfw.PropertyNodeRetrieval;
import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePart;
import com.norbevia.xqe.ast.v5Exp.uniqueName.IV5UniqueNamePiece;
import com.norbevia.xqe.ast.v5Exp.uniqueName.adapters.V5UniqueNamePartNameValue;
import com.norbevia.xqe.ast.v5Exp.uniqueName.adapters.V5UniqueNamePieceNamePartList;
import com.norbevia.xqe.ast.v5Exp.uniqueName.adapters.V5UniqueNamePieceReferenceValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstracts a lineage object id, which is the V5 uniqueName of an object with an optional
 * suffix (the text after the last ']') qualifying the complex-property id
 */
public class LineageObjectId
	{
	private IV5UniqueNamePiece m_namedReference = null;
	/**
	 * Null means no suffix; getValue then returns the reference text alone.
	 */
	private String m_suffix = null;
	
	/**
	 * For "[a].[b]#x" the last ']' is at index 6, not the final index 8, so the suffix is "#x" and
	 * the reference is "[a].[b]". A string ending in ']' gets no suffix, and one with no ']' at
	 * all becomes entirely suffix.
	 */
	public LineageObjectId(String value)
		{
		String referenceValue = value;
		int lastNamePartEndCharPosition = value.lastIndexOf(']');
		if (lastNamePartEndCharPosition != (value.length()-1))
			{
			m_suffix = value.substring(lastNamePartEndCharPosition+1);
			referenceValue = value.substring(0, lastNamePartEndCharPosition+1);
			}
		m_namedReference = new V5UniqueNamePieceReferenceValue(referenceValue);
		}

	public LineageObjectId(IV5UniqueNamePiece namedReference)
		{
		m_namedReference = namedReference;
		}
	
	public LineageObjectId(IV5UniqueNamePiece namedReference, String complexPropertySuffix)
		{
		m_namedReference = namedReference;
		m_suffix = complexPropertySuffix;
		}

	/**
	 * The result has as many parts as the target. The first N come from the shortcut id, where N
	 * is the shortcut's part count, and the rest come from the target. A shortcut [s1,s2] and a
	 * target [t1,t2,t3,t4] give [s1,s2,t3,t4]. Only the target's suffix is kept.
	 */
	public LineageObjectId(String viaShortcutRef, String targetRef)
		{
		LineageObjectId viaShortcutIdHelper = new LineageObjectId(viaShortcutRef);
		LineageObjectId targetIdHelper = new LineageObjectId(targetRef);
		List<IV5UniqueNamePart> viaShortcutIdParts = viaShortcutIdHelper.getParts();
		List<IV5UniqueNamePart> targetIdParts = targetIdHelper.getParts();
		
		int viaShortcutIdPartsSize = viaShortcutIdParts.size();
		ArrayList<IV5UniqueNamePart> namePartList = new ArrayList<IV5UniqueNamePart>();
		
		for (int targetIdPartsIdx = 0; targetIdPartsIdx < targetIdParts.size(); targetIdPartsIdx++)
			{
			IV5UniqueNamePart currentIdPart = (targetIdPartsIdx < viaShortcutIdPartsSize) ?
					viaShortcutIdParts.get(targetIdPartsIdx) :
					targetIdParts.get(targetIdPartsIdx);
			namePartList.add(currentIdPart);
			}
		
		m_namedReference = new V5UniqueNamePieceNamePartList(namePartList);
		m_suffix = targetIdHelper.getComplexPropertySuffix();
		}
	
	public IV5UniqueNamePiece getNamedReference()
		{
		return m_namedReference;
		}
	
	public String getValue()
		{
		String referenceValue = m_namedReference.referenceValue();
		if (null != m_suffix)
			{
			referenceValue += m_suffix;
			}
		return referenceValue;
		}	
	
	public List<IV5UniqueNamePart> getParts()
		{
		return m_namedReference.nameParts();
		}
	
	public String getComplexPropertySuffix()
		{
		return m_suffix;
		}
	
	/**
	 * Recurses on the parent parts, so an id of n parts makes n-1 nested calls, each translating
	 * one level from the root down. The part list must be an ArrayList with at least one part, or
	 * the cast or the removal throws.
	 */
	public LineageObjectId translate(MFWGateway modelGateway, MultilingualPropertyTranslater multilingualPropertyTranslater)
		{
		NodeQuery nodeQuery = new NodeQuery(modelGateway);
		LineageObjectId translatedId = null;
		
		List<IV5UniqueNamePart> idParts = getParts();
		
		// Works on a clone so that removing the last part leaves the list held by the reference
		// untouched.
		List<IV5UniqueNamePart> parentIdParts = (List<IV5UniqueNamePart>) ((ArrayList<IV5UniqueNamePart>)idParts).clone();
		IV5UniqueNamePart namePart = parentIdParts.remove(parentIdParts.size() - 1);

		List<IV5UniqueNamePart> translatedIdParts = new ArrayList<IV5UniqueNamePart>();
		
		if (parentIdParts.size() > 0)
			{
			IV5UniqueNamePiece parentRef = new V5UniqueNamePieceNamePartList(parentIdParts);
			LineageObjectId parentId = new LineageObjectId(parentRef);		
			LineageObjectId translatedParentId = parentId.translate(modelGateway, multilingualPropertyTranslater);
			translatedIdParts.addAll(translatedParentId.getParts());
			}

		// The lookup uses this level's original full reference, not the translated parent. When no
		// node is found, the original last part is kept as it is.
		MFWNodeHandle foundNode = nodeQuery.findObjectNodeForId(m_namedReference);
        if (foundNode != null)
            {
 			PropertyNodeRetrieval propertyNodeRetrieval = new PropertyNodeRetrieval(modelGateway, foundNode, MFWModelRes.getInstance().RID_name, multilingualPropertyTranslater);
        	namePart = new V5UniqueNamePartNameValue(propertyNodeRetrieval.getValue());
            }

 		translatedIdParts.add(namePart);
		
        IV5UniqueNamePiece translatedIdNamedReference = new V5UniqueNamePieceNamePartList(translatedIdParts);
        
        // The suffix carries over unchanged; only the name parts are translated.
        translatedId = new LineageObjectId(translatedIdNamedReference, getComplexPropertySuffix());
		
		return translatedId;
		}
	
	public boolean equals(Object obj)
		{
		if (obj instanceof LineageObjectId)
			{
			LineageObjectId loid = (LineageObjectId)obj;
			if (loid != null)
				return getValue().equals(loid.getValue());
			}
		return false;
		}
	/**
	 * Hashes the same string equals compares, keeping the two consistent for use in hash-based
	 * collections.
	 */
	public int hashCode ()
		{
		return getValue().hashCode();
		}
	}
