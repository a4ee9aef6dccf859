package com.norbevia.metadataService.command.lineage.api.interfaces;

/**
 * Interface ILineageParam
 * ILineageParam defines report parameter properties. This interface is extended
 * from the ILineageNameValuePair which holds name and value.
 */
public interface ILineageParam
extends ILineageNameValuePair {
	
    /**
     * Element name for a parameter. Implementations must keep equals and hashCode consistent with
     * each other.
     */
    public static final String PARAM = "param"; //$NON-NLS-1$
    
	/**
	 * Comparing this parameter to another object for equality
	 * @param object
	 */
    public boolean equals(Object object);

	/**
	 * Computing hash code for the parameter
	 */
	public int hashCode();
}
