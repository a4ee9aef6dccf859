/*
 * Reads the content locale list for the current content locale from the configuration. It turns
 * that list into either a one-entry map or a sorted JSON listing. Each method creates and
 * initialises its own configuration object and rethrows configuration errors as RuntimeException.
 */
package com.norbevia.metadataService.ui.jsp.base;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class LanguageUtils extends BaseHelper {

	public LanguageUtils(){}

	/**
	 * Returns a map holding at most one entry: the current content locale mapped to the display
	 * name listed for it. A null list or no exact key match gives an empty map.
	 */
	public Map getSupportedLocales() {
		TreeMap localeMap = new TreeMap();
		
		try {
			String strLocale = getContentLocale();
			ICCLConfiguration pcfg = CCLConfigurationFactory.createConfiguration();
			pcfg.init();
			
			Map maps = pcfg.getContentLocaleList(strLocale);
			if (maps == null) {
				return localeMap;
			}
			Iterator it2 = maps.entrySet().iterator();
			
			while(it2.hasNext()) {
				Map.Entry entry = (Map.Entry)it2.next();
				if(entry.getKey().toString().compareTo(strLocale) == 0) {
					localeMap.put(strLocale,entry.getValue().toString());
					break;
				}
			}
			return localeMap;
		} catch (CCLConfigurationException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public String getLocales() {
		
		String strResult = null;
		try {
					// Entries are ordered by localeName, and two entries with the same localeName
					// count as one, so the later one is dropped.
					SortedSet<JSONObject> langSet = new TreeSet<JSONObject>(new Comparator<JSONObject>(){
					public int compare(JSONObject a, JSONObject b){
					    String value1 = (String) a.get("localeName");
					    String value2  = (String)b.get("localeName");
					    return value1.compareTo(value2);
					   }
					});

					JSONObject rootnode = null;
					rootnode = new JSONObject();
					JSONArray nodeChildren = new JSONArray();
					rootnode.put("lang", nodeChildren);
					
					String strLocale = getContentLocale();
					ICCLConfiguration pcfg = CCLConfigurationFactory.createConfiguration();
					pcfg.init();
								
					Map maps = pcfg.getContentLocaleList(strLocale);
					if (maps != null)
					{
						Set entries = maps.entrySet();
						Iterator it = entries.iterator();
						JSONObject langnode = null;
						while(it.hasNext()) 	
						{
							Map.Entry entry = (Map.Entry)it.next();
							String key = (String) entry.getKey();
							// Only keys without a hyphen are kept; for example, "fr" is listed
							// while "fr-ca" is skipped.
							if (!key.contains("-"))
							{
								String value = (String) entry.getValue();
								langnode = new JSONObject();
								langnode.put("localeName",value);
								langnode.put("localeId", key);
								langSet.add(langnode);
							}
						}
						Iterator<JSONObject> itLang = langSet.iterator();
						while(itLang.hasNext()) 
						{
							langnode = itLang.next();
							nodeChildren.add(langnode);
						}
						// The result has the form
						// {"lang":[{"localeName":...,"localeId":...},...]}, and when the
						// configuration returns no list the method returns null instead.
						strResult = rootnode.toString();
						// The map returned by the configuration is emptied after use.
						maps.clear();
					}
		} catch (CCLConfigurationException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return strResult;
	}
}
