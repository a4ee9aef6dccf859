package com.norbevia.metadataService.sources.contentmanager;

import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.PropEnum;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axis.description.TypeDesc;
import org.dom4j.Element;

/**
 * Helper wrapper for interacting with objects retrieved from Content Manager
 * 
 */
public class CMObject {

    private static final String ITEM = "item";
    private static final String VALUE = "value";
    
    CMQuery m_sourceQuery;
    /**
     * May be null, in which case getStringPropValue returns null but getProp must not be called.
     */
    Element m_itemElem;
    String m_storeId;
    String m_searchPath;
    String m_objectClass;
    String m_defaultName;

    /**
     * Constructor
     * 
     * @param cmQueryHelper
     * @param itemElem <item> element in <value> element for this object as obtained from a Content Manager query 
     */
    public CMObject(CMQuery cmQueryHelper, Element itemElem) {
        m_sourceQuery = cmQueryHelper;
        m_itemElem = itemElem;
    }

    /**
     * @return the ID of this object
     */
    public String getStoreId() {
        // Only non-null values are cached, so an absent property is looked up again on every call.
        if (m_storeId == null) {
            m_storeId = getStringPropValue(PropEnum.storeID); 
        }
        return m_storeId;
    }

    /**
     * @return the search path of this object
     */
    public String getSearchPath() {
        if (m_searchPath == null) {
            m_searchPath = getStringPropValue(PropEnum.searchPath); 
        }
        return m_searchPath;
    }

    /**
     * @return the default name of this object
     */
    public String getDefaultName() {
        if (m_defaultName == null) {
            m_defaultName = getStringPropValue(PropEnum.defaultName); 
        }
        return m_defaultName;
    }

    /**
     * @return the object class name of this object as returned by Content Manager
     */
    public String getObjectClass() {
        if (m_objectClass == null) {
            m_objectClass = getStringPropValue(PropEnum.objectClass); 
        }
        return m_objectClass;
    }
    
    /**
     * @param expectedAxisClass the Bibus class that corresponds to the Content Manager object type of this object 
     * @return true if this object corresponds to the given Bibus class
     */
    public boolean isAxisType(Class<? extends BaseClass> expectedAxisClass) {
        // Only the local part of the Axis XML type is compared, so the namespace is ignored; a
        // null object class gives false.
        String objectClass = getObjectClass();            
        TypeDesc expectedTypeDesc = TypeDesc.getTypeDescForClass(expectedAxisClass);
        QName expectedXmlType = expectedTypeDesc.getXmlType();
        String expectedXmlTypeLocalPart = expectedXmlType.getLocalPart();
        
        return expectedXmlTypeLocalPart.equals(objectClass);

    }

    /**
     * Obtains the <prop> element corresponding to the given property if it exists in this object obtained from Content Manager
     * 
     * @param propName
     * @return Raw Element representation of <prop> element for given property ID, or null if it does not exist
     */
    public Element getProp(PropEnum propName) {
        // Precondition: m_itemElem is non-null. The child is looked up by the property's string
        // value directly under <item>.
        return m_itemElem.element(propName.getValue());
    }

    /**
     * Retrieves the property value for a property of this object assuming the property value
     * is contained directly in the value element, i.e. for non collection/object reference properties
     *  
     * @param propName
     * @return The text value for the given attribute as a string
     */
    public String getStringPropValue(PropEnum propName) {
        String propValue = null;
        
        if (m_itemElem != null) {
            Element propElem = getProp(propName);
            
            if (propElem != null) {
                Element valueElem = propElem.element(VALUE);
                if (valueElem != null) {
                    // An empty <value> yields "", not null, so an absent property and an empty one
                    // can be told apart.
                    propValue = new String();
                    propValue += valueElem.getText();
                }
            }
        }
        
        return propValue;
    }

    /**
     * Gets the parent of this object, if available
     * 
     * @return CMObject representing parent
     */
    public CMObject getParent() {
        
        CMObject parent = null;
        
        Element propElem = getProp(PropEnum.parent);
        
        if (propElem != null) {
            Element propValueElem = propElem.element(VALUE);

            if (propValueElem != null) {
                // Only the first <item> of the parent value is used; any others are ignored.
                List<Element> itemElemList = propValueElem.elements(ITEM);
                if (itemElemList.size() > 0) {
                    Element itemElem = itemElemList.get(0);
                    if (itemElem != null) {
                        parent = new CMObject(m_sourceQuery, itemElem);
                    }
                }
            }
        }
        
        // Every call re-queries Content Manager by search path, and the result is not cached.
        // Returns null if the query finds nothing, even though a partial parent was read.
        if ((parent != null) && (parent.getSearchPath() != null)) {
            // the returned parent may not contain a complete set of properties, query for the full properties by its search path
            parent = getSourceQuery().querySingleObj(parent.getSearchPath(), CMQuery.baseClassProps);
        }
        
        return parent;
        
    }

    /**
     * Gets the search path of the parent of this object, if available
     * 
     * @return Search path of parent object, or null if not available
     */
    public String getParentSearchPath() {
        // The fallback query in getRefObjPropValue needs the parent's searchPath itself, so this
        // never queries; it returns null when the parent item has no searchPath.
        return getRefObjPropValue(PropEnum.parent, PropEnum.searchPath);
    }

    /**
     * Retrieves the value of the given refobj attribute contained in the given property attribute of this object
     * assuming that the given refobj property is contained within this object (i.e. it has been set/available in the property collection
     * used when obtaining this object or that the given property attribute can be used to perform a trusted query to obtain the given 
     * refobj property value
     * 
     * @param propName
     * @param refobjProp
     * @return
     */
    public String getRefObjPropValue(PropEnum propName, PropEnum refobjProp) {
        // Defaults to a trusted query when a fallback lookup is needed.
        return getRefObjPropValue(propName, refobjProp, true);
    }

    /**
     * Retrieves the value of the given refobj attribute contained in the given property attribute of this object
     * assuming that the given refobj property is contained within this object (i.e. it has been set/available in the property collection
     * used when obtaining this object or that the given property attribute can be used to perform a query to obtain the given 
     * refobj property value
     * 
     * @param propName
     * @param refobjProp
     * @param isTrusted
     * @return
     */
    public String getRefObjPropValue(PropEnum propName, PropEnum refobjProp, boolean isTrusted) {
        
        String refobjPropValue = null;
        
        Element propElem = getProp(propName);
        if (propElem != null) {
            Element propValueElem = propElem.element(VALUE);
            if (propValueElem != null) {
                List<Element> itemElemList = propValueElem.elements(ITEM);
                if (itemElemList.size() > 0) {
                    Element itemElem = itemElemList.get(0);
                    if (itemElem != null) {
                        Element refobjPropElem = itemElem.element(refobjProp.getValue());
                        if (refobjPropElem != null) {
                            // elementText gives null when <value> is missing; because the property
                            // element exists, no fallback query is made in that case.
                            refobjPropValue = refobjPropElem.elementText(VALUE);
                        }

                        // if refobj property value was not set directly, query using searchPath
                        if (refobjPropElem == null) {
                            Element refobjSearchPathElem = itemElem.element(PropEnum.searchPath.getValue());
                            if (refobjSearchPathElem != null) {
                                String refobjSearchPathValue = refobjSearchPathElem.elementText(VALUE);
                                if (refobjSearchPathValue != null) {
                                    PropEnum[] refobjQueryProps = {refobjProp};
                                    // Asks only for refobjProp, so the returned object holds just
                                    // that property.
                                    CMObject refobj = m_sourceQuery.querySingleObj(refobjSearchPathValue, refobjQueryProps, isTrusted);
                                    if (refobj != null) {
                                        refobjPropValue = refobj.getStringPropValue(refobjProp);
                                    } else {
                                        refobjPropValue = null;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return refobjPropValue;
    }

    /**
     * @return Raw <item> element for this object
     */
    public Element getItemElem() {
        return m_itemElem;
    }
    
    /**
     * @return CMQuery helper used to obtain this object from Content Manager
     */
    public CMQuery getSourceQuery() {
        return m_sourceQuery;
    }

}
