// Stand-in for the request signature validator (caf.common).
package com.norbevia.caf.common;

// Checked: caught around unwrapSignature only.
public class CAFException extends Exception
{
	public CAFException(String message)
	{
		super(message);
	}
}
