/*
 * Holds a type string and a value string, and writes the value as a "d:value" child of a given
 * element.
 */
package com.norbevia.metadataService.command.personalData;

import org.dom4j.Element;

final class CXmlType {
    // Members
    public String                       sType = null;
    public String                       sValue = null;

    public CXmlType( String type, String value)
    {
        sType = type;
        sValue = value;
    }
    
    public CXmlType( CXmlType aVal )
    {
        // Throws NullPointerException when aVal is null.
        this( aVal.getType(),aVal.getValue());
    }
    
    /**
     * @return the type
     */
    public String getType() {
        return sType;
    }
    /**
     * @return the value
     */
    public String getValue() {
        return sValue;
    }
    
    public CXmlType()
    {
        sValue = null;
        sType = null;
    }

    public void Clear() {
        sValue = null;
        sType = null;
    }
    
    /**
     * Only sValue is written and sType is never serialized; a null value gives an empty element
     * marked xsi:nil="true".
     */
    public void Serialize( Element parent) {
        Element eValue = parent.addElement("d:value");
        if( sValue != null )
            eValue.addText(sValue);
        else
            eValue.addAttribute( "xsi:nil", "true");
    }
	

}
