/*
 * Wraps a content-manager object as a lineage node. On construction it copies the object's class
 * and a fixed set of descriptive properties into a property container, each with a localized
 * display name. Its id, name and type come from the object's search path, its default name and the
 * axis class given to the constructor. Children attach through addChild, which sets their parent
 * link, and are re-sorted by ObjectPositionCompare on every read. The static arrays name the
 * content-manager properties to request; the UI set adds the descriptive ones the constructor
 * reads.
 */
package com.norbevia.metadataService.command.lineage.adapters.response;

import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageObject;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageProperty;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageTransformation;
import com.norbevia.metadataService.sources.contentmanager.CMObject;
import com.norbevia.metadataService.sources.contentmanager.CMQuery;
import com.norbevia.metadataService.sources.mfw.LocalizedSchemaValues;
import com.norbevia.metadataService.util.misc.AxisTypesHelper;
import com.norbevia.metadataService.util.misc.LocalizedStrings;

import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

public class CMLineageObject implements ILineageObject
{
    public final static PropEnum[] baseClassQueryProps = {
        PropEnum.storeID,      
        PropEnum.searchPath,
        PropEnum.objectClass,  
        PropEnum.defaultName,
        PropEnum.owner,              
        PropEnum.parent,
        PropEnum.version}; 

    /**
     * The base properties plus the four descriptive properties that the constructor reads through
     * defaultDescription, defaultScreenTip, contact and contactEMail.
     */
    public final static PropEnum[] uiClassQueryProps = CMQuery.concatProps(baseClassQueryProps, new PropEnum[] {                       
        PropEnum.defaultDescription,   
        PropEnum.defaultScreenTip,
        PropEnum.contact,               
        PropEnum.contactEMail}); 
    
    /**
     * Lets a caller request extra properties on top of the base set without rebuilding the array.
     */
    public static PropEnum[] getBaseClassQueryProps(PropEnum[] additionalQueryProps)
    {
    	return CMQuery.concatProps(baseClassQueryProps,additionalQueryProps);
    }
    
    public static PropEnum[] getUIClassQueryProps(PropEnum[] additionalQueryProps)
    {
    	return CMQuery.concatProps(uiClassQueryProps,additionalQueryProps);
    }
    
	LocalizedStrings m_strings;
	CMObject m_cmObj;
	BasicLineagePropertyContainer m_properties = new BasicLineagePropertyContainer();
	ILineageObject m_parent;
	Vector<ILineageObject> m_children = new Vector<ILineageObject>();
	Class<? extends BaseClass> m_axisClassType;
	ILineageTransformation m_transformation;
			
	public CMLineageObject(Class<? extends BaseClass> axisClassType, CMObject uiClassObj)
		{
		m_cmObj = uiClassObj;
		// The object must come from a query, because the locale for every display string is taken
		// from its source query.
		m_strings = new LocalizedStrings(m_cmObj.getSourceQuery().getProductLocale());
        m_axisClassType = axisClassType;

        //get the localized string for "objectType"
		LocalizedStrings mfwStrings = new LocalizedStrings(m_cmObj.getSourceQuery().getProductLocale(), "mfwModel");        
        // objectType is always stored, even when its lookups find nothing. Its display name comes
        // from the mfwModel strings, its value is the raw object class, and its display value is
        // looked up under "MSR_OM_" plus that class; a class "report" gives the key
        // "MSR_OM_report".
        m_properties.addProperty("objectType", 
        		mfwStrings.getLocalizedValue(LocalizedSchemaValues.MSGSECTIONPREFIX + "objectType"), 
        		m_cmObj.getObjectClass(), 
        		m_strings.getLocalizedValue("MSR_OM_" + m_cmObj.getObjectClass()));
        
        // Each value goes through the PropEnum overload, which drops null and empty values.
        // contact and owner store the referenced object's defaultName, not the reference itself.
        addProperty(PropEnum.description,          uiClassObj.getStringPropValue(PropEnum.defaultDescription));
        addProperty(PropEnum.screenTip,            uiClassObj.getStringPropValue(PropEnum.defaultScreenTip));
        addProperty(PropEnum.contact,              uiClassObj.getRefObjPropValue(PropEnum.contact, PropEnum.defaultName));
        addProperty(PropEnum.contactEMail,         uiClassObj.getStringPropValue(PropEnum.contactEMail));
        addProperty(PropEnum.owner,                uiClassObj.getRefObjPropValue(PropEnum.owner, PropEnum.defaultName));
        addProperty(PropEnum.version,              uiClassObj.getStringPropValue(PropEnum.version));
		}
	
	/**
	 * Stored under the enum's value string with a null display value, and skipped entirely when
	 * the value is null or empty.
	 */
	public void addProperty(PropEnum prop, String propValue)
	{
    if (propValue != null && propValue.length() > 0) 
    { 
        m_properties.addProperty(prop.getValue(),
                                    getPropDisplayName(prop, m_cmObj.getSourceQuery().getProductLocale()), 
                                    propValue, 
                                    null);
    }
}
	
	/**
	 * Looks up "MSR_OM_" plus the enum's string form; when the localized string is null or empty
	 * it falls back to the enum's value.
	 */
	private String getPropDisplayName(PropEnum propertyName, String productLocale)
	{
        String propertyDisplayName = m_strings.getLocalizedValue("MSR_OM_" + propertyName);
        
        if (propertyDisplayName == null || propertyDisplayName.length() == 0) 
        {
            propertyDisplayName = propertyName.getValue();
        }

        return propertyDisplayName;
	}
	
	/**
	 * The child's parent is set to this node before it is stored. There is no duplicate check, so
	 * adding the same child twice lists it twice.
	 */
	public void addChild(ILineageObject child)
		{
		child.setParent(this);
		m_children.add(child);
		}
	public Collection<ILineageObject> getChildren()
		{
		// Sorts the vector in place on every call and returns it, so callers receive the live,
		// reordered list.
		Collections.sort (m_children, new ObjectPositionCompare()) ;
		return m_children;
		}
	public String getId()
		{
		return m_cmObj.getSearchPath();
		}
	public String getName()
		{
		return m_cmObj.getDefaultName();
		}
	public String getType()
		{
		// The type comes from the axis class passed in at construction, not from the object's
		// objectClass.
		return AxisTypesHelper.getOMClassTypeName(m_axisClassType);
		}
	public ILineageObject getParent()
		{
		return m_parent;
		}
	public void setParent(ILineageObject parent)
		{
		m_parent = parent;
		}
	public void addProperty(ILineageProperty prop)
		{
		m_properties.addProperty(prop);
		}
	public Collection<ILineageProperty> getProperties()
		{
		return m_properties.getProperties();
		}
	public ILineageProperty getProperty(String propertyName)
		{
		return m_properties.getProperty(propertyName);
		}
	// id, name and type come from the content manager object and cannot be changed
	public void setId(String id)
		{
		}
	public void setName(String name)
		{
		}
	public void setType(String type)
		{
		}
	/**
	 * Always returns null, and setTransformation discards its argument, so this node never reports
	 * a transformation.
	 */
	public ILineageTransformation getTransformation()
		{
		return null;
		}
	public void setTransformation(ILineageTransformation transformation)
	{
	}

	public CMObject getCmObj()
		{
		return m_cmObj;
		}

	}
