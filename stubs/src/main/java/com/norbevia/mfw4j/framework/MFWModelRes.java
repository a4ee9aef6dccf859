// Stand-in for the model engine (mfw4j.framework).
package com.norbevia.mfw4j.framework;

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

	private static final MFWModelRes INSTANCE = new MFWModelRes();

	private MFWModelRes()
	{
	}

	public static MFWModelRes getInstance()
	{
		return INSTANCE;
	}

	public String getResource(short rid)
	{
		throw new UnsupportedOperationException("MFWModelRes.getResource");
	}

	public short getResourceID(String name)
	{
		throw new UnsupportedOperationException("MFWModelRes.getResourceID");
	}
}
