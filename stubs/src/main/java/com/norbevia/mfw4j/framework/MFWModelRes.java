// Stand-in for the model engine (mfw4j.framework).
package com.norbevia.mfw4j.framework;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

// Resource names are the element names of the model file. Every RID_ field below is known from the
// start (RID__Value is "_Value"), so are the names in BUILT_IN; the loader registers every other
// element name it meets. getResourceID gives -1 for a name never registered.
public class MFWModelRes
{
	// Resource ids of the model element types the code names; each value is distinct.
	public static final short RID_ID = 1;
	public static final short RID__Value = 2;
	public static final short RID_aggregateRule = 3;
	public static final short RID_aggregationRule = 4;
	public static final short RID_applyAggregate = 5;
	public static final short RID_calculation = 6;
	public static final short RID_cmDataSource = 7;
	public static final short RID_comment = 8;
	public static final short RID_dataSource = 9;
	public static final short RID_dataSourceRef = 10;
	public static final short RID_datasources = 11;
	public static final short RID_defaultLocale = 12;
	public static final short RID_definitionType = 13;
	public static final short RID_dimension = 14;
	public static final short RID_expression = 15;
	public static final short RID_filter = 16;
	public static final short RID_filterDefinition = 17;
	public static final short RID_filterExpression = 18;
	public static final short RID_folder = 19;
	public static final short RID_generateSQL = 20;
	public static final short RID_guid = 21;
	public static final short RID_hierarchy = 22;
	public static final short RID_interface = 23;
	public static final short RID_lastChanged = 24;
	public static final short RID_lastChangedBy = 25;
	public static final short RID_leftrefobj = 26;
	public static final short RID_level = 27;
	public static final short RID_locale = 28;
	public static final short RID_measureFolder = 29;
	public static final short RID_name = 30;
	public static final short RID_namespace = 31;
	public static final short RID_parameterMap = 32;
	public static final short RID_parameterMaps = 33;
	public static final short RID_project = 34;
	public static final short RID_queryItem = 35;
	public static final short RID_queryItemFolder = 36;
	public static final short RID_querySubject = 37;
	public static final short RID_querySubjectRefs = 38;
	public static final short RID_refobj = 39;
	public static final short RID_regularAggregate = 40;
	public static final short RID_relationship = 41;
	public static final short RID_rightrefobj = 42;
	public static final short RID_role = 43;
	public static final short RID_rollupAggregate = 44;
	public static final short RID_scopeRelationship = 45;
	public static final short RID_securityView = 46;
	public static final short RID_securityViews = 47;
	public static final short RID_semiAggregate = 48;
	public static final short RID_shortcut = 49;
	public static final short RID_slicerMemberSet = 50;
	public static final short RID_summaryFilter = 51;
	public static final short RID_targetType = 52;
	public static final short RID_type = 53;
	public static final short RID_visible = 54;

	// Names the code asks for by text, and common names of the model files.
	private static final String[] BUILT_IN = { "measure", "relationshipShortcut", "property", "isCube",
		"sourceType", "sourcePath", "cubeType", "cubeCMDataSource", "externalName", "sql", "usage", "datatype",
		"precision", "scale", "description", "screenTip", "parameterMapEntry", "key", "value", "definition",
		"personalDataBaseModel", "pdSpec", "directAccess", "catalog", "schema", "size" };

	private static final MFWModelRes INSTANCE = new MFWModelRes();

	private final Map<String, Short> m_ids = new HashMap<String, Short>();
	private final Map<Short, String> m_names = new HashMap<Short, String>();
	private short m_nextId = 1000;

	private MFWModelRes()
	{
		for (Field field : MFWModelRes.class.getDeclaredFields())
		{
			if (field.getName().startsWith("RID_") && Modifier.isStatic(field.getModifiers()) && field.getType() == short.class)
			{
				try
				{
					String name = field.getName().substring(4);
					m_ids.put(name, field.getShort(null));
					m_names.put(field.getShort(null), name);
				}
				catch (IllegalAccessException e)
				{
					throw new IllegalStateException(e);
				}
			}
		}
		for (String name : BUILT_IN)
			register(name);
	}

	public static MFWModelRes getInstance()
	{
		return INSTANCE;
	}

	// The name of a resource id, null when unknown.
	public synchronized String getResource(short rid)
	{
		return m_names.get(rid);
	}

	public synchronized short getResourceID(String name)
	{
		Short rid = m_ids.get(name);
		return rid == null ? -1 : rid.shortValue();
	}

	// Gives a name its resource id, once; the model loader calls it for every element name.
	public synchronized short register(String name)
	{
		Short rid = m_ids.get(name);
		if (rid == null)
		{
			rid = m_nextId++;
			m_ids.put(name, rid);
			m_names.put(rid, name);
		}
		return rid.shortValue();
	}
}
