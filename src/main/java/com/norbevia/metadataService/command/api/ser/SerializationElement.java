/*
 * Wraps an implementation-specific element so the serializer interfaces stay independent of it.
 */
package com.norbevia.metadataService.command.api.ser;

public class SerializationElement
{
	Object m_elemObj;
	public SerializationElement( Object elemObj )
	{
		m_elemObj = elemObj;
	}
	
	public Object getElemObj() { return m_elemObj; }
}
