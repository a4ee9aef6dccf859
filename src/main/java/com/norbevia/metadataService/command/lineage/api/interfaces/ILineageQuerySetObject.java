package com.norbevia.metadataService.command.lineage.api.interfaces;

import com.norbevia.metadataService.command.api.IElementSerializable;
import com.norbevia.metadataService.command.lineage.api.client.LineageObject;

import java.util.Collection;

//=============================================================================================
/**
 * Interface ILineageQuerySetObject.
 */
public interface ILineageQuerySetObject 
extends ILineageObjectBase, IElementSerializable {
	
	/**
	 * Element name for the text returned by getExpression.
	 */
	public static final String EXPRESSION = "expression";       //$NON-NLS-1$
	
	/**
	 * Return expression
	 *	*/
	public String getExpression();
	/**
	 * Referenced objects are returned as plain strings, not as lineage objects.
	 */
	public Collection<String> getReferencedObjects();
	/**
	 * Convert this query set object to a lineage object 
	 * which applications do understand.
	 * @return LineageObject
	 */
	public LineageObject convertToLineageObject();
}
