// Stand-in for the access manager crypto (accman.jcam.crypto).
package com.norbevia.accman.jcam.crypto;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM under a key made once per process: encryptData gives a 12-byte nonce followed by the
 * cipher text and tag; decryptData reverses it and refuses data it did not make.
 */
public class EncryptingSession
{
	private static final SecureRandom RANDOM = new SecureRandom();
	private static SecretKey s_key;

	private static synchronized SecretKey key() throws GeneralSecurityException
	{
		if (s_key == null)
		{
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(128, RANDOM);
			s_key = generator.generateKey();
		}
		return s_key;
	}

	public byte[] encryptData(byte[] data) throws CAMCryptoException
	{
		try
		{
			byte[] nonce = new byte[12];
			RANDOM.nextBytes(nonce);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, nonce));
			byte[] sealed = cipher.doFinal(data);
			return ByteBuffer.allocate(nonce.length + sealed.length).put(nonce).put(sealed).array();
		}
		catch (GeneralSecurityException e)
		{
			throw new CAMCryptoException("Cannot encrypt: " + e.getMessage());
		}
	}

	public byte[] decryptData(byte[] data) throws CAMCryptoException
	{
		if (data == null || data.length < 12 + 16)
		{
			throw new CAMCryptoException("The data was not encrypted by this process");
		}
		try
		{
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, 12));
			return cipher.doFinal(data, 12, data.length - 12);
		}
		catch (GeneralSecurityException e)
		{
			throw new CAMCryptoException("The data was not encrypted by this process: " + e.getMessage());
		}
	}
}
