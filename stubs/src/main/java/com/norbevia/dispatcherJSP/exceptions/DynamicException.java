// Stand-in for the host JSP driver (dispatcherJSP).
package com.norbevia.dispatcherJSP.exceptions;

// A page that could not be compiled.
public class DynamicException extends Exception
{
	public DynamicException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
