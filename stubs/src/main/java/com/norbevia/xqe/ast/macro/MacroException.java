// Stand-in for the query-expression library (xqe).
package com.norbevia.xqe.ast.macro;

// Unchecked: parse is called both inside and outside a catch of it.
public class MacroException extends RuntimeException
{
	public MacroException(String message)
	{
		super(message);
	}
}
