/*
 * Decrypts strings through the inherited DES routines, giving the superclass a fixed 16-byte salt
 * array.
 */
package com.bradetec.mf.framework.agent;

import java.io.IOException;

import progress.message.crypto.DESString;

final class StringDecrypter extends DESString
{ 
    
    // salt placeholder
    private static final byte[] s_data = {(byte)0, (byte)0,
                                          (byte)0, (byte)0,
                                          (byte)0, (byte)0,
                                          (byte)0, (byte)0,
                                          (byte)0, (byte)0,
                                          (byte)0, (byte)0,
                                          (byte)0, (byte)0,
                                          (byte)0, (byte)0
                                          };

    /**
     * Overrides the superclass hook and returns the same static array on every call.
     */
    protected byte[] getSalt() 
    {
        return s_data;
    }
  
    /**
     * Delegates to the inherited DESDecrypt; its IOException passes straight to the caller.
     */
    final String decrypt(String encoded_string) throws IOException
    {
        return DESDecrypt(encoded_string);
    }
}
