// Stand-in for the model engine utilities (mfw4j.utilities).
package com.norbevia.mfw4j.utilities;

// Unchecked: thrown from methods without a throws clause.
public class MFWException extends RuntimeException
{
	public MFWException(String message)
	{
		super(message);
	}

	// Throws an MFWException with the message when the condition is false.
	public static void ASSERT(boolean condition, String message)
	{
		if (!condition)
			throw new MFWException(message);
	}
}
