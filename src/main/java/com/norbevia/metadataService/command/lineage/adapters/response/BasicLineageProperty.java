/*
 * Mutable holder for one lineage property: a machine name and value, each with a separate display
 * form. All four fields are null until set. BasicLineagePropertyContainer keys these by name, so
 * the name must be set before the property is added.
 */
package com.norbevia.metadataService.command.lineage.adapters.response;

import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageProperty;

public class BasicLineageProperty implements ILineageProperty
{
	String m_name;
	String m_value;
	String m_displayName;
	String m_displayValue;

	public String getName()
		{
		return m_name;
		}
	public void setName(String name)
		{
		this.m_name = name;
		}
	public String getValue()
		{
		return m_value;
		}
	public void setValue(String value)
		{
		this.m_value = value;
		}
	public String getDisplayName()
		{
		return m_displayName;
		}
	public void setDisplayName(String displayName)
		{
		this.m_displayName = displayName;
		}
	public String getDisplayValue()
		{
		return m_displayValue;
		}
	public void setDisplayValue(String displayValue)
		{
		this.m_displayValue = displayValue;
		}
	}
