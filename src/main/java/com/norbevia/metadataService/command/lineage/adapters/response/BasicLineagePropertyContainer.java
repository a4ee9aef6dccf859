/*
 * Stores lineage properties keyed by name, in the order they were first added. A property added
 * under an existing name replaces the stored one, while that name keeps its first position. clear
 * empties the store.
 */
package com.norbevia.metadataService.command.lineage.adapters.response;

import com.norbevia.metadataService.command.lineage.api.interfaces.ILineageProperty;
import com.norbevia.metadataService.command.lineage.api.interfaces.ILineagePropertyContainer;

import java.util.Collection;
import java.util.LinkedHashMap;

public class BasicLineagePropertyContainer implements ILineagePropertyContainer
{
	LinkedHashMap<String, ILineageProperty> m_properties;
	
	public BasicLineagePropertyContainer()
		{
		m_properties = new LinkedHashMap<String, ILineageProperty>();
		}
	public void addProperty(ILineageProperty prop)
		{
		String name = prop.getName();
		m_properties.put(name, prop);
		}
	public Collection<ILineageProperty> getProperties()
		{
		// Returns the map's live values view, so later adds and clear show up in a collection
		// obtained earlier.
		return m_properties.values();
		}
	public ILineageProperty getProperty(String propertyName)
		{
		return m_properties.get(propertyName);
		}
	/**
	 * Builds a BasicLineageProperty from the four strings and stores it through the keyed add, so
	 * the same replace-by-name rule applies.
	 */
	public void addProperty(String name, String displayName, String value,
			String displayValue)
		{
		BasicLineageProperty prop = new BasicLineageProperty();
		prop.setName(name);
		prop.setValue(value);
		prop.setDisplayName(displayName);
		prop.setDisplayValue(displayValue);
		addProperty(prop);
		}
	public void clear()
		{
		m_properties.clear();
		}
	}
