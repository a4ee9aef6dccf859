package com.norbevia.metadataService.command.lineage.api.interfaces;

//=============================================================================================
/**
 * Interface ILineageProperty.
 * The ILineageProperty interface is extended from ILineageParam. It represents report
 * property definition.
 */
public interface ILineageProperty
extends ILineageParam {
	
	/**
	 * Element names for a property; displayName and displayValue carry readable forms next to the
	 * name and value inherited from ILineageNameValuePair.
	 */
	public static final String PROPERTY = "property";						//$NON-NLS-1$
	public static final String DISPLAY_NAME = "displayName";				//$NON-NLS-1$
	public static final String DISPLAY_VALUE = "displayValue";				//$NON-NLS-1$

	/**
	 * Returns the property display name portion of the name/value pair.
	 * @return
	 */
	public String getDisplayName();

	/**
	 * Sets the property display name portion of the name/value pair.
	 * @param value
	 */
	public void setDisplayName(String value);

	/**
	 * Returns the property display value.
	 * @return
	 */
	public String getDisplayValue();
	
	/**
	 * Sets the property display value.
	 * @param propertyDisplayValue
	 */
	public void setDisplayValue(String propertyDisplayValue);
}
