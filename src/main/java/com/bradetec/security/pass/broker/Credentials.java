/*
 * Restores a Credentials object from serialized bytes. A deserialization filter admits only
 * primitives, Credentials subclasses, and classes in java.lang or java.util, and null is returned
 * whenever reading fails.
 */
package com.bradetec.security.pass.broker;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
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
		    is.setObjectInputFilter(Credentials::checkClass);

		    // A rejected class, malformed bytes or a failed cast all end in the swallowed
		    // exception, leaving cred null.
		    cred = (Credentials) is.readObject();
			
		} 
		catch (Exception ex) 
		{
			// ignore
		}

		return cred;
	}

	private static ObjectInputFilter.Status checkClass(ObjectInputFilter.FilterInfo info)
	{
		Class<?> c = info.serialClass();
		// With no class to judge, the filter returns UNDECIDED instead of rejecting.
		if (c == null)
			return ObjectInputFilter.Status.UNDECIDED;
		// Arrays are judged by their innermost element type, so an array of Credentials subclasses
		// is allowed.
		while (c.isArray())
			c = c.getComponentType();
		Package p = c.getPackage();
		String pkg = (p == null) ? "" : p.getName();
		if (c.isPrimitive() || Credentials.class.isAssignableFrom(c)
				|| "java.lang".equals(pkg) || "java.util".equals(pkg))
			return ObjectInputFilter.Status.ALLOWED;
		return ObjectInputFilter.Status.REJECTED;
	}


}
