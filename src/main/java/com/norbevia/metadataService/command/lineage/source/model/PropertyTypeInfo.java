/*
 * Holds one lineage property type's rid, zero until setRid is called.
 */
package com.norbevia.metadataService.command.lineage.source.model;

public class PropertyTypeInfo 
{
	private short m_rid;
	
	public short getRid()
	{
		return m_rid;
	}

	public void setRid(short rid) 
	{
		m_rid = rid;
	}
}
