// Stand-in for the access manager crypto (accman.jcam.crypto).
package com.norbevia.accman.jcam.crypto;

public class CAMFactory
{
	public void initialize(byte[] initializeDocument) throws CAMCryptoException
	{
		throw new UnsupportedOperationException("CAMFactory.initialize");
	}

	public EncryptingSession createEncryptingSession() throws CAMCryptoException
	{
		throw new UnsupportedOperationException("CAMFactory.createEncryptingSession");
	}
}
