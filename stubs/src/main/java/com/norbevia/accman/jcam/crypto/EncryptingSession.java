// Stand-in for the access manager crypto (accman.jcam.crypto).
package com.norbevia.accman.jcam.crypto;

public class EncryptingSession
{
	public byte[] encryptData(byte[] data) throws CAMCryptoException
	{
		throw new UnsupportedOperationException("EncryptingSession.encryptData");
	}

	public byte[] decryptData(byte[] data) throws CAMCryptoException
	{
		throw new UnsupportedOperationException("EncryptingSession.decryptData");
	}
}
