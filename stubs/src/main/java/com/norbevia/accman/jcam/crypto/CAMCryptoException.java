// Stand-in for the access manager crypto (accman.jcam.crypto).
package com.norbevia.accman.jcam.crypto;

// Checked: callers catch it around the crypto calls.
public class CAMCryptoException extends Exception
{
	public CAMCryptoException(String message)
	{
		super(message);
	}
}
