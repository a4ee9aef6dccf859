// Stand-in for the request signature validator (caf).
package com.norbevia.caf;

import com.norbevia.caf.common.CAFException;

public class CAFValidator
{
	// Returns the signed text without its signature.
	public static String unwrapSignature(String signedText, Object context) throws CAFException
	{
		throw new UnsupportedOperationException("CAFValidator.unwrapSignature");
	}
}
