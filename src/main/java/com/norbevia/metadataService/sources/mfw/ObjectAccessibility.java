package com.norbevia.metadataService.sources.mfw;

import com.norbevia.mfw4j.framework.MFWGateway;
import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.mfw4j.framework.MFWNodeHandle;

/**
 * Class defining some convenience methods to evaluate objects accessibility
 */
public class ObjectAccessibility
{
	String m_visibleValue;

	private static final String VISIBLEANDACCESSIBLE = "visibleAndAccessible";
	private static final String HIDDENANDACCESSIBLE = "hiddenAndAccessible";
	
	public ObjectAccessibility(MFWGateway modelGateway, MFWNodeHandle node)
	{	
		PropertyNodeRetrieval nodeRetrieval = new PropertyNodeRetrieval(modelGateway, node, 
	                									MFWModelRes.getInstance().RID_visible);
		       
        // Without a visible property the value stays null, which counts as accessible.
        if(nodeRetrieval.getPropertyNode() != null)
        {        		
        	m_visibleValue = nodeRetrieval.getValue();
        }
	}
	
	 /**
     * Check for the accessibility of the object.
     * @return - If result is true, the object is accessible.  Otherwise it returns false. 
     */
    public boolean isAccessible()
	{
		// Only the two accessible values, or no value at all, pass. Any other visible setting
		// makes the object inaccessible.
		return  m_visibleValue == null
			|| m_visibleValue.equals(VISIBLEANDACCESSIBLE)
			|| m_visibleValue.equals(HIDDENANDACCESSIBLE);
	}	
}
