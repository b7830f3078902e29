package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.runtime.Level;
import com.bradetec.mf.framework.IContainer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * <P>
 * Wrapper for PBE Tool functionality
 */
public final class PBE
{
	private static Class  m_pbeClass;
	
	private static Method m_encryptMethod;
	private static Method m_decryptMethod;

	/**
	 * Any failure here runs during class initialization, so it hits the first caller of any PBE
	 * method, and a shutdown can be started from that caller's thread.
	 */
	static
	{
		// the crypto classes are looked up by reflection so there is no
		// compile-time dependency on them
		try
		{
			m_pbeClass = Class.forName("progress.message.crypto.PBETool");
		}
		catch (ClassNotFoundException cnfx)
		{
			// the lack of appearance of the crypto classes may be fatal
			logMessage("Encryption classes not found on classpath", 1);
			
			// When the class is missing, m_pbeClass stays null, so the getMethod calls below throw
			// NullPointerException unless shutdown stops the thread first.
			ContainerImpl.getContainer().shutdown(2);
		}
		
		// if it is actually found, try to extract the stream read/write methods
		// Refer to PBETool
		try
		{	
			// The method named readStream is bound as encrypt and readPBEStream as decrypt; both
			// are static, since invoke passes a null target.
			m_encryptMethod = m_pbeClass.getMethod("readStream", new Class[] {byte[].class, String.class});
			m_decryptMethod = m_pbeClass.getMethod("readPBEStream", new Class[] {byte[].class, String.class});
		}
		catch (NoSuchMethodException nsmx)
		{
			// the lack of appearance of the crypto routines may be fatal
			logMessage("Failed to determine crypto routines", 1);
			
			shutdown(2);
		}

	}
	
	/**
	 * Encrypt the data with the password
	 * @param clearTextBytes The data to be encrypted
	 * @param clearTextKey The password used for encryption
	 * @return The byte array of the encrypted data
	 * @throws EncryptionException
	 */
	public static byte[] encrypt(byte [] clearTextBytes, String clearTextKey)  throws EncryptionException
	{       
	    byte [] encryptedText = null;

		// attempt to encrypt the stream
		try
		{
			// If the static lookup failed and the container did not stop the thread,
			// m_encryptMethod is null and this line throws NullPointerException, not
			// EncryptionException.
			encryptedText = (byte[])m_encryptMethod.invoke(null, new Object[] {clearTextBytes,clearTextKey});
		}
		catch (InvocationTargetException itx)
		{
			// The cause thrown by PBETool is logged, but only a generic EncryptionException
			// without that cause reaches the caller.
			logMessage("Encryption failure, trace follows...", 
			        itx.getTargetException(),1);
			throw new EncryptionException("Failed to encrypt data");
		}
		catch (IllegalAccessException iax)
		{
			logMessage("Encryption failure, trace follows...", iax, 1);
			throw new EncryptionException("Failed to encrypt data");
		}
		
		return encryptedText;
	}

	/**
	 * Decrypt the data with the password
	 * @param encryptedTextBytes The data to be decrypted
	 * @param clearTextKey The password used for decryption
	 * @return The byte array of the decrypted data
	 * @throws EncryptionException
	 */
	public static byte[] decrypt(byte [] encryptedTextBytes, String clearTextKey) throws EncryptionException
	{
		byte [] clearText = null;
		try
		{
		    // Same contract as encrypt: failures inside PBETool are logged and turned into
		    // EncryptionException; a null result is passed through unchanged.
		    clearText = (byte[])m_decryptMethod.invoke(null, new Object [] {encryptedTextBytes,clearTextKey});
		}
		catch (InvocationTargetException itx)
		{
			logMessage("Decryption failure, trace follows...", 
			        itx.getTargetException(),
			        1);
			throw new EncryptionException("Failed to decrypt data");
		}
		catch (IllegalAccessException iax)
		{
			logMessage("Decryption failure, trace follows...", iax, 1);
			throw new EncryptionException("Failed to decrypt data");
		}

		return clearText;		
	}

	
	/**
	 * Decrypt the data with an internal PBEString object
	 * @param encryptedTextBytes  The data to be decrypted
	 * @return   The decrypted data
	 * @throws EncryptionException
	 */
	public static byte[] decrypt(byte [] encryptedTextBytes) throws EncryptionException
	{
		Object PBEString = null;
		
		try
		{
			// The class is loaded by name, and each call builds a new instance, so nothing is
			// cached between calls.
			PBEString = Class.forName("com.bradetec.mf.framework.agent.PBEString").newInstance();
			
		}
		catch (ClassNotFoundException cnfx)
		{
			// the lack of appearance of the crypto classes may be fatal
			logMessage("Encryption classes not found on classpath", 1);
			
			// Execution goes on after shutdown returns, leaving PBEString null, so the getClass
			// call below would throw NullPointerException.
			shutdown(2);
		}
		catch (InstantiationException e1)
		{
			logMessage("Decryption failure, trace follows...", e1, 1);
			throw new EncryptionException("Failed to decrypt data");
		}
		catch (IllegalAccessException e1)
		{
			logMessage("Decryption failure, trace follows...", e1, 1);
			throw new EncryptionException("Failed to decrypt data");
		}
		Method decrypt = null;
		try
		{
			// getDeclaredMethod finds the package-private decrypt(byte[]) of PBEString, which
			// getMethod would not return because it is not public.
			decrypt = PBEString.getClass().getDeclaredMethod("decrypt", new Class[] {byte[].class});
		}
		catch (NoSuchMethodException nsmx)
		{
			// the lack of appearance of the crypto routines may be fatal
			logMessage("Failed to determine crypto routines", 1);
			
			shutdown(2);
		}
			
		byte [] clearText = null;
		try
		{
			clearText = (byte[])decrypt.invoke(PBEString, new Object[] {encryptedTextBytes});
		}
		catch (InvocationTargetException itx)
		{
		    // save string in case decryption fails in a way we will not cover below
		    byte[] exceptionalCleantext = null;
		    
		    // check for failure types we want to cover separately
		    Throwable failureReason = itx.getTargetException();
		    // An IOException or OutOfMemoryError from the decrypt routine is taken to mean the
		    // input was never encrypted, and the input array itself is returned as clear text.
		    if (failureReason instanceof IOException || failureReason instanceof OutOfMemoryError)
		        exceptionalCleantext = encryptedTextBytes;
		    else
		    {
		        logMessage("Decryption failure, trace follows...", 
	                    failureReason,
	                    1);
	            throw new EncryptionException("Failed to decrypt data");
		    }

		    // okay if an IOException is thrown; likely means that the value is not encrypted
			return exceptionalCleantext;
		}
		catch (IllegalAccessException iax)
		{
			logMessage("Decryption failure, trace follows...", iax, 1);
			throw new EncryptionException("Failed to decrypt data");

		}

		return clearText;		
	}
	
    /**
     * Convenience method to log messages regardless of whether the container is up or not
     * @param logMsg
     * @param severity
     */
    private static void logMessage(String logMsg, int severity)
    {
        // A null throwable means the message is logged with no stack trace.
        logMessage(logMsg, null, severity);
    }

    /**
     * Convenience method to log messages regardless of whether the container is up or not
     * @param logMsg
     * @param throwable
     * @param severity
     */
    private static void logMessage(String logMsg, Throwable throwable, int severity)
    {
        IContainer container = null;
        
        try
        {
            // NoClassDefFoundError is caught, so this works even when the container classes cannot
            // be loaded, and logging then falls back to standard out.
            container = ContainerImpl.getContainer();
        }
        catch (NoClassDefFoundError e)
        {
            // if we couldn't find container in order to log message, 
            // we'll handle it below by dumping the information out to
            // System.out.  This is because we couldn't load the class, so the
            // only choice left to us is to use System.out
        }

        if (container == null)
        {
            // we must not have been able to find the class, so dump it out to
            // standard out
            System.out.println("(" + Level.LEVEL_TEXT[severity] + ")" + logMsg);
        }
        else
        {
            container.logMessage(null, logMsg, severity);                        
        }           
       
    }

    /**
     * Convenience method to shutdown the container regardless of whether it is up or not
     * @param status
     */
    private static void shutdown(int status)
    {
        IContainer container = ContainerImpl.getContainer();
        if (container == null)
        {
            // halt skips shutdown hooks and finalization, and ends the JVM at once with the given
            // status.
            Runtime.getRuntime().halt(status);
        }
        else
        {
            container.shutdown(status);
        }
    }
}
