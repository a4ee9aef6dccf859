// Stand-in for the access manager crypto (accman.jcam.crypto).
package com.norbevia.accman.jcam.crypto;

public class CAMFactory
{
	public void initialize(byte[] initializeDocument) throws CAMCryptoException
	{
		throw new UnsupportedOperationException("CAMFactory.initialize");
	}

	// Every session of this process shares one key, so what one encrypts another decrypts.
	public EncryptingSession createEncryptingSession() throws CAMCryptoException
	{
		return new EncryptingSession();
	}
}
