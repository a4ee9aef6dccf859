package com.norbevia.metadataService.command.lineage.api.interfaces;

/**
 * Interface ILineageNameValuePair
 * ILineageNameValuePair holds a parameter or parameter-like value in the form of name/value pair. 
 */
public interface ILineageNameValuePair {

	/**
	 * Element name for the name part; ILineageObjectBase.NAME uses the same literal.
	 */
	public static final String NAME = "name";		//$NON-NLS-1$
	
	/**
	 * Returns the name portion of the name/value pair.
	 * @return value
	 */
	public String getName();
	
	/**
	 * Sets the name portion of the name/value pair.
	 * @param value
	 */
	public void setName(String value);
	
	/**
	 * Returns the value portion of the name/value pair.
	 * @return value
	 */
	public String getValue();
	
	/**
	 * Sets the value portion of the name/value pair.
	 * @param value
	 */
	public void setValue(String value);
}
