package com.bradetec.security.pass.broker;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

/**
 * Base class for classes that encapsulate credentials for various types of object authentication.
 * 
 */
public abstract class Credentials 
{
	public static final int USERNAME_TOKEN_TYPE = 0;

	public abstract int getType();


	/** From a serialized form restore the Credentials
	 */
    public static Credentials fromByteArray(byte[] bytes) 
    {
		Credentials cred = null;

		try {
			
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		    ObjectInputStream is = new ObjectInputStream(bis);

		    cred = (Credentials) is.readObject();
			
		} 
		catch (Exception ex) 
		{
			// ignore
		}

		return cred;
	}


}
