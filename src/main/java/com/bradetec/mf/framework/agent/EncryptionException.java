/*
 * Message-only exception type that decryptBytes declares for its decryption step.
 */
package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.MFException;

public class EncryptionException extends MFException 
{
    public EncryptionException( String errorMsg )
    {
    	super( errorMsg );
    }
}
