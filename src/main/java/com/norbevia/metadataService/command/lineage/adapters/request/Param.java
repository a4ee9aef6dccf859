package com.norbevia.metadataService.command.lineage.adapters.request;

import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageParam;


/**
 * This class is a representation of a parameter for lineage.
 * It implements the ILineageParam interface.
 */
public class Param implements ILineageParam
{
    //######################################################################
    //                          MEMBER VARIABLES
    //######################################################################
    /**
     * name of the paramater
     */
    String m_name;

    /**
     * String value of the parameter
     */
    String m_value;

    //######################################################################
    //                           CONSTRUCTORS
    //######################################################################
    public Param()
    {
    }

    /**
     * Constructor used to create a new Param object with a name and value.
     */
    public Param(String sName, String sValue)
    {
        m_name = sName;
        m_value = sValue;
    }

    //######################################################################
    //                             Methods
    //######################################################################
    /**
     * This method gets the name of the parameter.
     * 
     * @return String containing the name.
     */
    @Override
    public String getName()
    {
        return m_name;
    }

    /**
     * This method allows the caller to set a name for the parameter.  
     * 
     * @param name - name to assign to the parameter
     */
    @Override
    public void setName(String name)
    {
        m_name = name;
    }

    /**
     * This method gets the string representation of the parameter's value.
     * 
     * @return String containing the parameter's value
     */
    @Override
    public String getValue()
    {
        return m_value;
    }

    /**
     * This method allows the user to set the value of the parameter.
     * 
     * @param value - String representation of the parameter's value
     */
    @Override
    public void setValue(String value)
    {
        m_value = value;
    }

    /**
     * The equality operator used when the caller needs to compare
     * one Param object to another Param object.
     * 
     * @return boolean if objects equal return true, otherwise return false
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null || obj.getClass() != this.getClass())
        {
            return false;
        }

        Param objParam = (Param)obj;

        boolean bEqualName = false;
        // Two null names count as equal, while a null and a non-null name do not. Values follow
        // the same rule below.
        if (getName() != null && objParam.getName() != null)
        {
            bEqualName = getName().equals(objParam.getName());
        }
        else
        {
            bEqualName = getName() == objParam.getName();
        }

        boolean bEqualValue = false;
        if (getValue() != null && objParam.getValue() != null)
        {
            bEqualValue = getValue().equals(objParam.getValue());
        }
        else
        {
            bEqualValue = getValue() == objParam.getValue();
        }

        // Both name and value must match.
        return bEqualName & bEqualValue;
    }

    /**
     * The hash code numeric representation.
     * 
     * @return the hash code
     */
    @Override
    public int hashCode()
    {
    	int hash = 7;
    	// Null fields hash as 0. With both null, hash goes 7, then 31*0+7 = 7, then 31*7+0 = 217.
    	hash = 31 * (getName() == null ? 0 : getName().hashCode()) + hash;
    	hash = 31 * hash + (getValue() == null ? 0 : getValue().hashCode()) ;
    	return hash;
    }
}
