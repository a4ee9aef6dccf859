package com.norbevia.metadataService.sources.contentmanager;

import com.norbevia.developer.schemas.bibus._3.PropEnum;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Cache for objects that are obtained as part of an operation that maps search path
 * to a particular object
 * 
 */
public class SearchPathMap {
    
    CMQuery m_cmQuery;
    /**
     * Maps storeId to search path so different search paths for the same object resolve to one
     * entry; LinkedHashMap keeps insertion order.
     */
    HashMap<String, String> m_storedIdSearchPathMap = new LinkedHashMap<String, String>();
    HashMap<String, Object> m_searchPathObjectMap = new LinkedHashMap<String, Object>();
    
    /**
     * Constructor
     * 
     * @param cmQueryHelper Source CM query helper that will perform any necessary further searches
     */
    public SearchPathMap(CMQuery cmQueryHelper) {
        m_cmQuery = cmQueryHelper;
    }
    
    /**
     * Adds a new search path to the search path map 
     * 
     * @param searchPath Search path
     * @param obj Object corresponding to the given searchPath
     */
    public void add(String searchPath, Object obj) {
        // No storeId is recorded, so find cannot match other search paths of this object through
        // the storeId lookup.
        m_searchPathObjectMap.put(searchPath, obj);
    }
    
    /**
     * Registers the given source object as having the search path corresponding to the 
     * given combined object
     * 
     * @param cmObj Source CM helper object
     * @param obj Object maintaining references to the CM object
     */
    public void registerCMObj(CMObject cmObj, Object obj) {
        String storeId = cmObj.getStoreId();
        String searchPath = cmObj.getSearchPath();
        // A later registration with the same storeId replaces the earlier search path.
        m_storedIdSearchPathMap.put(storeId, searchPath);
        m_searchPathObjectMap.put(searchPath, obj);            
    }

    /**
     * Looks for an object in the search path map corresponding to the given search path
     * 
     * @param searchPath Search path
     * @return Object corresponding to the given searchPath if found, null otherwise.
     */
    public Object find(String searchPath) {
        Object foundObj = m_searchPathObjectMap.get(searchPath);
        // A miss, or a stored null value, costs a Content Manager query each time, because
        // unresolved paths are not cached.
        if (foundObj == null) {
            // look up object in CM to obtain the storeId needed for searching the storeId, searchPath map and link up the object
            CMObject cmObj = m_cmQuery.querySingleObj(searchPath, new PropEnum[] {PropEnum.searchPath, PropEnum.storeID});
            if (cmObj != null) {
                String storeId = cmObj.getStoreId();
                String foundSearchPath = m_storedIdSearchPathMap.get(storeId);
                if (foundSearchPath != null) {
                    foundObj = m_searchPathObjectMap.get(foundSearchPath);
                }
                // Caches the new search path as an alias of the found object.
                if (foundObj != null) {
                    // the storeId has been found in cm, the search path exists in the map - put the
                    // search path into the searchPathObjMap to speed up subsequent requests
                    m_searchPathObjectMap.put(searchPath, foundObj);
                }
            }
        }
        return foundObj;
    }

}
