// Stand-in for the access manager crypto (accman.jcam.crypto).
package com.norbevia.accman.jcam.crypto;

public class CAMFactory
{
	// The service named by the document shares the process's one key: nothing to set up.
	public void initialize(byte[] initializeDocument) throws CAMCryptoException
	{
	}

	// Every session of this process shares one key, so what one encrypts another decrypts.
	public EncryptingSession createEncryptingSession() throws CAMCryptoException
	{
		return new EncryptingSession();
	}
}
