/*
 * Collects the lineage property types of one object type: every added property goes into an
 * ordered list, and transformation properties with a non-negative priority are also recorded in
 * two maps, rid to priority and priority to rid, filled together. Callers add properties while
 * loading, then read the list, query priorities or list transformation rids.
 */
package com.norbevia.metadataService.command.lineage.source.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * contains information about a particular lineage props object with propertyTypes helpful for lineage
 * this class also maps the transformation related property's to their priority
 */
public class ObjectTypeInfo
{
	private Vector<PropertyTypeInfo> m_propertyList = new Vector<PropertyTypeInfo>();
	/**
	 * A later property with the same priority overwrites the rid here but stays in the
	 * rid-to-priority map, so the two maps can differ in size.
	 */
	private HashMap<Integer,Short> m_priorityTransformationMap = new HashMap<Integer, Short>();
	private HashMap<Short,Integer> m_transformationPriorityMap = new HashMap<Short, Integer>();

	public Vector<PropertyTypeInfo> getPropertyList()
	{
		return m_propertyList;
	}
	
	public void addDescriptiveProperty( PropertyTypeInfo property )
	{
		m_propertyList.add( property );
	}
	
	public void addTransformationProperty( PropertyTypeInfo property, int priority )
	{
		m_propertyList.add( property );
		// A negative priority keeps the property in the list but out of both maps.
		if( priority >= 0 )
		{
			Short propRid = new Short(property.getRid());
			Integer iPriority = new Integer( priority );
			m_transformationPriorityMap.put( propRid, iPriority );
			m_priorityTransformationMap.put( iPriority, propRid );
		}
	}
	
	public boolean hasTransformationProperties()
	{
		return ( m_priorityTransformationMap.size() > 0 );
	}
	
	public Short[] getTransformationPropertyList()
	{
		// Order follows HashMap iteration, not ascending priority.
		Short[] transformationPropertyRids = new Short[m_priorityTransformationMap.size()];
		Iterator<Short> m_transformationPropertyRidsIter = m_priorityTransformationMap.values().iterator();
		int transformationPropertyRidsIdx = 0;
		while( m_transformationPropertyRidsIter.hasNext() )
		{
			Short propRid = m_transformationPropertyRidsIter.next();
			transformationPropertyRids[transformationPropertyRidsIdx] = propRid;
			transformationPropertyRidsIdx++;
		}
		return transformationPropertyRids;
	}
	
	public int getTransformationPriority(short propRid)
	{
		Integer priority = m_transformationPriorityMap.get(new Short(propRid));
		// -99 marks a rid without a transformation priority, such as a descriptive property.
		return null == priority ? -99 : priority.intValue();
	}

	public HashMap<Short, Integer> getTransformationPropertyMap()
	{
		// Returns the live map, so caller changes affect this object.
		return m_transformationPriorityMap;
	}
}
