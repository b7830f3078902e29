package com.bradetec.mf.framework.agent;

import java.io.IOException;

import progress.message.crypto.DESString;

/****************************************************************
*  <P>
*  The PBEString class contains methods that can be used to encrypt
*  and decrypt strings. Since implementation details change over 
*  time the only functions that can be relied on are encrypt and 
*  decrypt.</P>
*****************************************************************/
public class PBEString extends DESString
{
    // placeholder salt value
    private static final byte[] m_salt = new byte[16];

	/**
	 * Get the salt for generating the key and initialization vector.
	 */
    protected byte[] getSalt()
    {
    	// Every instance returns the same 16-byte array of zeros, so key and IV derivation does
    	// not vary per instance.
    	return m_salt;
    }

    /**
     * To be called by PBE.
     * @param text  Text to be decrypted
     * @return  Decrypted byte array
     * @throws IOException
     */
    final byte [] decrypt(byte [] text)  throws IOException
    {
    	// The bytes and the String are converted with the platform default charset in both
    	// directions, so non-ASCII text depends on that charset.
    	String decryptStr = DESDecrypt(new String(text));
    	return decryptStr.getBytes();
    }

	/**
	 * Encrypt a string.
	 * 
	 * @param clearText The text to encrypt
	 * @return The encrypted text
	 * @throws IOException Encryption failed for some reason.
	 */
	public String encrypt(String clearText) throws IOException
	{
		return super.DESEncrypt(clearText);
	}


	/**
	 * Decrypt a string.
	 * 
	 * @param encText The text to decrypt
	 * @return The decrypted string
	 * @throws EncryptionException crypto failure
	 */
	public String decrypt(String encText) throws EncryptionException
	{		
		// This goes through PBE, which creates a new PBEString by reflection and calls the byte[]
		// decrypt; if the input turns out not to be encrypted, it is returned unchanged.
		return new String(PBE.decrypt(encText.getBytes()));
	}
}
