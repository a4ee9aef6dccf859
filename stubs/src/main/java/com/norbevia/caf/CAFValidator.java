// Stand-in for the request signature validator (caf).
package com.norbevia.caf;

import com.norbevia.caf.common.CAFException;

public class CAFValidator
{
	// Would return the signed text without its signature; nothing here holds a signing key, so no
	// signature can be checked and every signed text is refused.
	public static String unwrapSignature(String signedText, Object context) throws CAFException
	{
		throw new CAFException("The signature cannot be checked: no signing key");
	}
}
