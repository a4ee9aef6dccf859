// Stand-in for the model engine (mfw4j.framework).
package com.norbevia.mfw4j.framework;

// Schema of a property type. Data type 2 is an enumeration, 1 any other text.
public class MFWInfoProperty extends MFWInfo
{
	public static final int TEXT = 1;
	public static final int ENUMERATION = 2;

	private final int m_dataType;
	private final String m_defaultValue;

	public MFWInfoProperty(String name, short rid, int dataType, String defaultValue)
	{
		super(name, rid);
		m_dataType = dataType;
		m_defaultValue = defaultValue;
	}

	@Override
	public int getNodeType()
	{
		return PROPERTY;
	}

	public String getDefaultValue()
	{
		return m_defaultValue;
	}

	public int getDataType()
	{
		return m_dataType;
	}
}
