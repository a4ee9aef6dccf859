/*
 * Loads the MFW model resource bundle for one locale into two lookup tables when the object is
 * built: display names keyed by object or property RID, and enum value labels keyed by a qualified
 * value name. The same pass also reads five lineage labels. The getters answer only from these
 * stored values. Enum lookups fall back to the raw value name when the bundle has no label for it.
 */
package com.norbevia.metadataService.sources.mfw;

import com.norbevia.metadataService.util.misc.LocalizedStrings;
import com.norbevia.mfw4j.framework.MFWModelRes;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.ResourceBundle;

/**
 * Lists the localized message strings contained in the MFW4J bundle.
 */
public class LocalizedSchemaValues
{
	/**
	 * Scratch buffer for building enum lookup keys. It is cleared at the start of each
	 * getLocalizedEnumValue call, so no key carries over from an earlier call.
	 */
	private StringBuffer m_keyBuffer = new StringBuffer();		
	public static final String BUNDLENAME = "mfwModel";
	public static final String IDSEPARATOR = String.valueOf((char)0x5F);
	/**
	 * Every bundle key this class reads begins with this prefix, and only the part after it is
	 * stored or matched.
	 */
	public static final String MSGSECTIONPREFIX = "MSR_MFW" + IDSEPARATOR;
	private static final String ENUMPREFIX = "enum" + IDSEPARATOR;
	/**
	 * Enum keys also start with MSGSECTIONPREFIX, so they are a subset of the message keys.
	 */
	private static final String ENUMRESIDPREFIX = MSGSECTIONPREFIX + ENUMPREFIX;	
	
	public static final String KEY_OBJECT_ID = "objectId";
	public static final String KEY_OBJECT_NAME = "objectName";
	public static final String KEY_OBJECT_TYPE = "objectType";
	public static final String KEY_TRANSFORMATION = "transformation";
	public static final String KEY_EXPRESSION = "expression";
	
	private static final String UNKNOWN = "unknown";
	private static final String AGGREGATEVALUERESIDPREFIX = "aggregate";
	
	LocalizedStrings m_mfwStrings;
	LocalizedStrings m_mdsrvStrings;
	
	/**
	 * Filled only by buildMap, and only for bundle names that resolved to a RID.
	 */
	HashMap<Short, String> m_objectPropertyNameMap = new HashMap<Short, String>();
	/**
	 * Keyed by the bundle key without ENUMRESIDPREFIX: a property name or the aggregate prefix,
	 * then the separator, then the value name.
	 */
	HashMap<String, String> m_enumValueMap = new HashMap<String, String>();
	
	private String m_localizedLineageObjectIDPropertyName;
	private String m_localizedLineageObjectNamePropertyName;
	private String m_localizedLineageObjectTypePropertyName;	
	private String m_localizedLineageObjectTrasformationObjectName;	
	private String m_localizedLineageObjectExpressionObjectName;	
	
	private MFWModelRes m_modelRes = MFWModelRes.getInstance();
	
	public LocalizedSchemaValues(String locale)
	{
		m_mdsrvStrings = new LocalizedStrings(locale);
		m_mfwStrings = new LocalizedStrings(locale, BUNDLENAME);
		
		// Runs after both string sets exist, because it reads the bundle held by m_mfwStrings.
		buildMap();
	}	
	
	public LocalizedStrings getMdsrvStrings()
	{
		return m_mdsrvStrings;
	}
	
	private void buildMap()
	{		
		ResourceBundle bundle = m_mfwStrings.getBundle();
		for (Enumeration<?> keys = bundle.getKeys(); keys.hasMoreElements(); )
		{
			Object nextElement = keys.nextElement();
			String resourceKey = nextElement.toString();
			// The enum test must come first. Enum keys also match MSGSECTIONPREFIX and would
			// otherwise go to the RID branch.
			if(resourceKey.startsWith(ENUMRESIDPREFIX))
			{
				String value = bundle.getString(resourceKey).toString();
				String strippedKey = resourceKey.substring(ENUMRESIDPREFIX.length());
				m_enumValueMap.put(strippedKey, value);
			}
			else if (resourceKey.startsWith(MSGSECTIONPREFIX))
			{
				String value = bundle.getString(resourceKey).toString();
				String strippedKey = resourceKey.substring(MSGSECTIONPREFIX.length());
				short objectOrPropertyRid = RIDHacks.getRIDForName(strippedKey);
				// A name that yields -1 has no RID and is dropped, so getLocalizedValue returns
				// null for it.
				if(objectOrPropertyRid != -1)
				{
					Short rid = new Short(objectOrPropertyRid);
					m_objectPropertyNameMap.put(rid, value);				
				}				
			}
		}
		
		// These five keys are read directly. ResourceBundle.getString throws
		// MissingResourceException if any of them is absent, and then construction fails.
		m_localizedLineageObjectIDPropertyName = bundle.getString(MSGSECTIONPREFIX + KEY_OBJECT_ID);
		m_localizedLineageObjectTypePropertyName = bundle.getString(MSGSECTIONPREFIX + KEY_OBJECT_TYPE);
		m_localizedLineageObjectNamePropertyName = bundle.getString(MSGSECTIONPREFIX + KEY_OBJECT_NAME);
		m_localizedLineageObjectTrasformationObjectName = bundle.getString(MSGSECTIONPREFIX + KEY_TRANSFORMATION);
		m_localizedLineageObjectExpressionObjectName = bundle.getString(MSGSECTIONPREFIX + KEY_EXPRESSION);
	}
	
	public String getLocalizedObjectIDPropertyName()
	{
		return m_localizedLineageObjectIDPropertyName;
	}
	
	public String getLocalizedObjectTypePropertyName()
	{
		return m_localizedLineageObjectTypePropertyName;
	}
	
	public String getLocalizedObjectNamePropertyName()
	{
		return m_localizedLineageObjectNamePropertyName;
	}
	
	public String getLocalizedLineageObjectTrasformationObjectName()
	{
		return m_localizedLineageObjectTrasformationObjectName;
	}
	
	public String getLocalizedLineageObjectExpressionObjectName()
	{
		return m_localizedLineageObjectExpressionObjectName;
	}
	
	public String getLocalizedValue(short objectOrPropertyRid)
	{
		// Returns null when the bundle had no entry for this RID.
		return m_objectPropertyNameMap.get(new Short(objectOrPropertyRid));
	}
	
	public String getLocalizedEnumValue(short propertyRid, String enumValueName)
	{
		m_keyBuffer.setLength(0);
		// The value unknown is looked up with no property qualifier, so its key is just the bare
		// name.
		if (!enumValueName.equals(UNKNOWN))
		{
			// All six aggregate-related properties share one set of labels under the aggregate
			// prefix, instead of each using its own property name.
			if (propertyRid == m_modelRes.RID_aggregateRule
				|| propertyRid == m_modelRes.RID_aggregationRule
				|| propertyRid == m_modelRes.RID_semiAggregate
				|| propertyRid == m_modelRes.RID_applyAggregate
				|| propertyRid == m_modelRes.RID_regularAggregate
				|| propertyRid == m_modelRes.RID_rollupAggregate)
			{
				m_keyBuffer.append(AGGREGATEVALUERESIDPREFIX);
			}			
			else
			{
				m_keyBuffer.append(RIDHacks.getNameForRID(propertyRid));
			}			
			m_keyBuffer.append(IDSEPARATOR);
		}
		
		m_keyBuffer.append(enumValueName);
		// Example: for RID_aggregateRule and the value sum, the key is aggregate, the separator,
		// then sum. If no such entry exists, sum itself is returned.
		String foundValue = m_enumValueMap.get(m_keyBuffer.toString());
		if (foundValue == null)
		{
			foundValue = enumValueName;
		}
		return foundValue;
	}
}
